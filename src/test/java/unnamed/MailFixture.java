package unnamed;

import static org.junit.Assert.assertTrue;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Test helper for the mail that arrives: GreenMail (IMAP and SMTP) and the relay stand-in in-process,
 * the program in a headless host, signed in to one account at the relay's connector as the setup
 * screen signs in (service look-up, key exchange, login), the account saved in the program's store,
 * and then the program's own start routine (Z7Socrates.perform) with the message list shown.
 */
class MailFixture {
    final GreenMail mail;
    final RelayServer relay;
    final Z7Socrates app;
    final Account account;

    /** poll: how often (ms) the relay looks at the mailbox by itself. */
    MailFixture(String name, int poll) throws Exception {
        System.setProperty("relay.poll", String.valueOf(poll));
        RelayFixture started = new RelayFixture(new String[0], "provider.1=11=Test IMAP;10=2;39=1;50=1;46=[34=1]\n", null);
        mail = started.mail;
        relay = started.relay;
        app = started.app;
        assertTrue(app.sessionManager.connect(false));

        account = app.getStore().createPlaceholderAccount(name);
        final byte channel = (byte) account.accountId;
        final CompositeId connector = (CompositeId) new Call() {
            void send(Object token) {
                app.syncManager.sendRequestWithId(channel, token, (short) 2, "");
            }
        }.awaitAccepted();
        new Call() {
            void send(Object token) {
                app.syncManager.registerDiffieHellman(channel, token, connector);
            }
        }.awaitAccepted();
        new Call() {
            void send(Object token) {
                app.syncManager.sendMessage(channel, token, connector, "", (short) 2, "alice", "secret", "alice@localhost", 1,
                        null, null, null, 1, false);
            }
        }.awaitAccepted();
        account.pingSender = connector;
        account.statusText = "alice@localhost";
        account.userName = "alice";
        app.getStore().saveAccount(account);
        app.appState.reloadAccounts();
        app.perform();
        app.showMainCanvas(null);
    }

    void stop() {
        mail.stop();
    }

    /** A mail to alice, delivered over SMTP. */
    void deliver(String subject, String body) {
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", subject, body, mail.getSmtp().getServerSetup());
    }

    /** Waits until the client's folder holds n mails; returns them, newest first. */
    MailMessage[] await(int folderIndex, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        MailMessage[] rows;
        do {
            Thread.sleep(200);
            rows = store().fetchMessages(null, 0, folderIndex, true);
        } while (count(rows) != n && System.currentTimeMillis() < end);
        assertTrue("expected " + n + " mails, have " + count(rows), count(rows) == n);
        return rows;
    }

    static int count(MailMessage[] rows) {
        int n = 0;
        while (rows != null && n < rows.length && rows[n] != null) {
            n++;
        }
        return n;
    }

    MailStore store() {
        return account.getMailStore();
    }

    MessageListScreen list() {
        return app.mainCanvas;
    }

    /** A key pressed on a screen, as the host delivers it; waits for the list's repaint. */
    void key(CommandCanvas screen, int gameAction) throws InterruptedException {
        screen.keyPressed(screen.getKeyCode(gameAction));
        long end = System.currentTimeMillis() + 5000;
        while (list().pendingKey != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The commands a screen offers. */
    static java.util.Vector commands(CommandCanvas screen) {
        final java.util.Vector offered = new java.util.Vector();
        screen.transferCommandsTo(new CommandCanvasTest.Screen() {
            public void addCommand(javax.microedition.lcdui.Command c) {
                offered.addElement(c);
            }
        });
        return offered;
    }

    /** The message the viewer on screen shows, once the display has switched to it. */
    MessageViewer viewer() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!(Z7Socrates.getCurrentDisplayable() instanceof MessageViewer) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (MessageViewer) Z7Socrates.getCurrentDisplayable();
    }

    /** alice's mailbox on the mail server. */
    StoredMessage[] mailbox() throws Exception {
        java.util.List stored = mail.getManagers().getImapHostManager()
                .getInbox(mail.getUserManager().getUserByEmail("alice@localhost")).getMessages();
        return (StoredMessage[]) stored.toArray(new StoredMessage[stored.size()]);
    }

    /** Waits until the seen flag of the server's mail with this subject is as given. */
    boolean awaitSeen(String subject, boolean seen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            StoredMessage[] box = mailbox();
            for (int i = 0; i < box.length; i++) {
                MimeMessage m = box[i].getMimeMessage();
                if (subject.equals(m.getSubject()) && box[i].isSet(Flags.Flag.SEEN) == seen) {
                    return true;
                }
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** Waits until the server's mailbox holds n mails. */
    boolean awaitMailbox(int n) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (mailbox().length != n && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return mailbox().length == n;
    }
}
