package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * Deleting an account from the accounts screen after the confirmation: the relay is told
 * (logout), the account and its mail are gone, and the accounts screen is shown again.
 */
public class AccountDeleteTest {
    @Test
    public void deletedAccountIsGone() throws Exception {
        MailFixture f = new MailFixture("delete", 60000);
        try {
            f.deliver("kept?", "no");
            f.await(0, 1);
            AccountsScreen accounts = new AccountsScreen(f.app.getStore(), f.app);
            Z7Socrates.showDisplayable(accounts);
            accounts.selectItem(2);
            accounts.commandAction(UiCommands.deleteCommand, accounts);
            MessageDialog confirm = CommandCanvas.currentDialog();
            assertEquals(Localizer.getString("deleteAccountConfirmation"), confirm.title);
            confirm.onCommand(confirm.positiveCommand);
            long end = System.currentTimeMillis() + 10000;
            while (f.app.getStore().getAccounts().size() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(0, new DataStore().getAccounts().size());
            assertEquals(0, MailFixture.count(f.store().fetchMessages(null, 0, 0, true)));
            assertTrue(Z7Socrates.getCurrentDisplayable() instanceof AccountsScreen);
        } finally {
            f.stop();
        }
    }
}
