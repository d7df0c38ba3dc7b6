package relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import unnamed.ClientException;
import unnamed.IntObjectMap;
import unnamed.ObjectList;
import unnamed.StatusCode;

/**
 * Part of the relay stand-in (see RelayServer): the resource and update service at 15-7-0.
 * Update check (content 7): compares the client's binary and brand versions with the latest ones in
 * relay.properties and answers up to date (no key 3), optional (3 = 1) or forced (3 = 0, the
 * client's binary version is below "update.minimum"), with the download id (key 4).
 * Resources (content 6): the files of the folder resources/ beside the providers file.
 */
final class UpdateService
{
    /** The reply to an update check {1: binary version, 2: brand version, 3: model, 4: brand, 5: locales}. */
    static IntObjectMap checkUpdate(RelayServer relay, IntObjectMap request) throws IOException
    {
        Properties p = SettingsService.settings(relay);
        int[] binary = version(request.get(1));
        int[] brand = version(request.get(2));
        IntObjectMap reply = new IntObjectMap();
        reply.put(0, new ClientException(StatusCode.codeZero));
        boolean newer = compare(version(p.getProperty("update.latest", "0")), binary) > 0
                || compare(version(p.getProperty("update.brand", "0")), brand) > 0;
        if (newer)
        {
            boolean forced = compare(binary, version(p.getProperty("update.minimum", "0"))) < 0;
            reply.put(3, new Integer(forced ? 0 : 1));
            ObjectList ids = new ObjectList();
            ids.add(new Long(Long.parseLong(p.getProperty("update.id", "1"))));
            reply.put(4, ids);
        }
        return reply;
    }

    /** The reply to a resource request {3: [{102: name, 103: brand, 104: locales, 105: [content types]}]}. */
    static IntObjectMap resources(RelayServer relay, IntObjectMap request) throws IOException
    {
        ObjectList results = new ObjectList();
        ObjectList asked = request.getObjectList(3);
        for (int i = 0; asked != null && i < asked.size(); i++)
        {
            IntObjectMap want = (IntObjectMap)asked.get(i);
            String name = want.getString(102, "");
            ObjectList types = want.getObjectList(105);
            String type = types != null && types.size() > 0 ? String.valueOf(types.get(0)) : "image";
            File f = resource(relay, name, type);
            IntObjectMap entry = new IntObjectMap();
            if (f == null)
                entry.put(0, new ClientException(StatusCode.codeHundredOne, "no resource " + name));
            else
            {
                entry.put(102, name);
                entry.put(103, want.getString(103, ""));
                entry.put(104, want.getString(104, ""));
                entry.put(105, f.getName().endsWith(".png") ? "image/png" : type);
                entry.put(106, new Date(f.lastModified()));
                entry.put(108, read(f));
            }
            results.add(entry);
        }
        IntObjectMap reply = new IntObjectMap();
        reply.put(3, results);
        return reply;
    }

    /** resources/name, or resources/name.png for an image; null if there is none. */
    private static File resource(RelayServer relay, String name, String type)
    {
        if (name.length() == 0 || name.indexOf("..") >= 0)
            return null;
        File dir = new File(relay.folder, "resources");
        File f = new File(dir, name);
        if (!f.isFile() && type.startsWith("image"))
            f = new File(dir, name + ".png");
        return f.isFile() ? f : null;
    }

    private static byte[] read(File f) throws IOException
    {
        byte[] data = new byte[(int)f.length()];
        InputStream in = new FileInputStream(f);
        try
        {
            int n = 0;
            while (n < data.length)
            {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                    break;
                n += r;
            }
        }
        finally
        {
            in.close();
        }
        return data;
    }

    /** The four numbers of a version map {0..3} or of a text "a.b.c.d". */
    private static int[] version(Object v)
    {
        int[] n = new int[4];
        if (v instanceof IntObjectMap)
            for (int i = 0; i < 4; i++)
                n[i] = ((IntObjectMap)v).getInt(i, 0);
        else if (v != null)
        {
            String[] parts = v.toString().split("\\.");
            for (int i = 0; i < 4 && i < parts.length; i++)
                n[i] = Integer.parseInt(parts[i].trim());
        }
        return n;
    }

    private static int compare(int[] a, int[] b)
    {
        for (int i = 0; i < 4; i++)
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return 0;
    }
}
