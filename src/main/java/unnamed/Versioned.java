/*
 * Declares an abstract base whose subclasses report a short type code.
 */
package unnamed;

public abstract class Versioned
{
    public abstract short getType();
} //Versioned
