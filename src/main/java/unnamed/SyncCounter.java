/*
 * Adds lock-guarded access to the pendingTransactions counter inherited from MailSyncHandler;
 * increment and decrement return the new value, and hasPending reports whether it is above zero.
 */
package unnamed;

public final class SyncCounter extends MailSyncHandler {
	/**
	 * Private monitor shared by the three methods, so their reads and updates of the counter never
	 * interleave.
	 */
	private Object lock = new Object();

	public SyncCounter(short settingsType, SettingsHost settingsHost, MailStore contentWriter, RequestBase contentReader, TransactionLog transactionLog, boolean requestDelete) {
		super(settingsType, settingsHost, contentWriter, contentReader, transactionLog, requestDelete);
	}

	public final int incrementPending() {
        synchronized(this.lock) {
            return ++this.pendingTransactions;
        }
	}

	public final int decrementPending() {
        synchronized(this.lock) {
            return --this.pendingTransactions;
        }
	}

	public final boolean hasPending() {
        synchronized(this.lock) {
            return this.pendingTransactions > 0;
        }
	}
}
