package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Test helper for the mail that arrives: GreenMail (IMAP and SMTP) and the relay stand-in in-process,
 * the program in a headless host, signed in to one account at the relay's connector as the setup
 * screen signs in (service look-up, key exchange, login), the account saved in the program's store,
 * and then the program's own start routine (Z7Socrates.run2) with the message list shown.
 */
class MailFixture {
    final GreenMail mail;
    final RelayServer relay;
    final Z7Socrates app;
    final Account account;

    /** poll: how often (ms) the relay looks at the mailbox by itself. */
    MailFixture(String name, int poll) throws Exception {
        System.setProperty("relay.poll", String.valueOf(poll));
        mail = new GreenMail(new ServerSetup[] { ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort() });
        mail.start();
        mail.setUser("alice@localhost", "alice", "secret");
        File providers = File.createTempFile("providers", ".properties");
        FileWriter w = new FileWriter(providers);
        w.write("provider.1=11=Test IMAP;10=2;39=1;50=1;46=[34=1]\n" + "server.1=imap;127.0.0.1;" + mail.getImap().getPort()
                + ";false;127.0.0.1;" + mail.getSmtp().getPort() + ";false\n");
        w.close();
        File state = File.createTempFile("relay-state", ".properties");
        state.delete();
        relay = RelayServer.start(0, providers, state);

        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                new File("Z7Socrates.jad").getAbsolutePath(), Z7Socrates.class.getName() });
        long end = System.currentTimeMillis() + 20000;
        while ((Z7Socrates.getInstance() == null || Z7Socrates.getInstance().syncManager == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        app = Z7Socrates.getInstance();
        ClientConfig config = app.getStore().loadSettings();
        config.userName = "127.0.0.1";
        config.sequence = relay.getPort();
        app.getStore().saveSettings(config);
        assertTrue(app.sessionManager.connect(false));

        account = app.getStore().createPlaceholderAccount(name);
        final byte channel = (byte) account.accountId;
        final CompositeId connector = (CompositeId) new Call() {
            void send(Object token) {
                app.syncManager.sendRequestWithId(channel, token, (short) 2, "");
            }
        }.await();
        new Call() {
            void send(Object token) {
                app.syncManager.registerDiffieHellman(channel, token, connector);
            }
        }.await();
        new Call() {
            void send(Object token) {
                app.syncManager.sendMessage(channel, token, connector, "", (short) 2, "alice", "secret", "alice@localhost", 1,
                        null, null, null, 1, false);
            }
        }.await();
        account.pingSender = connector;
        account.statusText = "alice@localhost";
        account.userName = "alice";
        app.getStore().saveAccount(account);
        app.appState.reloadAccounts();
        app.run2();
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

    DataStore2 store() {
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

    /** The message the viewer on screen shows. */
    MessageViewer viewer() {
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

    /** A task run by the program's scheduler that sends one request and waits for its result. */
    private abstract static class Call implements Task {
        private final StateHolder state = new StateHolder();
        private Object result;
        private boolean done;

        abstract void send(Object token) throws Exception;

        Object await() throws InterruptedException {
            state.token = Z7Socrates.nextId();
            TaskScheduler.getInstance().schedule(this);
            long end = System.currentTimeMillis() + 20000;
            synchronized (this) {
                while (!done && System.currentTimeMillis() < end) {
                    wait(200);
                }
            }
            assertTrue("no answer", done);
            assertTrue("refused: " + result, !(result instanceof ClientException));
            return result;
        }

        public void run2() throws Exception {
            state.state = 2;
            send(state.token);
        }

        public synchronized void handle(Object value) {
            result = value;
            done = true;
            notifyAll();
        }

        public void cancel() {
        }

        public StateHolder getResult() {
            return state;
        }

        public int getStatus() {
            return 0;
        }
    }
}
