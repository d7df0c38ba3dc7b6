package unnamed;

/**
 * An event listener that reports negative responses and send timeouts
 * of a message transmission to its owner.
 * @see ResponseCallback
 */
public final class AckListener
    implements ResponseCallback
{
    /** The ID of a pending event. */
    private short id;

    /** The owner. */
    private ProvisioningHandler owner;


    /**
     * Create a an instance of this class.
     * @param owner The ProvisioningHandler that created this object.
     * @param id The ID of the pending event. 
     */
    public AckListener( ProvisioningHandler owner, short id )
    {
        this.owner = owner;
        this.id = id;
    }


    /**
     * Signal an error. Invoked when the message is
     * not acknowledge positively by the SCP.
     * @param messageId The ID of the message.
     * @param data Data associated with this response.
     * @param code the origial response code sent by the SCP
     */
    public final void onResultWithCode(
        CompositeId messageId, Object data, byte code )
    {
        // A negative acknowledgement reaches the owner as codeHundredFour, with the raw SCP code
        // in the message and the pending event id.
        owner.onCallback( data, messageId,
            new ClientException( StatusCode.codeHundredFour,
                "nack reason code: " + code ), id );
    }


    /**
     * Signal an error. Invoked when the send times out.
     * @param messageId The ID of the message.
     * @param data Data associated with this response.
     */
    public final void onError( CompositeId messageId, Object data )
    {
        // A send timeout is reported the same way but as codeHundredFive, so the owner can tell
        // the two failures apart.
        owner.onCallback( data, messageId,
            new ClientException( StatusCode.codeHundredFive,
                "send timed out" ), id );
    }


    /**
     * Gets called back when the message is
     * acknowledge positively by the SCP.
     * Nothing to do in this case.
     * @param messageId The ID of the message.
     * @param data Data associated with this response.
     */
    public final void onResult( CompositeId messageId, Object data )
    {
    }
}
