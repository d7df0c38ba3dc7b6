/*
 * Splits a string on a delimiter string one token at a time and keeps empty tokens; end always
 * holds the next delimiter index or the string's length.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class StringSplitter
{
    private int position;
    private String source;
    private String delimiter;
    private int end;
    
    public StringSplitter(final String source, final String delimiter) {
        this.source = source;
        this.delimiter = delimiter;
        this.position = 0;
        this.end = this.source.indexOf(this.delimiter, this.position);
        if (this.end == -1) {
            this.end = this.source.length();
        }
    }
    
    public final boolean hasMoreTokens() {
        // position passes end only after the last token, so "a," split on "," yields "a" then "",
        // and an empty source yields one empty token.
        return this.end != -1 && this.position <= this.end;
    }
    
    public final String nextToken() throws NoSuchElementException {
        if (!this.hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        final String substring = this.source.substring(this.position, this.end);
        // Steps over the whole delimiter (at least one character).
        this.position = this.end + Math.max(1, this.delimiter.length());
        this.end = this.source.indexOf(this.delimiter, this.position);
        if (this.end == -1) {
            this.end = this.source.length();
        }
        return substring;
    }
}
