package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Wraps access to the phone's internal PIM contact store.
 */
public final class PimContactStore {
	private static LogCanvas logger = LogCanvas.getInstance();

	private static PimContactStore instance = null;
    private ContactList contactList;

	private PimContactStore() {
		// name array layout and string fields; not used further
		int[] nameFields = {100, 6, 1, 3, 0, 5, 4, 2, 106, 0, 1, 2, 3, 4};
		int[] stringFields = {103, 104, 105, 107, 108, 109, 115, 116, 117, 118};
		new Object();
	}

	/**
	 * Lazily creates the single instance; synchronized so that two threads calling at the same
	 * time still get one shared store.
	 */
	public synchronized static PimContactStore getInstance() {
		if (instance == null) {
			instance = new PimContactStore();
		}
		return instance;
	}

	/**
	 * Saves the given contact to the PIM contact list.
	 *
	 * @return 0 if saved, 1 if already in the contact book, 2 on error
	 */
	public final int saveContact(IntObjectMap zC) {
		logger.info("Save Z7Contact to PIM: " + zC);
		try {
			// Closing and dropping the held list makes ensureContactList open a fresh one for every
			// save. It never reuses a list opened by an earlier call.
			reset();
			// ensureContactList handles PIMException and SecurityException itself, so a list that
			// cannot be opened shows up here only as false and returns 2.
			if (!ensureContactList())
				return 2;

			Contact pimContact = contactList.createContact();
			ObjectList emailAddresses = zC.getObjectList(5);
			ObjectList names;
			IntObjectMap name;

			String formattedName = ContactSearchScreen.getDisplayName(zC);

			// Nothing has been committed yet, so returning here leaves the phone's store
			// untouched.
			if (formattedName == null) {
				logger.warn("Contact's formatted name empty, can't save.");
				return 2;
			}

			// Each field is written only if this device's list supports it. A full field is logged
			// and skipped, so a saved contact may hold fewer values than the input.
			if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
				try {
					pimContact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, formattedName);
				} catch (FieldFullException ffe) {
					logger.warn("Contact FORMATTED_NAME field full ");
				}
			}

			// The name
			names = zC.getObjectList(1);
			// The name list holds a type map at index 0 and the name map at index 1, the layout
			// toFieldMap writes.
			name = (names != null) ? (IntObjectMap) names.get(1) : null;
			if (contactList.isSupportedField(Contact.NAME)) {
				if ((name != null) && (name.size > 0)) {
					// The array length comes from the device. Slots other than given and family
					// name stay null.
					String[] temp = new String[contactList.stringArraySize(Contact.NAME)];
					boolean b;

					// Key 1 holds the given name and key 0 the family name, matching toFieldMap.
					temp[Contact.NAME_GIVEN] = name.getString(1);
					temp[Contact.NAME_FAMILY] = name.getString(0);

					// If both parts are empty, the formatted name goes into the given slot so the
					// stored NAME is not blank.
					b = ((temp[Contact.NAME_GIVEN] == null)
							|| "".equals(temp[Contact.NAME_GIVEN]));
					b = b && (temp[Contact.NAME_FAMILY] == null
							|| "".equals(temp[Contact.NAME_FAMILY]));
					if (b) {
						temp[Contact.NAME_GIVEN] = formattedName;
					}
					try {
						pimContact.addStringArray(Contact.NAME, Contact.ATTR_NONE, temp);
					} catch (FieldFullException ffe) {
						logger.warn("Contact NAME field full ");
					}
				}
			}
            String tel;

            // The phones, stored as pairs of (type map, number)
            IntObjectMap phone;
            // The layout is [type map, number, type map, number, ...]. The loop header and the ++i
            // below each advance i, so one pass consumes one pair.
            ObjectList lPhones = zC.getObjectList(4);
            if (contactList.isSupportedField(Contact.TEL) && (lPhones != null)) {
                for (int i = 0; i < lPhones.size(); i++) {
                    logger.debug("test2 + " + i);
                    phone = (IntObjectMap) lPhones.get(i);
                    ItemCollection tmp = phone.getObjectList(0);
                    tel = (String) lPhones.get(++i);

                    // Labels combine as attribute bits. For example, a type list holding "HOME"
                    // and "CELL" gives ATTR_HOME | ATTR_MOBILE. Labels not listed here add
                    // nothing.
                    int attr = 0;
                    if (tmp.contains("HOME"))
                        attr = Contact.ATTR_HOME;

                    if (tmp.contains("WORK"))
                        attr |= Contact.ATTR_WORK;

                    if (tmp.contains("CELL"))
                        attr |= Contact.ATTR_MOBILE;

                    if (tmp.contains("FAX"))
                        attr |= Contact.ATTR_FAX;

                    try {
                        pimContact.addString(Contact.TEL, attr, tel);
                    } catch (FieldFullException ffe) {
                        logger.warn("Contact TEL field full " + (i + 1));
                    }

                }
            }

