package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;


/**
 * Contacts: the search from a compose field merges the phone book and the account's
 * directory on the relay (content 261) into one sorted list; no match and an empty field as the code says;
 * a finished search does not stop the update check from finding its task.
 */
public class ContactSearchTest {
    @BeforeClass
    public static void start() throws Exception {
        ContactsFixture.start("BEGIN:VCARD\nVERSION:3.0\nFN:Alvin Phonebook\nEND:VCARD\n"
                + "BEGIN:VCARD\nVERSION:3.0\nFN:Albert Phonebook\nEND:VCARD\n");
        ContactsFixture.signIn("alice");
    }

    private static TabbedItemForm search(String text) throws Exception {
        Account account = (Account) ContactsFixture.app.getStore().getAccounts().get(0);
        return ContactsFixture.searchFromCompose(new ComposeScreen(null, account.getMailStore()), text);
    }

    private static String[] shownNames(Displayable old) throws Exception {
        TabbedItemForm list = ContactsFixture.awaitList(old);
        Widget w = list.getItemById(3);
        return w instanceof ChoiceItem ? ((ChoiceItem) w).labels : new String[] { list.getItemById(1).label };
    }

    @Test
    public void searchMergesPhoneBookAndDirectorySorted() throws Exception {
        TabbedItemForm form = search("al");
        assertArrayEquals(new String[] { "Albert Phonebook", "Alice Example", "Alvin Phonebook" }, shownNames(form));

        // the finished search leaves the scheduler's other tasks to be found: the update check answers
        AccountsScreen accounts = new AccountsScreen(ContactsFixture.app.getStore(), ContactsFixture.app);
        Z7Socrates.showDisplayable(accounts);
        accounts.commandAction(UiCommands.checkUpdateCommand, accounts);
        assertTrue("no update answer", SignInFixture.await(new SignInFixture.Condition() {
            boolean holds() {
                MessageDialog d = CommandCanvas.currentDialog();
                return d != null && Localizer.getString("checkUpdateLater").equals(d.title);
            }
        }));
        CommandCanvas.clearDialogs();

        form = search("b");
        assertArrayEquals(new String[] { "Bob Builder", "Dave Brown" }, shownNames(form));

        form = search("zz");
        assertArrayEquals(new String[] { Localizer.getString("noContacts") }, shownNames(form));

        form = search("  ");
        assertTrue(CommandCanvas.hasDialog());
        assertEquals(Localizer.getString("searchQueryMissing"), CommandCanvas.currentDialog().title);
    }
}
