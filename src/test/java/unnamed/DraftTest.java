/*
 * Drives compose, save, reopen and send through the screens' own command and key handlers, on one
 * MailFixture that both tests share. The second test therefore puts the message list back on
 * screen first. Whether sent mail arrived is checked on the mail server through SendFixture.await.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Writing mail: a draft is saved, reopened from the drafts folder of the message list,
 * changed and sent; leaving a written mail asks before it is discarded.
 */
public class DraftTest {
    private static MailFixture f;

    @BeforeClass
    public static void start() throws Exception {
        // A 60000 ms poll means the relay seldom looks at the mailbox by itself during these
        // tests. The signature is off, so the sent body is only what was typed.
        f = new MailFixture("drafts", 60000);
        f.account.settings.signatureEnabled = false;
    }

    @AfterClass
    public static void stop() {
        f.stop();
    }

    @Test
    public void aDraftIsSavedReopenedChangedAndSent() throws Exception {
        f.list().commandAction(MessageListScreen.composeCommand, f.list());
        ComposeScreen screen = SendFixture.write("nina@localhost", "Offer", "first thoughts");
        screen.commandAction(UiCommands.saveCommand, screen);
        assertEquals(Localizer.getString("messageSaved"), CommandCanvas.currentDialog().title);
        CommandCanvas.clearDialogs();
        assertTrue(Z7Socrates.getCurrentDisplayable() instanceof MessageListScreen);

        // the tab bar's folder list: inbox, outbox, drafts; then the draft's row
        MessageListScreen list = f.list();
        f.key(list, Canvas.FIRE);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        // The folder now open has identifier 4, which is checked to confirm the keys reached the
        // drafts folder.
        assertEquals(4, f.store().getIdentifier(list.folderIndex));
        f.key(list, Canvas.DOWN);
        f.key(list, Canvas.FIRE);
        screen = (ComposeScreen) Z7Socrates.getCurrentDisplayable();
        // Field 1 holds the recipients, kept with a trailing semicolon; field 6 holds the body.
        assertEquals("nina@localhost;", screen.getItemById(1).label);
        assertEquals("first thoughts", screen.getItemById(6).label);

        // No recipient is passed this time, so the reopened one stays. The assertion below checks
        // that the changed body is what reached nina.
        SendFixture.write(null, "Offer", "second thoughts");
        screen.commandAction(UiCommands.sendCommand, screen);
        assertEquals("second thoughts", SendFixture.body(SendFixture.await(f, "nina@localhost", 1)[0]).trim());
    }

    @Test
    public void backWithContentAsksBeforeDiscarding() throws Exception {
        // The list is shown again because the previous test may have left another screen current.
        Z7Socrates.showDisplayable(f.list());
        f.list().commandAction(MessageListScreen.composeCommand, f.list());
        ComposeScreen screen = SendFixture.write("omar@localhost", "Never mind", "x");
        screen.commandAction(UiCommands.backCommand, screen);
        MessageDialog ask = CommandCanvas.currentDialog();
        assertEquals(Localizer.getString("discardConfirmation"), ask.title);
        // The negative answer keeps the compose screen current; the positive one further down
        // discards it and returns to the list.
        ask.onCommand(ask.negativeCommand);
        assertEquals(screen, Z7Socrates.getCurrentDisplayable());
        screen.commandAction(UiCommands.backCommand, screen);
        ask = CommandCanvas.currentDialog();
        ask.onCommand(ask.positiveCommand);
        assertTrue(Z7Socrates.getCurrentDisplayable() instanceof MessageListScreen);
    }
}
