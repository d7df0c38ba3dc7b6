// Stand-in for the phone's contact store behind JSR-75 PIM: the phone book as one vCard file, path from
// the system property pim.contacts.file (default ${user.home}/.microemulator/pim/contacts.vcf).
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The contact list: vCard 3.0 FN, N, TEL (TYPE=HOME,WORK,CELL,FAX), EMAIL; read on open, rewritten on commit. */
final class FileContactList implements ContactList {
    private static final int[] FIELDS = {Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL, Contact.EMAIL};
    private static final String[] NAMES = {"FN", "N", "TEL", "EMAIL"};
    private static final int[] ATTRS = {Contact.ATTR_HOME, Contact.ATTR_WORK, Contact.ATTR_MOBILE, Contact.ATTR_FAX};
    private static final String[] TYPES = {"HOME", "WORK", "CELL", "FAX"};
    private static final int NAME_SIZE = 5;

    private final File file;
    private final Vector contacts = new Vector();

    FileContactList() throws PIMException {
        file = new File(System.getProperty("pim.contacts.file",
                System.getProperty("user.home") + "/.microemulator/pim/contacts.vcf"));
        if (file.exists()) {
            try {
                read();
            } catch (IOException e) {
                throw new PIMException("cannot read " + file + ": " + e);
            }
        }
    }

    public Enumeration items() {
        synchronized (contacts) {
            return ((Vector) contacts.clone()).elements();
        }
    }

    public boolean isSupportedField(int field) {
        return indexOf(FIELDS, field) >= 0;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? NAME_SIZE : 0;
    }

    /** Nothing is held open: the file is read on open and written on commit. */
    public void close() {
    }

    public Contact createContact() {
        return new Item();
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    private void commit(Item item) throws PIMException {
        synchronized (contacts) {
            if (!contacts.contains(item)) {
                contacts.addElement(item);
            }
            try {
                write();
            } catch (IOException e) {
                throw new PIMException("cannot write " + file + ": " + e);
            }
        }
    }

    private void write() throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (int c = 0; c < contacts.size(); c++) {
                Item item = (Item) contacts.elementAt(c);
                w.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
                for (int f = 0; f < FIELDS.length; f++) {
                    for (int i = 0; i < item.countValues(FIELDS[f]); i++) {
                        StringBuffer line = new StringBuffer(NAMES[f]);
                        String types = "";
                        for (int t = 0; t < ATTRS.length; t++) {
                            if ((item.getAttributes(FIELDS[f], i) & ATTRS[t]) != 0) {
                                types += (types.length() == 0 ? "" : ",") + TYPES[t];
                            }
                        }
                        if (types.length() > 0) {
                            line.append(";TYPE=").append(types);
                        }
                        line.append(':');
                        if (FIELDS[f] == Contact.NAME) {
                            String[] parts = item.getStringArray(Contact.NAME, i);
                            for (int p = 0; p < NAME_SIZE; p++) {
                                line.append(p > 0 ? ";" : "").append(escape(p < parts.length ? parts[p] : null));
                            }
                        } else {
                            line.append(escape(item.getString(FIELDS[f], i)));
                        }
                        w.write(line.append("\r\n").toString());
                    }
                }
                w.write("END:VCARD\r\n");
            }
        } finally {
            w.close();
        }
    }

    private void read() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            Vector lines = new Vector();
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                if ((s.startsWith(" ") || s.startsWith("\t")) && lines.size() > 0) {
                    lines.setElementAt(lines.lastElement() + s.substring(1), lines.size() - 1);
                } else {
                    lines.addElement(s);
                }
            }
            Item item = null;
            for (int n = 0; n < lines.size(); n++) {
                String line = (String) lines.elementAt(n);
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String[] head = split(line.substring(0, colon), ';');
                String name = head[0].toUpperCase();
                String value = line.substring(colon + 1);
                if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    item = new Item();
                } else if (name.equals("END") && item != null) {
                    contacts.addElement(item);
                    item = null;
                } else if (item != null) {
                    int f = -1;
                    for (int i = 0; i < NAMES.length; i++) {
                        if (NAMES[i].equals(name)) {
                            f = FIELDS[i];
                        }
                    }
                    int attrs = 0;
                    for (int p = 1; p < head.length; p++) {
                        String param = head[p].toUpperCase();
                        String[] types = split(param.startsWith("TYPE=") ? param.substring(5) : param, ',');
                        for (int t = 0; t < types.length; t++) {
                            for (int i = 0; i < TYPES.length; i++) {
                                if (TYPES[i].equals(types[t])) {
                                    attrs |= ATTRS[i];
                                }
                            }
                        }
                    }
                    if (f == Contact.NAME) {
                        String[] parts = split(value, ';');
                        String[] name5 = new String[NAME_SIZE];
                        for (int p = 0; p < NAME_SIZE; p++) {
                            name5[p] = p < parts.length ? unescape(parts[p]) : "";
                        }
                        item.add(f, attrs, name5);
                    } else if (f >= 0) {
                        item.add(f, attrs, unescape(value));
                    }
                }
            }
        } finally {
            r.close();
        }
    }

    /** Splits at each separator not escaped by a backslash; the parts keep their escapes. */
    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == sep) {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.addElement(s.substring(start));
        String[] a = new String[parts.size()];
        parts.copyInto(a);
        return a;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == ';' || c == ',') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' || c == 'N' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A contact of this list: per field, the values in order, each with its attribute bits. */
    private final class Item implements Contact {
        private final Hashtable fields = new Hashtable();

        /**
         * Accepts any field number without checking it against isSupportedField, so only
         * FORMATTED_NAME and NAME are limited to one value; JSR-75 items throw
         * UnsupportedFieldException for a field the list does not support.
         */
        void add(int field, int attributes, Object value) {
            Vector v = (Vector) fields.get(new Integer(field));
            if (v == null) {
                v = new Vector();
                fields.put(new Integer(field), v);
            }
            if ((field == FORMATTED_NAME || field == NAME) && v.size() > 0) {
                throw new FieldFullException("field " + field + " holds one value");
            }
            v.addElement(new Object[] {value, new Integer(attributes)});
        }

        private Object[] value(int field, int index) {
            Vector v = (Vector) fields.get(new Integer(field));
            if (v == null || index < 0 || index >= v.size()) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            return (Object[]) v.elementAt(index);
        }

        public void addString(int field, int attributes, String value) {
            add(field, attributes, value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            add(field, attributes, value.clone());
        }

        public int countValues(int field) {
            Vector v = (Vector) fields.get(new Integer(field));
            return v == null ? 0 : v.size();
        }

        public String getString(int field, int index) {
            return (String) value(field, index)[0];
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) ((String[]) value(field, index)[0]).clone();
        }

        public int getAttributes(int field, int index) {
            return ((Integer) value(field, index)[1]).intValue();
        }

        public void commit() throws PIMException {
            FileContactList.this.commit(this);
        }
    }
}
