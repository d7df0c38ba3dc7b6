package unnamed;

import java.io.ByteArrayInputStream;

public final class SvTrigger
{  
  private ClientSettingsManager owner = null;
  private int command = -1;
  private LogCanvas log = LogCanvas.getInstance();

  public SvTrigger(String text, ClientSettingsManager owner) throws Exception
  {
    byte[] cmd = null;
    String trigger = null;
	  
    try
    {
	  this.owner = owner;
      int svpos = -1;
      // "//SV" is searched first, so it wins when both markers occur. Text with neither marker is
      // kept whole and yields no trigger.
      if ((svpos = text.indexOf("//SV")) != -1 || (svpos = text.indexOf("SV")) != -1)
      {
        text = text.substring(svpos);
      }

      if (text.startsWith("//SV") && text.endsWith("//VS"))
      {
        trigger = text.substring(4, text.length() - 4);
      }
      
      // Text cut at "//SV" starts with "/", so at most one of the two forms sets trigger. Text
      // like "SVS" overlaps its markers and makes substring throw; the catch below absorbs that.
      if (text.startsWith("SV") && text.endsWith("VS"))
      {
        trigger = text.substring(2, text.length() - 2);
      }
      
      if (trigger != null)
      {
    	log.debug("Trigger = "+ text);
    	cmd = trigger.getBytes();
        cmd = Codec.transformBytes(cmd);
        parseCommand(cmd);
      }
    }
    catch (Throwable t)
    {
    	log.debug("Failed to process trigger : "+ text);    	
        t.printStackTrace();
    }
  }

  private void parseCommand(byte[] cmd)
  {	  
	// With no endpoint profile, the stream is opened with a zero-length key array.
	Profile ep = owner.getEndpointInfo((byte)0,null);
	byte[] key = new byte[0];
	if (ep != null)
    {
      key = ep.publicKey;
    }
    DecryptingInputStream din = (DecryptingInputStream) CryptoStreams.decryptStream(key, new ByteArrayInputStream(cmd));
    try
    {
      Object o = Marshaller.deserialize(din);
      if (o instanceof IntObjectMap)
      {
        IntObjectMap m = (IntObjectMap) o;
        // command changes only when the decoded object is an IntObjectMap.
        command = m.getInt(0, 0);
        System.out.println("TRIGGER CMD = "+command);	    	
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public final boolean isCommandZero()
  {
	if (command == 0)
	{
	  return true;	
	}
    return false;
  }

  public final boolean isCommandOne()
  {
	if (command == 1)
	{
	  return true;	
	}
    return false;	  
  }
}
