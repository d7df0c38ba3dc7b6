/*
 * Computes an HMAC over a PaddedDigest with a 64-byte block. init derives the inner and outer
 * padded keys and starts the inner hash, and update feeds in message bytes. finish closes the
 * inner hash, hashes the outer pad followed by the inner result, and resets for another message
 * under the same key.
 */
package unnamed;

public final class HmacCalculator
{
	public int digestSize;
	private byte[] innerPad;
	private byte[] outerPad;
	private PaddedDigest digest;

	public HmacCalculator(PaddedDigest digest)
	{
		innerPad = new byte[64];
		outerPad = new byte[64];
		this.digest = digest;
		digestSize = digest.getDigestLength();
	}

	public final void init(Key param)
	{
		digest.reset();

		byte[] k = ((PayloadBytes) param).bytes;

		// Keys longer than the block are hashed first, and the digest is zero-padded to 64 bytes.
		if (k.length > 64)
		{
			digest.write(k, 0, k.length);

			digest.writeDigest(innerPad, 0);

			for (int i = digestSize; i < innerPad.length; i++)
			{
				innerPad[i] = 0;
			}
		}
		else
		{
			System.arraycopy(k, 0, innerPad, 0, k.length);

			for (int i = k.length; i < innerPad.length; i++)
			{
				innerPad[i] = 0;
			}
		}
		outerPad = new byte[innerPad.length];
		System.arraycopy(innerPad, 0, outerPad, 0, innerPad.length);
		for (int i = 0; i < innerPad.length; i++)
		{
			innerPad[i] ^= 0x36;
		}
		for (int i = 0; i < outerPad.length; i++)
		{
			outerPad[i] ^= 0x5c;
		}

		digest.write(innerPad, 0, innerPad.length);
	}

	public final void update(byte[] in, int inOff, int len)
	{
		digest.write(in, inOff, len);
	}

	public final int finish(byte[] out, int outOff)
	{
		byte[] tmp = new byte[digestSize];
		digest.writeDigest(tmp, 0);
		digest.write(outerPad, 0, outerPad.length);
		digest.write(tmp, 0, tmp.length);
		int len = digest.writeDigest(out, outOff);
		// Restarts the inner hash, so init need not be called again for the same key.
		reset();
		return len;
	}

	public final void reset()
	{
		digest.reset();
		digest.write(innerPad, 0, innerPad.length);
	}
}
