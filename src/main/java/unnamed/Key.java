package unnamed;

/**
 * Marker for the parameters a cipher or a MAC is initialised with (PayloadBytes holds a key).
 */
public interface Key {
}
