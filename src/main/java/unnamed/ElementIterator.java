/*
 * Iteration contract in which hasMore tells whether next has another element.
 */
package unnamed;

public interface ElementIterator {
	public boolean hasMore();
	public Object next();
}
