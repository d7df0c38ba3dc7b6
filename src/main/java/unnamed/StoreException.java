package unnamed;

import java.io.IOException;

/**
 * An Exception class thrown by store classes
 */
public final class StoreException extends IOException {

    /**
     * Default ctor
     */
    public StoreException() {
    }

    /**
     * Message based ctor
     *
     * @param message detailed message string
     */
    public StoreException(String message) {
        // Extends IOException, so store failures can be caught along with other I/O errors.
        super(message);
    }
}
