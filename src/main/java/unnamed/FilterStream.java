package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over another one (CLDC has no java.io.FilterInputStream). Subclasses read the
 * wrapped stream through the field in.
 */
public class FilterStream extends InputStream {

    protected InputStream in;

    public FilterStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
