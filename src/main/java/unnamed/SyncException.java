package unnamed;

/**
 * Exception thrown within the sync classes.
 */
public final class SyncException extends SyncBaseException
{
	/**
	 * Default constructor for a SyncException.
	 */
	public SyncException()
	{
		super();
	}
	
	/**
	 * Constructor for a SyncException.
	 * @param reason the reason for this exception
	 */
	public SyncException( String reason )
	{
		// Passes the reason straight to SyncBaseException.
		super( reason );
	}
}
