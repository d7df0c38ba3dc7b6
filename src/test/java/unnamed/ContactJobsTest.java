/*
 * Exercises the contact actions a user reaches from the list's contacts tab, the compose screen
 * and a message viewer: adding recipients, showing details, calling, sending SMS and saving to the
 * phone book. Every test works on the one account signed in by start and reads results off the
 * current screen or dialog. What leaves the emulated phone is observed directly: calls through the
 * messages the emulator shows, SMS through a local UDP socket acting as the SMS centre.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvitec.client.Z7Socrates;

/**
 * The contacts, from the message list's contacts tab and from a compose field, with
 * an account signed in, its directory on the relay stand-in and the phone book in a file.
 */
public class ContactJobsTest {
    private static Account alice;
    private static final Vector platformRequests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // The relay.poll property is set before ContactsFixture.start so it is already in place
        // when the fixture starts.
        System.setProperty("relay.poll", "500");
        ContactsFixture.start("");
        alice = ContactsFixture.signIn("alice");
        // Records the text of every message the emulator shows; the call test reads the dialled
        // URL from this list.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                platformRequests.addElement(text);
            }
        });
    }

    private static String[] rows(TabbedItemForm form) {
        Vector v = new Vector();
        // Reads items by id from 0 up to the first missing one, joining label2 and label of each
        // row; the details test expects rows such as "Given name: Bob".
        for (int i = 0; form.getItemById(i) != null; i++) {
            ImageLabelItem item = (ImageLabelItem) form.getItemById(i);
            v.addElement(item.label2 + item.label);
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    private static String awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!CommandCanvas.hasDialog() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        String text = CommandCanvas.currentDialog().title;
        // Clearing the dialog after reading its title lets the next call wait for a new one.
        CommandCanvas.clearDialogs();
        return text;
    }

    /** A contact added as a recipient is listed under the recent contacts. */
    @Test
    public void addedContactIsListedAsRecent() throws Exception {
        ComposeScreen compose = new ComposeScreen(null, alice.getMailStore());
        TabbedItemForm form = ContactsFixture.awaitList(ContactsFixture.searchFromCompose(compose, "dave"));
        ((ChoiceItem) form.getItemById(3)).selected[0] = true;
        // The first row of the result list at item 3 is ticked and added; item 1 of compose is the
        // TO field, which gets the address with a trailing semicolon.
        ContactsFixture.fire(form, UiCommands.addContactsCommand);
        assertEquals("dave@example.org;", compose.getItemById(1).label);

        // Opening contacts again shows a form whose item 3 is the recent-contacts list, now naming
        // Dave.
        compose.commandAction(UiCommands.contactsCommand, compose);
        form = (TabbedItemForm) ContactsFixture.await(TabbedItemForm.class, compose);
        ChoiceItem recent = (ChoiceItem) form.getItemById(3);
        assertEquals(Localizer.getString("recentContacts"), recent.title);
        assertTrue(java.util.Arrays.asList(recent.labels).contains("Dave Brown"));
    }

    /** The details of a directory contact: names, e-mail addresses, phones with their kinds. */
    @Test
    public void detailsShowNamesAddressesAndPhoneKinds() throws Exception {
        ContactSearchScreen contacts = ContactsFixture.searchOnContactsTab("bob");
        // The main canvas is passed as the displayable, as when the command comes from the
        // contacts tab.
        contacts.commandAction(UiCommands.detailCommand, ContactsFixture.app.mainCanvas);
        TabbedItemForm details = (TabbedItemForm) Z7Socrates.getCurrentDisplayable();
        assertEquals("Bob Builder", details.getTitle());
        assertArrayEquals(new String[] { "Given name: Bob", "Family name: Builder", "Nickname: Bobby",
                "E-mail address: bob@example.org", "E-mail address: bob.builder@work.example.org",
                "Mobile: +1 555 0111", "Home: (555) 0112" }, rows(details));
    }

    /** Ticked contacts become recipients; with more addresses than contacts a chooser picks them. */
    @Test
    public void tickedContactsBecomeRecipientsThroughTheChooser() throws Exception {
        ComposeScreen compose = new ComposeScreen(null, alice.getMailStore());
        TabbedItemForm form = ContactsFixture.awaitList(ContactsFixture.searchFromCompose(compose, "b"));
        ChoiceItem found = (ChoiceItem) form.getItemById(3);
        // "b" finds two contacts; Bob has two addresses, so the three addresses outnumber the two
        // contacts and the chooser appears.
        assertArrayEquals(new String[] { "Bob Builder", "Dave Brown" }, found.labels);
        found.selected[0] = found.selected[1] = true;
        ContactsFixture.fire(form, UiCommands.addContactsCommand);

        TabbedItemForm chooser = (TabbedItemForm) ContactsFixture.await(TabbedItemForm.class, form);
        ChoiceItem addresses = (ChoiceItem) chooser.getItemById(0);
        assertArrayEquals(new String[] { "bob@example.org", "bob.builder@work.example.org", "dave@example.org" },
                addresses.labels);
        // Picks Bob's work address and Dave's address; OK returns to the same compose screen,
        // which gets them in list order, each ended by a semicolon.
        addresses.selected[1] = addresses.selected[2] = true;
        ContactsFixture.fire(chooser, UiCommands.okCommand);
        assertSame(compose, Z7Socrates.getCurrentDisplayable());
        assertEquals("bob.builder@work.example.org;dave@example.org;", compose.getItemById(1).label);
    }

    /** Call a contact's number from its details: the platform gets the dialable tel: URL. */
    @Test
    public void callDialsTheNumber() throws Exception {
        ContactSearchScreen contacts = ContactsFixture.searchOnContactsTab("bob");
        contacts.commandAction(UiCommands.detailCommand, ContactsFixture.app.mainCanvas);
        TabbedItemForm details = (TabbedItemForm) Z7Socrates.getCurrentDisplayable();
        // Row 6 is "Home: (555) 0112" in the details rows checked by the details test.
        details.selectItem(6);
        platformRequests.clear();
        contacts.commandAction(UiCommands.callCommand, details);
        long end = System.currentTimeMillis() + 5000;
        while (platformRequests.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Only the digits are kept, so "(555) 0112" dials tel:5550112; the closing bracket comes
        // from the Vector's toString around the recorded text.
        assertTrue(String.valueOf(platformRequests), String.valueOf(platformRequests).endsWith("tel:5550112]"));
    }

    /**
     * An SMS to the contact's mobile number reaches the SMS centre through the SMS stand-in, from
     * the list and from the Mobile row of the contact saved to the phone book (a number tagged mobile and work).
     */
    @Test
    public void smsReachesTheSmsCentre() throws Exception {
        // Port 0 on loopback picks a free port, handed to the SMS code through sms.centrePort; the
        // 10 second timeout makes receive fail rather than hang.
        DatagramSocket centre = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        centre.setSoTimeout(10000);
        System.setProperty("sms.centrePort", String.valueOf(centre.getLocalPort()));
        ContactSearchScreen contacts = ContactsFixture.searchOnContactsTab("carol");
        contacts.commandAction(UiCommands.smsCommand, ContactsFixture.app.mainCanvas);
        sendAndReceive(centre, contacts, "See you at noon");

        // Saves carol to the phone book, then searches again; pressing DOWN before asking for
        // details selects the row below the first match.
        contacts.commandAction(UiCommands.savePimCommand, ContactsFixture.app.mainCanvas);
        assertEquals(Localizer.getString("contactSaved"), awaitDialog());
        contacts = ContactsFixture.searchOnContactsTab("carol");
        ContactsFixture.app.mainCanvas.keyPressed(ContactsFixture.app.mainCanvas.getKeyCode(Canvas.DOWN));
        contacts.commandAction(UiCommands.detailCommand, ContactsFixture.app.mainCanvas);
        TabbedItemForm details = (TabbedItemForm) Z7Socrates.getCurrentDisplayable();
        // The Mobile row is found by its text rather than a fixed index, and its spaced number
        // reaches the SMS box as +442079460018.
        details.selectItem(java.util.Arrays.asList(rows(details)).indexOf("Mobile: +44 20 7946 0018"));
        contacts.commandAction(UiCommands.smsCommand, details);
        sendAndReceive(centre, contacts, "Running late");
        centre.close();
    }

    /** Writes the text in the SMS box on screen, sends it and reads it at the SMS centre. */
    private static void sendAndReceive(DatagramSocket centre, ContactSearchScreen contacts, String text)
            throws Exception {
        TextBox box = (TextBox) Z7Socrates.getCurrentDisplayable();
        assertEquals("+442079460018", box.getTitle());
        box.setString(text);
        contacts.commandAction(UiCommands.sendCommand, box);

        // A 1000-byte buffer holds the whole datagram for these short texts.
        DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
        centre.receive(p);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
        // The datagram is read as a UTF string "text", then a UTF string with the number, then the
        // remaining bytes as the UTF-8 message body.
        assertEquals("text", in.readUTF());
        assertEquals("+442079460018", in.readUTF());
        // available() on the byte-array stream is the count of bytes left after both strings.
        byte[] got = new byte[in.available()];
        in.readFully(got);
        assertEquals(text, new String(got, "UTF-8"));
    }

    /** A directory contact and a mail's sender are saved to the phone book once; again is "already there". */
    @Test
    public void savedOnceThenReportedAsAlreadyThere() throws Exception {
        ContactSearchScreen contacts = ContactsFixture.searchOnContactsTab("erin");
        contacts.commandAction(UiCommands.savePimCommand, ContactsFixture.app.mainCanvas);
        assertEquals(Localizer.getString("contactSaved"), awaitDialog());
        // A second save of the same contact is answered with the already-in-phone-book dialog.
        contacts.commandAction(UiCommands.savePimCommand, ContactsFixture.app.mainCanvas);
        assertEquals(Localizer.getString("contactAreadyInPim"), awaitDialog());

        // Sends a mail from a new sender to alice through GreenMail's SMTP, so the viewer below
        // has a sender to save.
        GreenMailUtil.sendTextEmail("alice@localhost", "Zoe Sender <zoe@example.org>", "Hi", "Hello",
                ContactsFixture.mail.getSmtp().getServerSetup());
        MailMessage mail = null;
        long end = System.currentTimeMillis() + 20000;
        while (mail == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // Polls the account's folder at position 0 every 200 ms for up to 20 seconds and takes
            // its first row once any arrives.
            MailMessage[] rows = alice.getMailStore().fetchMessages(null, 0, 0, true);
            mail = rows == null || rows.length == 0 ? null : rows[0];
        }
        Z7Socrates.showDisplayable(ContactsFixture.app.mainCanvas);
        MessageViewer viewer = new MessageViewer(mail, alice);
        Z7Socrates.showDisplayable(viewer);
        viewer.commandAction(UiCommands.saveSenderCommand, viewer);
        assertEquals(Localizer.getString("contactSaved"), awaitDialog());
        viewer.commandAction(UiCommands.saveSenderCommand, viewer);
        assertEquals(Localizer.getString("contactAreadyInPim"), awaitDialog());
    }
}
