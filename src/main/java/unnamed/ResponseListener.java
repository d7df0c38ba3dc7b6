/*
 * Declares request sending, with or without a byte payload and length, plus paired methods to add
 * and remove TransportCallback observers and AttachmentTransfer handlers.
 */
package unnamed;

public interface ResponseListener
{
    public abstract TagConstant sendRequest(Object context, int id, int type);

    public abstract TagConstant sendRequestWithData(Object context, int id, byte data[], int length, boolean flag);

    public abstract void addObserver(TransportCallback callback);

    public abstract void removeObserver(TransportCallback callback);

    public abstract void addHandler(AttachmentTransfer transfer);

    public abstract void removeHandler(AttachmentTransfer transfer);
}
