/*
 * Checks that PimContactStore, pointed at a fresh vCard file through the pim.contacts.file
 * property, saves a contact that survives reset(), returns 1 instead of 0 on a second save of the
 * same map, and keeps a shorter name as a separate contact.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.pim.Contact;

import org.junit.Test;

public class PimContactStoreTest {
    private static ObjectList pair(Object label, Object value) {
        ObjectList l = new ObjectList();
        l.add(label);
        l.add(value);
        return l;
    }

    @Test
    public void savedContactIsFoundAfterRestartAndNotSavedTwice() throws Exception {
        HostFixture.midlet();
        File book = File.createTempFile("contacts", ".vcf");
        // The temp file is removed so the store starts with no existing contacts file.
        book.delete();
        book.deleteOnExit();
        System.setProperty("pim.contacts.file", book.getPath());
        PimContactStore store = PimContactStore.getInstance();
        store.reset();

        IntObjectMap contact = new IntObjectMap();
        // Each field is a label/value pair: key 0 holds the name, key 4 the phone with its CELL
        // and WORK labels, key 5 the email.
        contact.put(0, pair(new IntObjectMap(), "Ann Example"));
        IntObjectMap cell = new IntObjectMap();
        cell.put(0, pair("CELL", "WORK"));
        contact.put(4, pair(cell, "+15550001"));
        contact.put(5, pair(null, "ann@example.org"));
        assertEquals(0, store.saveContact(contact));

        // reset() between save and search stands for a restart, so the match must come from the
        // file.
        store.reset();
        ObjectList found = new ObjectList();
        store.findMatches("ann", found);
        assertEquals(1, found.size());
        assertEquals("Ann Example", store.getDisplayName(found.get(0)));
        assertArrayEquals(new String[] {"+15550001"},
                store.getPhones(found.get(0), Contact.ATTR_MOBILE | Contact.ATTR_WORK));
        assertArrayEquals(new String[] {"ann@example.org"}, store.getEmails(found.get(0)));

        assertEquals(1, store.saveContact(contact));

        // a name that begins a stored one is another contact
        IntObjectMap ann = new IntObjectMap();
        ann.put(0, pair(new IntObjectMap(), "Ann"));
        ann.put(5, pair(null, "ann2@example.org"));
        assertEquals(0, store.saveContact(ann));
        store.reset();
        found = new ObjectList();
        store.findMatches("ann", found);
        assertEquals(2, found.size());
    }
}
