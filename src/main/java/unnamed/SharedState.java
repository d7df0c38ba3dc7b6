/*
 * Holds one static short, zero at class load, readable and writable from anywhere.
 */
package unnamed;

public final class SharedState {
	public static short value = 0;
}
