package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Displayable;

import com.icegreen.greenmail.util.GreenMail;
import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Test helper for the contact jobs: a phone book file, GreenMail (IMAP) and the relay stand-in (with its
 * directory, stubs/relay/directory.txt) in-process, the Z7Socrates MIDlet in the headless host, and
 * accounts signed in through AccountSetupScreen as the user does it.
 */
final class ContactsFixture {
    static Z7Socrates app;
    static GreenMail mail;
    static RelayServer relay;

    /** Starts everything once per JVM, with the phone book holding the given vCard text. */
    static synchronized Z7Socrates start(String phoneBook) throws Exception {
        if (app != null)
            return app;
        File book = File.createTempFile("contacts", ".vcf");
        book.deleteOnExit();
        FileWriter b = new FileWriter(book);
        b.write(phoneBook);
        b.close();
        System.setProperty("pim.contacts.file", book.getPath());
        System.setProperty("microedition.pim.version", "1.0");

        RelayFixture started = new RelayFixture(new String[] { "bob" },
                "provider.1=11=Test IMAP;49=test;10=2;39=1;50=1;46=[34=1]\n", null);
        mail = started.mail;
        relay = started.relay;
        app = started.app;
        return app;
    }

    /** Signs in the GreenMail user through the provider's credentials form; returns when the mail list shows. */
    static Account signIn(String user) throws Exception {
        IntObjectMap server = new IntObjectMap();
        server.put(34, new Integer(1));
        ObjectList servers = new ObjectList();
        servers.add(server);
        IntObjectMap provider = new IntObjectMap();
        provider.put(11, "Test IMAP " + user);
        provider.put(49, "test");
        provider.put(10, new Integer(2));
        provider.put(50, new Integer(1));
        provider.put(46, servers);
        AccountSetupScreen setup = new AccountSetupScreen(provider);
        Z7Socrates.showDisplayable(setup);
        setup.getItemById(2).label = user;
        setup.getItemById(3).label = "secret";
        setup.commandAction(UiCommands.signInCommand, setup);
        await(MessageListScreen.class, null);
        ObjectList accounts = app.getStore().getAccounts();
        Account account = (Account) accounts.get(accounts.size() - 1);
        // the relay's settings answer turns the directory service on
        long end = System.currentTimeMillis() + 20000;
        while (account.getServiceState((short) 261) != 1 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("no directory service", account.getServiceState((short) 261) == 1);
        return account;
    }

    /** Fires a command on a screen as the user does by choosing it from the soft-key menu. */
    static void fire(CommandCanvas screen, javax.microedition.lcdui.Command command) throws Exception {
        java.lang.reflect.Field f = CommandCanvas.class.getDeclaredField("commandListener");
        f.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) f.get(screen)).commandAction(command, screen);
    }

    /** The list's contacts tab (right of the account tabs), with a search for the text done there. */
    static ContactSearchScreen searchOnContactsTab(String text) throws Exception {
        MessageListScreen list = app.mainCanvas;
        Z7Socrates.showDisplayable(list);
        CommandCanvas.clearDialogs(); // the user closes what the list shows (the sign-in greeting)
        for (int i = 0; i < 5 && list.contactsScreen == null; i++) {
            list.keyPressed(list.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
            for (int j = 0; j < 50 && list.pendingKey != 0; j++)
                Thread.sleep(20);
        }
        ContactSearchScreen contacts = list.contactsScreen;
        if (contacts.mode == 0)
            contacts.commandAction(UiCommands.backCommand, list); // back to the search field
        contacts.mainScreen.getItemById(0).label = text;
        contacts.commandAction(UiCommands.searchCommand, list);
        // the search task ends (its state cleared) once every directory answered; then the list is rebuilt
        long end = System.currentTimeMillis() + 20000;
        while ((contacts.getResult() != null || contacts.mode != 0 || CommandCanvas.hasDialog())
                && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Thread.sleep(300);
        org.junit.Assert.assertEquals(0, contacts.mode);
        return contacts;
    }

    /** Opens the contact search from the TO field of the compose screen and starts a search for the text. */
    static TabbedItemForm searchFromCompose(ComposeScreen compose, String text) throws Exception {
        Z7Socrates.showDisplayable(compose);
        compose.commandAction(UiCommands.contactsCommand, compose);
        TabbedItemForm form = (TabbedItemForm) await(TabbedItemForm.class, compose);
        form.getItemById(0).label = text;
        fire(form, UiCommands.searchCommand);
        return form;
    }

    /** Waits for the contact list a search shows on a new form (the found names at 3, or one label at 1). */
    static TabbedItemForm awaitList(Displayable old) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = Z7Socrates.getCurrentDisplayable();
            if (d != old && d instanceof TabbedItemForm && !CommandCanvas.hasDialog()
                    && (((TabbedItemForm) d).getItemById(3) != null || ((TabbedItemForm) d).getItemById(1) != null))
                return (TabbedItemForm) d;
            Thread.sleep(100);
        }
        throw new AssertionError("no search result shown");
    }

    /** Waits until the shown screen is of the given class (and is not the given old one). */
    static Displayable await(Class type, Displayable old) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Displayable d;
        while (!(type.isInstance(d = Z7Socrates.getCurrentDisplayable()) && d != old) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("no " + type.getName() + " shown, but " + d, type.isInstance(d) && d != old);
        return d;
    }
}