			// The emails, stored as pairs with the address second
			if (contactList.isSupportedField(Contact.EMAIL) && (emailAddresses != null)) {
				logger.trace("Emails " + emailAddresses);
				// The ++i inside get skips the first entry of each pair, and the loop's i++ moves
				// to the next pair. For a size of 4, indices 1 and 3 are read.
				for (int i = 0, cnt = emailAddresses.size(); i < cnt; i++) {
					try {
						String email = (String) emailAddresses.get(++i);
						pimContact.addString(Contact.EMAIL, Contact.ATTR_NONE, email);
					} catch (FieldFullException ffe) {
						logger.warn("Contact EMAIL field full " + i + " emails saved");
					}
                }
            }

			// The duplicate check runs findMatches with the formatted name after the contact is
			// built but before commit. A match whose display name equals the formatted name returns
			// 1, and the built contact is dropped without being stored.
			ObjectList resultList = new ObjectList();
			findMatches(formattedName, resultList);
			String wanted = formattedName.trim().toLowerCase();
			for (int i = 0; i < resultList.size(); i++) {
				if (wanted.equals(getDisplayName(resultList.get(i)).toLowerCase())) {
					logger.debug("Already in contact book");
					return 1;
				}
			}

            logger.debug("saving to contacts....");
			pimContact.commit();
			logger.debug(formattedName + " contact saved");
			return 0;

		} catch (PIMException e) {
			logger.errorWithCause("Cannnot save Z7Contact to PIM: "
					+ zC, e);
		} catch (SecurityException e) {
			logger.errorWithCause("Cannnot save Z7Contact to PIM: "
					+ zC, e);
		}
		return 2;

	}

	/**
	 * Get string array values from the given contact, return an array with
	 * two "" values if no value
	 *
	 * @param c     The Contact
	 * @param field The field code
	 * @return the field's string array, or two empty strings if not set
	 */
	private static String[] getStringArrayField(Contact c, int field) {
		// The two-element fallback covers indices 0 and 1, which NAME_FAMILY and NAME_GIVEN use,
		// so callers can index it without a length check.
		if (c.countValues(field) == 0) {
			return new String[]{"", ""};
		} else {
			try {
				return c.getStringArray(field, 0);
			} catch (IndexOutOfBoundsException e) {
				logger.trace("Contact: " + c + " failed with IndexOutOfBoundsException");
				return new String[]{"", ""};
			}
		}
	}

	/**
	 * Get the string value, return "" if no value
	 *
	 * @param c     The Contact
	 * @param field The field code
	 * @return String value if previous set, <code>""</code> otherwise
	 */
	private static String getStringField(Contact c, int field) {
		// A missing value gives "" rather than null, so callers can call length() directly.
		if (c.countValues(field) == 0) {
			return "";
		} else {
			try {
				return c.getString(field, 0);
			} catch (IndexOutOfBoundsException e) {
				logger.trace("Contact: " + c + " failed with IndexOutOfBoundsException");
				return "";
			}
		}
	}

	/**
	 * Local search over the PIM contacts. Contacts whose names, display name
	 * or emails match the filter are collected into the output list; the
	 * search stops once the list holds more than 40 contacts.
	 */
	public final void findMatches(String filter, ObjectList output) {
		try {
			// A null filter throws here. The catch below logs it and the method returns with
			// output unchanged.
			filter = filter.trim();

			if (!ensureContactList())
				return;

			Enumeration contacts = contactList.items();

			/** The contact's names */
            String[] name = null;
			/** The contact's displayed names */
            String name2 = null;
			/** The contact's emails if multiple emails */
            String[] emails = null;
			while (contacts.hasMoreElements()) {
				Contact c = (Contact) contacts.nextElement();
				// check if name match
                name = null;
                // These are reset for every contact so one contact's values cannot carry over to
                // the next.
                name2 = null;
                emails = null;

				if (contactList.isSupportedField(Contact.NAME)) {
					name = getStringArrayField(c, Contact.NAME);
				}
				if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
					name2 = getStringField(c, Contact.FORMATTED_NAME);
				}

				// check if email match
				if (contactList.isSupportedField(Contact.EMAIL)) {
					int emailCount = c.countValues(Contact.EMAIL);
					if (emailCount > 0) {
						emails = new String[emailCount];
						for (int i = 0; i < emailCount; i++) {
							emails[i] = c.getString(Contact.EMAIL, i);
						}
					}
				}

				// test if filter match name or email
				boolean search = (CommonUtils.startsWithAny(filter, name)
						|| CommonUtils.startsWithAny(filter, emails)
						|| CommonUtils.startsWithIgnoreCase(filter, name2)
						|| CommonUtils.startsWithIgnoreCase(filter, (String) null));

				// The built display name also covers contacts whose formatted name is empty but
				// whose given and family names or email are set.
				if (!search) {
                    String displayed = getDisplayName(c);
					search = CommonUtils.startsWithIgnoreCase(filter, displayed);
				}

				if (search) {

                    // place by display name
					boolean inserted = false;
					for (int i = 0; i < output.size(); i++) {
                        String s = getDisplayName(output.get(i)).toLowerCase();
                        String s2 = getDisplayName(c).toLowerCase();
                        if (s.compareTo(s2) >= 0) {
							output.insertAt(i, c);
                            inserted = true;
                            break;
                        }
                    }

                    if (!inserted)
						output.add(c);

				}
                // This is checked after every contact, so the search stops once output holds 41
                // entries.
                if (output.size() > 40) {
                    return;
                }
			}
		} catch (Exception e) {
            // Any failure ends the search. Entries already added stay in output.
            logger.error(e.getClass().getName() + " " + e.getMessage());
        } finally {
			logger.debug("Local contact search done");
		}
	}

	/**
	 * The name falls back from formatted name, to "given family" trimmed, to the first email, and
	 * is "" if none is set. For example, given "Ann" with an empty family name gives "Ann".
	 * contactList must already be open.
	 */
	public final String getDisplayName(Object contactObj) {
		Contact c = (Contact) contactObj;

		String name = "";
		if (contactList.isSupportedField(Contact.FORMATTED_NAME))
			name = getStringField(c, Contact.FORMATTED_NAME);

		if (name.length() == 0 && contactList.isSupportedField(Contact.NAME)) {
			String[] temp = getStringArrayField(c, Contact.NAME);
			name = ((temp[Contact.NAME_GIVEN] == null ? "" : temp[Contact.NAME_GIVEN]) + ' '
					+ (temp[Contact.NAME_FAMILY] == null ? "" : temp[Contact.NAME_FAMILY])).trim();
		}

		if (name.length() == 0 && contactList.isSupportedField(Contact.EMAIL)) {
			name = getStringField(c, Contact.EMAIL);
		}
		return name;
	}

	/**
	 * Get the non-empty email addresses of the contact
	 *
	 * @return String array, every element contains an email, or null if none
	 */
	public final String[] getEmails(Object contactObj) {
		Contact c = (Contact) contactObj;

		if (!contactList.isSupportedField(Contact.EMAIL))
			return null;

		int cnt = c.countValues(Contact.EMAIL);
		// This returns null only when the contact has no email values. If every value is empty,
		// the result is an empty array.
		if (cnt < 1)
			return null;

        //collect email
		Vector v = new Vector();
		for (int i = 0; i < cnt; i++) {
            String s = c.getString(Contact.EMAIL, i);
			if (s != null && s.length() > 0) {
				v.addElement(s);
			}
		}
		String[] r = new String[v.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (String) v.elementAt(i);
		}
		return r;
	}

    public final String[] getPhones(Object contactObj, int attr){
        Contact c = (Contact) contactObj;

        if (!contactList.isSupportedField(Contact.TEL)){
            return null;
        }

        int cnt = c.countValues(Contact.TEL);
        if (cnt < 1)
            return null;
        Vector v = new Vector();
        // attr 0 returns every non-empty number. Otherwise the attribute set must match exactly,
        // so ATTR_MOBILE does not select a number tagged ATTR_MOBILE | ATTR_WORK.
        if (attr == 0) {
            for (int i = 0; i < cnt; i++) {
                String s = c.getString(Contact.TEL, i);
                if (s != null && s.length() > 0) {
                    v.addElement(s);
                }
            }
        } else {
            for (int i = 0; i < cnt; i++) {
                String s = c.getString(Contact.TEL, i);
                if (s != null && s.length() > 0) {
                    if (c.getAttributes(Contact.TEL, i) == attr) {
                        v.addElement(s);
                    }
                }
            }
        }

        cnt = v.size();
        // Unlike getEmails, no match gives null rather than an empty array.
        if (cnt == 0) {
            return null;
        }

        String[] r = new String[cnt];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) v.elementAt(i);
        }
        return r;

    }

	/**
	 * Convert this object to a Z7Contact
	 *
	 * @return the Z7Contact
	 */
    public final IntObjectMap toFieldMap(Object contactObj) {
		// If the list cannot be opened, an empty map is returned. Every field access below needs
		// contactList to be non-null.
		if (!ensureContactList())
			return new IntObjectMap();
		Contact c = (Contact) contactObj;

        IntObjectMap zC = new IntObjectMap();

		Object o;
		String[] temp = null;
		// Each entry is a list of [type map, value]. This is the same shape saveContact reads back
		// from keys 1, 4 and 5.
		if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
			String formatted = getStringField(c, Contact.FORMATTED_NAME);
            ItemCollection entry = new ObjectList();
            entry.add(new IntObjectMap());
            entry.add(formatted);
            zC.put(0, entry);
		}

		if (contactList.isSupportedField(Contact.NAME)) {
            IntObjectMap nameMap;
			try {
				temp = getStringArrayField(c, Contact.NAME);
                ItemCollection nameList = new ObjectList();
                nameList.add(new IntObjectMap());
                nameMap = new IntObjectMap();
                nameMap.put(1, (Object) temp[Contact.NAME_GIVEN]);
                nameMap.put(0, (Object) temp[Contact.NAME_FAMILY]);
                nameList.add(nameMap);
                zC.put(1, nameList);
			} catch (Exception pe) {
				logger.debugWithCause("Couldnot get Contact.NAME ", pe);
			}

		}
		if (contactList.isSupportedField(Contact.TEL)) {
			int cnt = c.countValues(Contact.TEL);
			String tmp = null;
            IntObjectMap phoneMap = null;
            ObjectList labels = null;

            // Phones take two slots each, a label map and the number, so the capacity is cnt * 2.
            o = new ObjectList(cnt * 2);
            for (int i = 0; i < cnt; i++) {
                tmp = c.getString(Contact.TEL, i);
                labels = attributesToLabels(c.getAttributes(Contact.TEL, i));
                phoneMap = new IntObjectMap();
                phoneMap.put(0, labels);
                ((ItemCollection) o).add(phoneMap);
				((ItemCollection) o).add(tmp);
			}
			zC.put(4, o);
		}
		if (contactList.isSupportedField(Contact.EMAIL)) {
			int cnt = c.countValues(Contact.EMAIL);
			String tmp = null;

			// Emails are stored as [null, address] pairs, so the address sits at the odd index
			// saveContact reads.
			o = new ObjectList(cnt + 1);
			for (int i = 0; i < cnt; i++) {
				tmp = c.getString(Contact.EMAIL, i);
                ((ItemCollection) o).add(null);
				((ItemCollection) o).add(tmp);
			}
			zC.put(5, o);
		}
        logger.debug("Returning z7Contact:" + zC);
        return zC;
    }

    /**
     * Converts phone types from PIM constants to ZC protocol available labels
     * @param attr integer representing types of phones in PIM
     * @return list of phone labels.
     */
    private static ObjectList attributesToLabels(int attr) {
        // This is the inverse of the label test in saveContact. Attribute bits other than these
        // four produce no label.
        ObjectList result = new ObjectList();
        if ((attr & Contact.ATTR_HOME) != 0) {
            result.add("HOME");
        }
        if ((attr & Contact.ATTR_WORK) != 0) {
            result.add("WORK");
        }
        if ((attr & Contact.ATTR_MOBILE) != 0) {
            result.add("CELL");
        }
        if ((attr & Contact.ATTR_FAX) != 0) {
            result.add("FAX");
        }

        return result;
    }

    private boolean ensureContactList() {
        try {
            // The list is opened once, read-write, and reused until reset() or saveContact clears
            // it.
            if (contactList == null) {
                contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            }
            return true;
        } catch (PIMException e) {
                logger.error("Init PIMContactManager: " + e);
        } catch (SecurityException e) {
            // A dialog is shown only on a CommandCanvas that has none open, so repeated failures
            // do not stack dialogs. The result is false either way.
            if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas
                    && !CommandCanvas.hasDialog()) {
                CommandCanvas.showDialog(new MessageDialog(Localizer.getString("notAllowedtoReadAtAll"), 1024));
            }
            logger.error("Not allowed to save Contacts");
        }
        return false;
    }

    public final void reset() {
		// The held list is closed; the next ensureContactList call opens a fresh one.
		if (contactList != null) {
			try {
				contactList.close();
			} catch (PIMException e) {
				logger.warn("Cannot close contact list: " + e);
			}
		}
		contactList = null;
	}

}
