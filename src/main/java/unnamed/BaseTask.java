/*
 * Abstract task base whose type code is fixed at 1 for every subclass.
 */
package unnamed;

public abstract class BaseTask extends Versioned {
	public final short getType() {
		return 1;
	}

	public abstract boolean isReady();
}
