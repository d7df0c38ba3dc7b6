package relay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ClientException;
import unnamed.IntObjectMap;
import unnamed.ObjectList;
import unnamed.ResourceCodes;
import unnamed.StatusCode;

/**
 * Part of the relay stand-in (see RelayServer): the server's address book behind an account's connector
 * endpoint, which the client searches with content 261 (ContactSearchScreen.perform). The contacts come
 * from a directory file (stubs/relay/directory.txt, or the file the system property relay.directory
 * names), read on every search. The request is a MessageRecord: the search text (etaCode101) and the
 * most contacts wanted (etaCode103). The reply lists the contacts whose name, nickname or an e-mail
 * address starts with the text, ignoring case, sorted by display name, as the client merges them
 * (etaCode200), each in the field layout ContactSearchScreen reads.
 */
final class Directory
{
    private Directory()
    {
    }

    static IntObjectMap search(IntObjectMap request)
    {
        try
        {
            return find(request);
        }
        catch (IOException e)
        {
            // the client counts an answer with key 0 as a failed search
            IntObjectMap reply = new IntObjectMap();
            reply.put(0, new ClientException(StatusCode.codeHundredOne, "directory not readable: " + e));
            return reply;
        }
    }

    private static IntObjectMap find(IntObjectMap request) throws IOException
    {
        String text = request.getString(ResourceCodes.etaCode101, "").trim().toLowerCase();
        int limit = request.getInt(ResourceCodes.etaCode103, 25);
        List found = new ArrayList();
        File file = new File(System.getProperty("relay.directory", "stubs/relay/directory.txt"));
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            for (String line; (line = in.readLine()) != null;)
            {
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                String[] f = (line + "|||||").split("\\|", -1);
                boolean match = (f[0].trim() + " " + f[1].trim()).trim().toLowerCase().startsWith(text);
                for (int i = 0; i < 3; i++)
                    match |= f[i].trim().length() > 0 && f[i].trim().toLowerCase().startsWith(text);
                String[] emails = list(f[3]);
                for (int i = 0; i < emails.length; i++)
                    match |= emails[i].toLowerCase().startsWith(text);
                if (match)
                    found.add(contact(f[0].trim(), f[1].trim(), f[2].trim(), emails, list(f[4])));
            }
        }
        finally
        {
            in.close();
        }
        Collections.sort(found, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return name((IntObjectMap)a).compareTo(name((IntObjectMap)b));
            }
        });
        ObjectList contacts = new ObjectList();
        for (int i = 0; i < found.size() && i < limit; i++)
            contacts.add(found.get(i));
        IntObjectMap reply = new IntObjectMap();
        reply.put(ResourceCodes.etaCode200, contacts);
        return reply;
    }

    /** The display name the client shows: the full name, else the first e-mail address. */
    private static String name(IntObjectMap contact)
    {
        String name = (String)contact.getObjectList(0).get(1);
        ObjectList mail = contact.getObjectList(5);
        return (name.length() > 0 || mail.size() == 0 ? name : (String)mail.get(1)).toLowerCase();
    }

    private static String[] list(String field)
    {
        String[] items = field.trim().length() == 0 ? new String[0] : field.split(",");
        for (int i = 0; i < items.length; i++)
            items[i] = items[i].trim();
        return items;
    }

    /** 0 full name, 1 name fields (0 family, 1 given), 3 nickname, 4 phones, 5 e-mails: (label, value) pairs. */
    private static IntObjectMap contact(String given, String family, String nick, String[] emails, String[] phones)
    {
        IntObjectMap c = new IntObjectMap();
        c.put(0, pair((given + " " + family).trim()));
        IntObjectMap names = new IntObjectMap();
        names.put(0, family);
        names.put(1, given);
        c.put(1, pair(names));
        if (nick.length() > 0)
            c.put(3, pair(nick));
        ObjectList tel = new ObjectList();
        for (int i = 0; i < phones.length; i++)
        {
            int colon = phones[i].indexOf(':');
            ObjectList kinds = new ObjectList();
            String[] k = phones[i].substring(0, Math.max(colon, 0)).split("\\+");
            for (int j = 0; j < k.length; j++)
                if (k[j].trim().length() > 0)
                    kinds.add(k[j].trim().toUpperCase());
            IntObjectMap label = new IntObjectMap();
            label.put(0, kinds);
            tel.add(label);
            tel.add(phones[i].substring(colon + 1).trim());
        }
        c.put(4, tel);
        ObjectList mail = new ObjectList();
        for (int i = 0; i < emails.length; i++)
        {
            mail.add(new IntObjectMap());
            mail.add(emails[i]);
        }
        c.put(5, mail);
        return c;
    }

    private static ObjectList pair(Object value)
    {
        ObjectList l = new ObjectList();
        l.add(new IntObjectMap());
        l.add(value);
        return l;
    }
}
