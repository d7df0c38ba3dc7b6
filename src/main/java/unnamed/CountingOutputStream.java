/*
 * Counts bytes passed to write(int) in the public count field and discards them.
 */
package unnamed;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
	public int count = 0;

	public CountingOutputStream () {
		count = 0;
	}

	public final void write(final int c) {
		count++;
	}


}
