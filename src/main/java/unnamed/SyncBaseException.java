package unnamed;

/** Base of the sync and cipher errors; callers catch it as Exception. */
public class SyncBaseException extends RuntimeException {

    public SyncBaseException() {
        super();
    }

    public SyncBaseException(String reason) {
        super(reason);
    }
}
