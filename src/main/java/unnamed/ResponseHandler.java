/*
 * Callback that takes a tag, a short code and a session map, and returns a status.
 */
package unnamed;

public interface ResponseHandler {
	TagConstant process(Object tag, short code, IntObjectMap session);
}
