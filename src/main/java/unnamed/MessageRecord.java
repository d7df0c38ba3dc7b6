/*
 * Stores a message's text, parent map, state and flags in the inherited int-keyed map under
 * ResourceCodes keys, boxing int values as Integer. Each setter overwrites that key and returns
 * TagConstant.zeroValue.
 */
package unnamed;

/**
 * Represent an internal ue message
 */
public final class MessageRecord extends IntObjectMap {

    public final String toString()
	{
		return super.toString();
	}
        
    public final TagConstant setText(String t)
	{
		put(ResourceCodes.etaCode101, (Object) t);
		return TagConstant.zeroValue;
	}
        
    public final TagConstant setParent(IntObjectMap p)
	{
		put(ResourceCodes.etaCode102, p);
		return TagConstant.zeroValue;
	}

    public final TagConstant setState(int s)
	{
		put(ResourceCodes.etaCode103,new Integer(s));
		return TagConstant.zeroValue;
	}
        
    public final TagConstant setFlags(int f)
	{
		put(ResourceCodes.etaCode104, new Integer(f));
		return TagConstant.zeroValue;
	}
}
