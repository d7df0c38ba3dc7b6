/*
 * A single unit of work whose execute step may fail with an IOException.
 */
package unnamed;

import java.io.IOException;

public interface IoTask {

	   public abstract void execute() throws IOException;

}
