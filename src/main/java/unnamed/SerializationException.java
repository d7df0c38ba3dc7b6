package unnamed;

/** A value that ObjectSerializer cannot write or read. */
public final class SerializationException extends Exception {

    public SerializationException() {
        super();
    }

    public SerializationException(String reason) {
        super(reason);
    }
}
