/*
 * Holds one client's profile info, a settings list and a public/private key pair, and converts to
 * and from an IntObjectMap under keys 10000, 10001, 10002 and 10004. toFlags writes the same keys
 * the map constructor reads, with an empty map standing in for null profile info.
 */
package unnamed;

public final class Profile {

	public ClientInfo profileInfo;
	public ObjectList settings;
	private byte[] privateKey;
	public byte[] publicKey;

	public Profile(ClientInfo info, ObjectList acls, byte[] pbk, byte[] pvk) {
		profileInfo = info;
		settings = acls;
		publicKey = pbk;
		privateKey = pvk;
	}

	public Profile(IntObjectMap flags) {
		settings = flags.getObjectList(10000);
		publicKey = flags.getBytes(10001);
		privateKey = flags.getBytes(10002);
		profileInfo = new ClientInfo(flags.getMap(10004));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[profile=");
		sb.append(profileInfo);
		return sb.toString();
	}

	public IntObjectMap toFlags() {
		IntObjectMap info = profileInfo==null?new IntObjectMap():new IntObjectMap(profileInfo);
		IntObjectMap result = new IntObjectMap();
		result.put(10000, settings);
		result.put(10001, publicKey);
		result.put(10002, privateKey);
		result.put(10004, info);
		return result;
	}

}//class Profile
