// Stand-in for JSR-75 javax.microedition.pim.FieldFullException: a value added to a single-valued field
// that already holds one.
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {
    public FieldFullException(String message) {
        super(message);
    }
}
