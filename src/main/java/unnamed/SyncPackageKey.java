/*
 * Holds a Sha1Random and an int index, both set once by the constructor.
 */
package unnamed;

public final class SyncPackageKey
{
	private Sha1Random random;
	private int keyIndex;

	public SyncPackageKey( Sha1Random pRandom, int nIndex )
	{
		random = pRandom;
		keyIndex = nIndex;
	}
	
}
