/*
 * Stores a mail address as an IntObjectMap with four entries, an Integer id, a String address, a
 * String display name and an Integer type, each under its own ResourceCodes key. The four-argument
 * constructor fills all four through setters that return TagConstant.zeroValue, and validate
 * checks that whichever entries are present have the expected types.
 */
package unnamed;

public final class MailAddress extends IntObjectMap
{
    public MailAddress()
    {
        // The requested capacity of 3 is below the superclass minimum, so the arrays actually
        // start with 10 slots.
        super(3);
    }

    public MailAddress(int id, String address, String displayName, int type)
    {
        this();
        setId(id);
        setAddress(address);
        setDisplayName(displayName);
        setType(type);
    }

    public MailAddress(IntObjectMap other)
    {
        // Copies the entries of other one by one; a null other gives an empty map.
        super(other);
    }

    private TagConstant setId(int id)
    {
        put(ResourceCodes.epsilonCode23, new Integer(id));
        return TagConstant.zeroValue;
    }

    public final TagConstant setAddress(String address)
    {
        put(ResourceCodes.epsilonCode20, address);
        return TagConstant.zeroValue;
    }

    public final String getAddress()
    {
        return getString(ResourceCodes.epsilonCode20);
    }

    private TagConstant setDisplayName(String displayName)
    {
        put(ResourceCodes.epsilonCode21, displayName);
        return TagConstant.zeroValue;
    }

    public final String getDisplayName()
    {
        return getString(ResourceCodes.epsilonCode21);
    }

    private TagConstant setType(int type)
    {
        put(ResourceCodes.epsilonCode22, new Integer(type));
        return TagConstant.zeroValue;
    }

    /**
     * Missing entries pass. The checks run over id, address, display name and type in that order
     * and stop at the first entry of the wrong type, logging a warning for that one alone.
     */
    public final boolean validate()
    {
        if(get(ResourceCodes.epsilonCode23) != null && !(get(ResourceCodes.epsilonCode23) instanceof Integer))
        {
            log.warn("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
            return false;
        }
        if(get(ResourceCodes.epsilonCode20) != null && !(get(ResourceCodes.epsilonCode20) instanceof String))
        {
            log.warn("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
            return false;
        }
        if(get(ResourceCodes.epsilonCode21) != null && !(get(ResourceCodes.epsilonCode21) instanceof String))
        {
            log.warn("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
            return false;
        }
        if(get(ResourceCodes.epsilonCode22) != null && !(get(ResourceCodes.epsilonCode22) instanceof Integer))
        {
            log.warn("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
            return false;
        } else
        {
            return true;
        }
    }

    private static final LogCanvas log = LogCanvas.getInstance();

}
