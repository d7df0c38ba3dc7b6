/*
 * Checks which mail store compose uses when writing to a found contact: with alice alone, the
 * compose screen opens straight away on her store, and after bob signs in, an account chooser
 * appears first. In both cases the contact's address is already in the TO field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Contacts: write to a found contact. With one account compose opens on its mail store; with
 * several, the account chooser picks the account that sends.
 */
public class ContactWriteTest {
    private static Account alice;

    @BeforeClass
    public static void start() throws Exception {
        ContactsFixture.start("");
        alice = ContactsFixture.signIn("alice");
    }

    @Test
    public void writeToContactFromTheAccountChosen() throws Exception {
        ContactSearchScreen contacts = ContactsFixture.searchOnContactsTab("carol");
        contacts.commandAction(UiCommands.sendToCommand, ContactsFixture.app.mainCanvas);
        ComposeScreen compose = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        assertSame(alice.getMailStore(), compose.mailbox);
        assertEquals("carol.jones@example.org;", compose.getItemById(1).label);

        // Signing in bob adds a second account, so the same command now shows the chooser.
        Account bob = ContactsFixture.signIn("bob");
        contacts = ContactsFixture.searchOnContactsTab("carol");
        contacts.commandAction(UiCommands.sendToCommand, ContactsFixture.app.mainCanvas);
        AccountChooserScreen chooser = (AccountChooserScreen) Z7Socrates.getCurrentDisplayable();
        // Choosing row 1 leads to bob's store, as the assertion below requires.
        chooser.selectItem(1);
        chooser.commandAction(UiCommands.okCommand, chooser);
        compose = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        assertSame(bob.getMailStore(), compose.mailbox);
        assertEquals("carol.jones@example.org;", compose.getItemById(1).label);
    }
}
