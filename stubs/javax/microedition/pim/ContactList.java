// Stand-in for JSR-75 javax.microedition.pim.ContactList (the members the client calls).
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
