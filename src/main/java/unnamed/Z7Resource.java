package unnamed;

import java.util.Date;

/**
 * Plain holder of a resource and its metadata. All fields are public and start null.
 */
public final class Z7Resource
{
    //
    // INSTANCE DATA
    //
    
    /** String uniquely identifying this resource. */
    public String resourceUid = null;

    /** The content type of this resource. */
    public String contentType = null;

    /** The provisioning ID of this resource. */
    public String provisioningId = null;

    /** The locale of this resource. */
    public String locale = null;

    /** The last modified date for this resource. */
    public Date lastModified = null;

    /** The resource. */
    public byte[] data = null;

    
    //
    // CONSTRUCTORS
    //
    
    /**
     * Create a Z7Resource object.
     */
    public Z7Resource()
    {
    }
    
    /**
     * Create a Z7Resource object and initialize its contents.
     */
    public Z7Resource(
        String resourceUid,
        String contentType,
        String provisioningId,
        String locale,
        Date lastModified,
        byte[] data
        )
    {
        this.resourceUid = resourceUid;
        this.contentType = contentType;
        this.provisioningId = provisioningId;
        this.locale = locale;
        this.lastModified = lastModified;
        // The Date and byte array are kept by reference, so later changes by the caller show up
        // here.
        this.data = data;
    }
    
    
    //
    // PUBLIC INSTANCE METHODS
    //
    
    /**
     * Do two resources have the same resourceUid?
     * @param other Another resource.
     * @return true if they represent the same resource.
     */
    public final boolean isSameResource( final Z7Resource other )
    {
        boolean same = false;

        // Identity is decided by resourceUid alone, and other fields may differ. Requires a
        // non-null resourceUid here and a non-null other.
        if ( resourceUid.equals( other.resourceUid ) )
        {
            same = true;
        }
        
        return same;
    }

     /**
     * String representation of this resource.
     * @return The string representation.
     */
    public final String toString()
    {
        // data must be set, because its length is printed. The bytes themselves are not.
        return "Z7Resource: "
            + "resourceUid=" + resourceUid
            + " contentType=" + contentType
            + " provisioningId=" + provisioningId
            + " locale=" + locale
            + " lastModified=" + lastModified
            + " data.length=" + data.length;
    }   
}
