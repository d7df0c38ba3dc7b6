/*
 * Builds and reads the client profile as an IntObjectMap keyed by fixed small integers. create
 * starts from new ClientInfo(null) and stores each non-null argument under its own key, always
 * adding the port; the getters read those keys back through getInt and getObjectList.
 */
package unnamed;

/**
 * The client profile exchanged in provisioning: who the client is (type, build, platform, model,
 * hardware id, brand, locales), its capabilities and its trigger settings, keyed by short ids.
 */
public final class ClientInfo extends IntObjectMap {

    /**
     * The keys run from 100 to 116 and are the ids under which each field is stored, so changing
     * one changes where a value is written and read.
     */
    private static final int TYPE_NAME = 100;
    private static final int BUILD = 101;
    private static final int CAPABILITIES = 102;
    private static final int SERVER_URL = 103;
    private static final int PLATFORM = 104;
    private static final int MODEL = 105;
    private static final int MODEL2 = 106;
    private static final int MODEL3 = 107;
    /** The registered trigger port (also written by the callers under 108). */
    private static final int PORT = 108;
    private static final int HARDWARE_ID = 110;
    private static final int BRAND = 111;
    private static final int LOCALES = 112;
    private static final int EXTRA1 = 113;
    private static final int EXTRA2 = 114;
    private static final int EXTRA3 = 115;
    /** Client type; 4 is a predefined service. */
    private static final int CLIENT_TYPE = 116;

    public ClientInfo(IntObjectMap other) {
        super(other);
    }

    /**
     * Each argument from type to extra3 goes in only when it is not null, so a missing value
     * leaves its key absent rather than mapped to null; port is a primitive and is always stored,
     * boxed as an Integer. CLIENT_TYPE is not set here.
     */
    public static ClientInfo create(String type, String build, ObjectList capabilities, String serverUrl,
            String platform, String model, String model2, String model3, String hardwareId, String brand,
            String locales, Object extra1, Object extra2, Object extra3, int port) {
        ClientInfo info = new ClientInfo(null);
        info.putIfSet(TYPE_NAME, type);
        info.putIfSet(BUILD, build);
        info.putIfSet(CAPABILITIES, capabilities);
        info.putIfSet(SERVER_URL, serverUrl);
        info.putIfSet(PLATFORM, platform);
        info.putIfSet(MODEL, model);
        info.putIfSet(MODEL2, model2);
        info.putIfSet(MODEL3, model3);
        info.putIfSet(HARDWARE_ID, hardwareId);
        info.putIfSet(BRAND, brand);
        info.putIfSet(LOCALES, locales);
        info.putIfSet(EXTRA1, extra1);
        info.putIfSet(EXTRA2, extra2);
        info.putIfSet(EXTRA3, extra3);
        info.put(PORT, new Integer(port));
        return info;
    }

    private void putIfSet(int key, Object value) {
        if (value != null) {
            put(key, value);
        }
    }

    /**
     * Writes under any key, including ones with no constant here; the short key widens to int for
     * put.
     */
    public final void setProperty(short key, Object value) {
        put(key, value);
    }

    public final ObjectList getCapabilities() {
        return getObjectList(CAPABILITIES);
    }

    /**
     * 0 when the key is absent.
     */
    public final int getClientType() {
        return getInt(CLIENT_TYPE, 0);
    }
}
