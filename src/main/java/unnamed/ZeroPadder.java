/*
 * Formats a long with leading zeros so that values smaller than a set power of ten reach a fixed
 * number of digits.
 */
package unnamed;

/**
 *  Pads the number with leading zeros up to the configured width.
 */
public final
class ZeroPadder
{
    private long scale;
    private
    ZeroPadder ()
    {
        this.scale = 1;
    }
    
    public static ZeroPadder
    create ()
    {
        return new ZeroPadder ();
    }
    
    public final void
    setWidth (int width)
    {
        this.scale = 1;
        for (int i = 1; i < width; i++)
        {
            this.scale *= 10;
        }
    }
    
    public final String
    padNumber (long value)
    {
        StringBuffer sb = new StringBuffer ();
        // For width 4, scale is 1000, so 7 gets zeros at 1000, 100 and 10, giving 0007; values at
        // or above scale get no zeros.
        for (long scale = this.scale; scale > 1 && value < scale; scale /= 10)
        {
            sb.append ('0');
        }
        sb.append (value);
        return sb.toString ();
    }
    
}
