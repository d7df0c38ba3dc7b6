/*
 * Declares a cancellable unit of work with a handler, a result holder and a status code.
 */
package unnamed;

public interface Task
{
    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);
    
    void perform() throws Exception;
    
    void handle(final Object object);
    
    void cancel();
    
    StateHolder getResult();
    
    int getStatus();
}
