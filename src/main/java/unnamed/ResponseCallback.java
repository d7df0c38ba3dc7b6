package unnamed;

/**
 * Interface which platform components can implement to receive notice about the outcome of messages
 * sent across the network.
 * 
 * 
 */
public interface ResponseCallback
{
   /**
    * Called when the operation was successfully completed.
    * 
    * @param provider The address of the providing component for the request.
    * @param cookie The cookie passed in when this message was created.
    */
   void onResult(CompositeId provider, Object cookie);

   /**
    * Called when the operation completed with a result code.
    * 
    * @param provider The address of the providing component for the request.
    * @param cookie The cookie passed in when this message was created.
    * @param resultCode The result code.
    */
   void onResultWithCode(CompositeId provider, Object cookie, byte resultCode);

   /**
    * Called if there was an error performing the operation.
    * 
    * @param provider The address of the providing component for the request.
    * @param cookie The cookie passed in when this message was created.
    */
   void onError(CompositeId provider, Object cookie);
}
