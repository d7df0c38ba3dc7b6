package unnamed;

public final class PayloadCipher {

	private static byte[] counter; // larger than long
	private static byte[] zeroBlock;

	private SyncPackageKey keyStream;

	//--------------------------------------------------------------------------------


	/**
	 * The constructor with source of randomness
	 */
	public PayloadCipher(final Sha1Random prg) throws Exception {
		this.keyStream = new SyncPackageKey(prg, 16);

		// announced iv
		counter = new byte[16];
		prg.fillBytes(counter);

		zeroBlock = new byte[16];
		for (int i = 0; i < zeroBlock.length; i++) {
			zeroBlock[i] = (byte) 0;
		}
	}

	/**
	 * Advances the counter, carrying into the following bytes and skipping a zero first byte,
	 * and copies the counter into outbuf at offset.
	 */
	public static void fillNextCounter(final byte[] outbuf, final int offset) {
		do {
			for (int i = 0; i < counter.length && ++counter[i] == 0; i++) {
				// carry into the next byte
			}
		} while (counter[0] == 0);
		System.arraycopy(counter, 0, outbuf, offset, 16);
	}

	//--------------------------------------------------------------------------------

	/**
	 * Truncates a byte array to the first 16 bytes (128 bits)
	 */
	private static byte[] truncateTo16(final byte[] in) {

		if (in == null) { return (in); }
		if (in.length <= 16) { return in; }

		byte[] fake = new byte[16];
		System.arraycopy(in, 0, fake, 0, 16);
		return fake;
	}

	/**
	 * Calculates a 16 byte mac of the buffer with the key.
	 */
	private static byte[] computeMac(final byte[] key, final byte[] buffer) throws Exception {

		Md5Hash d = new Md5Hash();
		HmacCalculator digester = new HmacCalculator(d);
		digester.init(new PayloadBytes(key));
		digester.update(buffer, 0, buffer.length);
		byte[] result = new byte[16];
		digester.finish(result, 0);
		digester.reset();
		return result;

	}

	private byte[] deriveMac(final byte[] key, final byte[] payload) throws Exception {

		byte[] result;

		result = computeMac(key, payload);
		result = truncateTo16(result);

		return result;
	}

	/**
	 * Encrypts the payload with the key.
	 * The plaintext is a counter block, the 16 byte mac of the payload, the payload
	 * and 1 to 16 padding bytes that each hold the padding length.
	 */
	public final byte[] encrypt(final byte[] key, final byte[] payload) throws Exception {

		byte[] mac = deriveMac(key, payload);

		BlockCipherEngine engine = new BlockCipherEngine();
		BlockCipher aesbc = new CbcBlockCipher(engine);
		aesbc.init(true, new PayloadBytes(key));

		int add = 16 - (payload.length % 16); // cause if payload.len % 16 == 0, we need a full block
		byte[] in = new byte[16 + 16 + payload.length + add];
		byte[] out = new byte[in.length];

		int n = in.length;
		for (int i = n; i > 0; in[--i] = (byte) add) {
			// every byte starts as the padding length
		}
		fillNextCounter(in, 0);
		System.arraycopy(mac, 0, in, 16, 16);
		System.arraycopy(payload, 0, in, 16 + 16, payload.length);
		int blocks = in.length / aesbc.getBlockSize();
		for (int i = 0; i < blocks; i++) {
			byte[] outblock = new byte[aesbc.getBlockSize()];
			int blockoffset = i * aesbc.getBlockSize();
			aesbc.processBlock(in, blockoffset, outblock, 0);
			System.arraycopy(outblock, 0, out, blockoffset, outblock.length);
		}
		return out;
	}

	/**
	 * Decrypts data made by encrypt and returns the payload,
	 * or null when the padding or the mac does not match.
	 */
	public final byte[] decrypt(final byte[] key, final byte[] payload) throws Exception {

		BlockCipherEngine engine = new BlockCipherEngine();
		BlockCipher aesbc = new CbcBlockCipher(engine);
		aesbc.init(false, new PayloadBytes(key));

		byte[] ptn = new byte[payload.length];
		int blocks = payload.length / aesbc.getBlockSize();
		for (int i = 0; i < blocks; i++) {
			int blockoffset = i * aesbc.getBlockSize();
			byte[] outblock = new byte[aesbc.getBlockSize()];
			aesbc.processBlock(payload, blockoffset, outblock, 0);
			System.arraycopy(outblock, 0,
					ptn, blockoffset, outblock.length);
		}
		// at this point, ptn holds the cleartext, except for possible
		// padding at the end. if a correct key was used, then ptn[ptn.len]
		// will be correct padding bytes.
		if (ptn.length < 16 + 16) {
			System.err.println("not a match -- either garbage or tampered with");
			return null;
		}
		byte pad = (byte) ptn[ptn.length - 1];
		// the padding and the mac are checked together, so that a bad padding
		// and a bad mac cannot be told apart
		boolean padOk = pad >= 0 && pad <= 16 && ptn.length - 16 - 16 - pad >= 0;

		byte[] extracted = new byte[padOk ? ptn.length - 16 - 16 - pad : ptn.length - 16 - 16];
		System.arraycopy(ptn, 16 + 16, extracted, 0, extracted.length);
		int rotor = 0;
		byte[] mac = deriveMac(key, extracted);

		int diff = padOk ? 0 : 1;
		for (int i = 0, x = 16; i < mac.length; i++, x++) {
			diff |= mac[i] ^ ptn[x];
		}
		if (diff != 0) {
			System.err.println("not a match -- either garbage or tampered with");
			return null;
		}

		return extracted;
	}

	//----------------------------------------------------------------------------------------
}
