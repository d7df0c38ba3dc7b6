package relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unnamed.ServiceState;
import unnamed.SessionState;
import unnamed.SettingValue;
import unnamed.SyncSetting;
import unnamed.TagConstant;

/**
 * Part of the relay stand-in (see RelayServer): the account settings at a connector endpoint (content
 * 255), in the client's binary SessionState format. It takes the
 * client's values and keeps them with the connector, accepts the service state changes, answers each
 * value accepted (flag 32), or with its own value (flag 2) where the relay's limit in relay.properties
 * ("settings.maxdays") is lower than the days of mail asked for, and adds the account name (property 3).
 */
final class SettingsService
{
    private static final short MAIL = 256;
    private static final int DAYS = 1;
    private static final int ACCOUNT_NAME = 3;

    /** The reply to one settings request of the client for a connector, as raw SessionState bytes. */
    static byte[] answer(RelayServer relay, int client, int connector, InputStream in) throws IOException
    {
        SessionState request = new SessionState();
        if (!TagConstant.isPlain(request.readFrom(in)))
            throw new IOException("settings request unreadable");
        SessionState reply = new SessionState(true);
        for (int i = 0; i < request.getStateCount(); i++)
        {
            ServiceState state = request.getState((short)i);
            reply.setState(state.stateCode, state.stateFlags);
        }
        int maxDays = Integer.parseInt(settings(relay).getProperty("settings.maxdays", "365"));
        for (int i = 0; i < request.getLinkCount(); i++)
        {
            SettingValue v = request.getLinkItem((short)i);
            Object value = v.value;
            short flags = 32;
            if (v.content == MAIL && v.property == DAYS && value instanceof Integer && ((Integer)value).intValue() > maxDays)
            {
                value = new Integer(maxDays);
                flags = 2;
            }
            relay.setConnector(connector, "setting." + v.content + "." + v.context + "." + v.property, String.valueOf(value));
            reply.putLink(v, value, flags);
        }
        String name = relay.connector(connector, client, "email");
        if (name != null)
            reply.putLink(new SyncSetting(MAIL, 0, ACCOUNT_NAME), name, (short)0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!TagConstant.isPlain(reply.writeTo(out)))
            throw new IOException("settings reply not written");
        return out.toByteArray();
    }

    /** True when relay.properties lists the mail login under subscription.expired. */
    static boolean expired(RelayServer relay, String login) throws IOException
    {
        String expired = "," + settings(relay).getProperty("subscription.expired", "") + ",";
        return login != null && login.length() > 0 && expired.indexOf("," + login + ",") >= 0;
    }

    /**
     * The relay's settings: relay.properties beside the providers file, or the file the system
     * property relay.settings names; empty when there is none.
     */
    static Properties settings(RelayServer relay) throws IOException
    {
        Properties p = new Properties();
        File f = new File(System.getProperty("relay.settings", new File(relay.folder, "relay.properties").getPath()));
        if (f.exists())
        {
            InputStream in = new FileInputStream(f);
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
        }
        return p;
    }
}
