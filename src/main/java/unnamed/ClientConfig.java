package unnamed;

public final class ClientConfig {

  public boolean enabled = false;
  public String serverUrl = "";
  public String userName = "";
  public String password = "";
  public String buildBrand = Localizer.getString("build-brand");
  public int sequence = 0;
  public byte protocolVersion = 96;
  public int flags = 0;
  public byte[] sessionKey = null;
  public byte[] publicKey = null;
  public byte mode = 0;
  public int retryCount = 0;
  public CompositeId settings = new CompositeId();
  public ClientInfo profile;
  public Profile storedData;
  public KeyValueList counters = new KeyValueList();
  public long timestamp;
  public boolean connected;  
  public boolean debug = false;
  public boolean dirty = false;
  public long lastUpdate;
  public String locale = "";
  /** The folder last chosen in the file browser or for saving attachments. */
  public String lastPath = "";


  public ClientConfig()
  {
  }

  /**
   * Both keys get their own array copies. buildBrand is read again from Localizer. other.storedData
   * must be non-null.
   */
  public ClientConfig(ClientConfig other)
  {
    enabled = other.enabled;
    serverUrl = other.serverUrl;
    userName = other.userName;
    sequence = other.sequence;
    flags = other.flags;
    protocolVersion = other.protocolVersion;
    retryCount = other.retryCount;
    settings = new CompositeId(other.settings);
    profile = new ClientInfo(other.profile);
    storedData = new Profile(other.storedData.toFlags());
    counters = new KeyValueList(other.counters);
    lastUpdate = other.lastUpdate;
    locale = other.locale;
    lastPath = other.lastPath;

    if (other.sessionKey != null)
    {
      sessionKey = new byte[other.sessionKey.length];
      System.arraycopy(other.sessionKey, 0, sessionKey, 0, other.sessionKey.length);
    }
    
    if (other.publicKey != null)
    {
      publicKey = new byte[other.publicKey.length];
      System.arraycopy(other.publicKey, 0, publicKey, 0, other.publicKey.length);
    }
    
    debug = other.debug;
    // The general settings edit a copy and save it whole, so these must survive the copy too.
    password = other.password;
    mode = other.mode;
    timestamp = other.timestamp;
    connected = other.connected;
    dirty = other.dirty;
  }

  /**
   * Entry 0 of the generated pair goes to publicKey and entry 1 to sessionKey.
   */
  public final void loadKeys() {
    Object[] keys = CryptoUtil.generateKeyPair();
    sessionKey = (byte[]) keys[1];
    publicKey = (byte[]) keys[0];
  }
  
  public final void addFlags(int f)
  {
    // Only sets bits; nothing here clears a flag.
    this.flags = this.flags | f;
  }

  public final boolean isFlagClear(int flag)
  {
    // True only when every bit of flag is clear, so flag 0 always returns true.
    return (this.flags & flag) == 0x00;
  }

}
