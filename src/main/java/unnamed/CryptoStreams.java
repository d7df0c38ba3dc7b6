/*
 * Wraps a stream in an encrypting or decrypting stream built from the given key; any exception
 * while building it is logged, and the caller gets null instead of a stream.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class CryptoStreams {

	private static final LogCanvas log = LogCanvas.getInstance();

	public static OutputStream encryptStream(byte[] key, OutputStream out) {
		try {
			return new EncryptingOutputStream(key, out);
		} catch(Exception e) {
			log.infoWithCause("error creating encryption stream", e);
		}
		return null;
	}//encryptStream

	public static InputStream decryptStream(byte[] key, InputStream in) {
		try {
			return new DecryptingInputStream(key, in);
		} catch(Exception e) {
			log.infoWithCause("error creating decryption stream", e);
		}
		return null;
	}//decryptStream

}//class CryptoStreams
