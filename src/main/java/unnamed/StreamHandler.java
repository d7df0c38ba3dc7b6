/*
 * Callbacks for fetch, store and update stream responses, each given a name, a header, two shorts
 * and the body stream.
 */
package unnamed;

import java.io.InputStream;

/**
 * notification interface used for stream responses.
 *
 */
public interface StreamHandler {

	TagConstant handleFetch(Object name, TransportHeader header,
			short number, short flag, InputStream value);
	
	TagConstant handleStore(Object name, TransportHeader header,
			short number, short flag, InputStream value);
	
	TagConstant handleUpdate(Object name, TransportHeader header,
			short number, short flag, InputStream value);
}
