package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * The start the fixtures share: GreenMail (IMAP and SMTP on free ports) with the user alice, the relay
 * stand-in in-process with a temporary providers file (its server line for this GreenMail) and state file,
 * and the Z7Socrates MIDlet in the headless host, its settings pointing at this relay.
 */
final class RelayFixture {
    final GreenMail mail;
    final RelayServer relay;
    final File state;
    final Z7Socrates app;

    /**
     * users: further mail users (user@localhost, password "secret"); providers: the providers file's lines
     * beside the server line; validateMsisdn: null to start from the JAD as shipped, else from a copy of it
     * with this validate_msisdn and this relay's relay_port.
     */
    RelayFixture(String[] users, String providers, String validateMsisdn) throws Exception {
        mail = new GreenMail(new ServerSetup[] { ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort() });
        mail.start();
        mail.setUser("alice@localhost", "alice", "secret");
        for (int i = 0; i < users.length; i++) {
            mail.setUser(users[i] + "@localhost", users[i], "secret");
        }
        File file = File.createTempFile("providers", ".properties");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("server.1=imap;127.0.0.1;" + mail.getImap().getPort() + ";false;127.0.0.1;" + mail.getSmtp().getPort()
                + ";false\n" + providers);
        w.close();
        state = File.createTempFile("relay-state", ".properties");
        state.delete();
        state.deleteOnExit();
        relay = RelayServer.start(0, file, state);

        File jad = new File("Z7Socrates.jad");
        if (validateMsisdn != null) {
            jad = File.createTempFile("Z7Socrates", ".jad");
            jad.deleteOnExit();
            BufferedReader r = new BufferedReader(new FileReader("Z7Socrates.jad"));
            w = new FileWriter(jad);
            for (String line; (line = r.readLine()) != null;) {
                if (line.startsWith("relay_port:")) {
                    line = "relay_port: " + relay.getPort();
                } else if (line.startsWith("validate_msisdn:")) {
                    line = "validate_msisdn: " + validateMsisdn;
                }
                w.write(line + "\n");
            }
            r.close();
            w.close();
        }
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                jad.getAbsolutePath(), Z7Socrates.class.getName() });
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
    }
}
