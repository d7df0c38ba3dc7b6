/*
 * Builds provisioning requests as IntObjectMap payloads keyed by small integers, sends them
 * through the inherited connection, and routes the outcomes to abstract callbacks a subclass
 * implements. Each send method passes a content id, a command id and an AckListener carrying a
 * callback id from 10 to 15. onCallback maps those ids to the same abstract callbacks with null
 * data, while onUnknownResponse dispatches real responses by content and command id to private
 * handlers that take the error from key 1. onUnknownData handles pushed logout and relogin
 * messages and hands anything else to the superclass.
 */
package unnamed;

public abstract class ProvisioningContentHandler extends ProvisioningHandler
{
    public ProvisioningContentHandler(ConnectionSession connectionSession, ClientSettingsManager settingsManager, int id)
    {
        super(connectionSession, settingsManager, id);
    }

    public abstract void onDataWithParams(Object context, ClientException error, IntObjectMap params);

    public abstract void onDataWithAddress(Object context, ClientException error, CompositeId address);

    public abstract void onSendWithList(Object context, CompositeId address, ClientException error, ObjectList list, boolean flag);

    public abstract void onReloginRequired(CompositeId source, CompositeId destination, boolean flag);

    public abstract void onAck(Object context, ClientException error);

    public abstract void onAckWithParams(Object context, ClientException error, IntObjectMap params);

    public abstract void onDataWithString(Object context, ClientException error, String value);

    /**
     * params is nested whole under key 35 rather than merged, and left out when null, so the
     * request may be empty. Across this class each request's command id is one below the response
     * command whose handler calls the same abstract method as its callback id: 1 pairs with 2 and
     * callback 12, 3 with 4 and 10, 15 with 16 and 13, 17 with 18 and 14, 23 with 24 and 15, and
     * content 4's command 1 with 2 and 11.
     */
    public final TagConstant sendRequest(byte flags, Object context, IntObjectMap params)
    {
        IntObjectMap request = new IntObjectMap();
        if(params != null)
            request.put(35, params);
        return connection.sendRequest(flags, localAddress, (short)2, (short)1, request, new AckListener(this, (short)12), context);
    }

    /**
     * id is boxed as a Short under key 10 and value goes under key 11; a failure reported through
     * callback 10 reaches onDataWithAddress with a null address.
     */
    public final TagConstant sendRequestWithId(byte flags, Object context, short id, String value)
    {
        IntObjectMap request;
        (request = new IntObjectMap()).put(10, new Short(id));
        request.put(11, value);
        return connection.sendRequest(flags, localAddress, (short)2, (short)3, request, new AckListener(this, (short)10), context);
    }

    /**
     * name goes under key 12; callback 13 reports completion or failure through onAck.
     */
    public final TagConstant sendRequestWithName(byte flags, Object context, String name)
    {
        IntObjectMap request;
        (request = new IntObjectMap()).put(12, name);
        return connection.sendRequest(flags, localAddress, (short)2, (short)15, request, new AckListener(this, (short)13), context);
    }

    /**
     * Goes to the caller's destination under content 4 instead of localAddress. reference, name
     * and key are left out when null, and number when it is -1, while target, body, kind, mode and
     * flag are always written, target and body even when null.
     */
    public final TagConstant sendMessage(byte flags, Object context, CompositeId destination, String reference, short kind, String target, String body, String name, int number,
                                            String key, String extraFirst, String extraSecond, int mode, boolean flag)
    {
        IntObjectMap request = new IntObjectMap();
        if(reference != null)
            request.put(22, reference);
        request.put(20, target);
        request.put(15, body);
        request.put(10, new Short(kind));
        if(name != null)
            request.put(12, name);
        if(number != -1)
            request.put(34, new Integer(number));
        if(key != null)
            request.put(24, key);
        // Both extras are written when either is non-null, so one of them may be stored as a null
        // value; when both are null neither key is present.
        if(extraFirst != null || extraSecond != null)
        {
            request.put(ResourceCodes.deltaCode9, extraFirst);
            request.put(ResourceCodes.deltaCode8, extraSecond);
        }
        request.put(50, new Integer(mode));
        request.put(59, new Boolean(flag));
        return connection.sendRequest(flags, destination, (short)4, (short)1, request, new AckListener(this, (short)11), context);
    }

    /**
     * Copies a fixed set of fields from settings into a fresh request, so other entries of
     * settings are not sent; with a null settings map an empty request still goes out.
     */
    public final TagConstant sendUpdate(byte flags, Object context, IntObjectMap settings)
    {
        IntObjectMap request = new IntObjectMap();
        if(settings != null)
        {
            request.put(ResourceCodes.deltaCode3, settings.get(ResourceCodes.deltaCode3));
            // The getString copies turn a non-String value into null while the plain get copies
            // pass any type through, and every key is written even when its value is null.
            request.put(ResourceCodes.deltaCode5, settings.getString(ResourceCodes.deltaCode5));
            request.put(ResourceCodes.deltaCode14, settings.get(ResourceCodes.deltaCode14));
            // deltaCode16 is always sent as a Boolean, false when absent or not a Boolean.
            request.put(ResourceCodes.deltaCode16, new Boolean(settings.getBoolean(ResourceCodes.deltaCode16, false)));
            request.put(ResourceCodes.deltaCode6, settings.getString(ResourceCodes.deltaCode6));
            request.put(ResourceCodes.deltaCode15, settings.get(ResourceCodes.deltaCode15));
            request.put(ResourceCodes.deltaCode10, settings.get(ResourceCodes.deltaCode10));
            request.put(ResourceCodes.deltaCode11, settings.get(ResourceCodes.deltaCode11));
            request.put(ResourceCodes.deltaCode12, settings.get(ResourceCodes.deltaCode12));
            request.put(ResourceCodes.deltaCode4, settings.getString(ResourceCodes.deltaCode4));
            request.put(ResourceCodes.deltaCode13, settings.getString(ResourceCodes.deltaCode13));
            request.put(ResourceCodes.deltaCode7, settings.getString(ResourceCodes.deltaCode7));
            request.put(ResourceCodes.deltaCode9, settings.getString(ResourceCodes.deltaCode9));
            request.put(ResourceCodes.deltaCode8, settings.getString(ResourceCodes.deltaCode8));
        }
        return connection.sendRequest(flags, localAddress, (short)2, (short)17, request, new AckListener(this, (short)14), context);
    }

    /**
     * key goes under key 24; callback 15 reaches onDataWithString with a null string.
     */
    public final TagConstant sendDelete(byte flags, Object context, String key)
    {
        IntObjectMap request;
        (request = new IntObjectMap()).put(24, key);
        return connection.sendRequest(flags, localAddress, (short)2, (short)23, request, new AckListener(this, (short)15), context);
    }

    /**
     * Sends an empty map through sendData with the caller's callback instead of an AckListener of
     * this class, so the outcome is reported to that callback.
     */
    public final TagConstant sendReply(byte flags, ResponseCallback callback, Object context, CompositeId destination)
    {
        IntObjectMap request = new IntObjectMap();
        return connection.sendData(flags, destination, (short)4, (short)3, request, callback, context);
    }

    /**
     * Only content 4 with command 3 (logout) or 4 (relogin) is consumed here; every other
     * combination logs a warning and is passed to the superclass, whose result is returned instead
     * of zeroValue.
     */
    public final TagConstant onUnknownData(Object context, TransportHeader header, short contentId, short commandId, IntObjectMap params)
    {
        log.debug((new StringBuffer()).append("Z7ClientProvisioningContentHandler received data [contentId: ").append(contentId).append(", commandId: ").append(commandId).
                append("] from ").append(header.source).toString());
        TagConstant result = TagConstant.zeroValue;
        boolean handled = false;
        switch(contentId)
        {
            case 4: // '\004'
                switch(commandId)
                {
                    case 3: // '\003'
                        handleLogout(header);
                        handled = true;
                        break;

                    case 4: // '\004'
                        handleDiffieHellmanResponse(header, params);
                        handled = true;
                        break;

                    default:
                        log.warn((new StringBuffer()).append("Z7ClientProvisioningContentHandler does not handle data commandId ").append(commandId).append(" for contentId ").append(contentId).
                                toString());
                        break;
                }
                break;

            default:
                log.warn((new StringBuffer()).append("Z7ClientProvisioningContentHandler does not handle contentId ").append(contentId).toString());
                break;
        }
        if(!handled)
            return super.onUnknownData(context, header, contentId, commandId, params);
        else
            return result;
    }

    /**
     * No request types are handled at this level; all are passed to the superclass.
     */
    public final TagConstant onUnknownRequest(Object context, TransportHeader header, short contentId, short commandId, IntObjectMap params)
    {
        return super.onUnknownRequest(context, header, contentId, commandId, params);
    }

    /**
     * Unlike onUnknownData, unmatched responses are only logged and never passed to the
     * superclass; every path returns TagConstant.zeroValue.
     */
    public final TagConstant onUnknownResponse(Object context, TransportHeader header, short contentId, short commandId, IntObjectMap params)
    {
        TagConstant result = TagConstant.zeroValue;
        switch(contentId)
        {
            case 2: // '\002'
                switch(commandId)
                {
                    case 2: // '\002'
                        handleStatusResponse(context, params);
                        return result;

                    case 4: // '\004'
                        handleAddressResponse(context, params);
                        return result;

                    case 16: // '\020'
                        handleAckResponse(context, params);
                        return result;

                    case 18: // '\022'
                        handleNoticeResponse(context, params);
                        return result;

                    case 24: // '\030'
                        handleErrorResponse(context, params);
                        return result;

                    default:
                        log.warn((new StringBuffer()).append("Z7ClientProvisioningContentHandler does not handle response commandId ").append(commandId).
                                append(" for contentId ").append(contentId).toString());
                        return result;
                }

            // Content 4 command 2 answers the content 4 command 1 request built by sendMessage.
            case 4: // '\004'
                switch(commandId)
                {
                    case 2: // '\002'
                        handleKeyConfirmation(header, context, params);
                        return result;

                    default:
                        log.warn((new StringBuffer()).append("Z7ClientProvisioningContentHandler does not handle commandId ").append(commandId).append(" for contentId ").append(contentId).
                                toString());
                        return result;
                }
        }
        // Reached only for content ids other than 2 and 4, since every inner branch returns.
        log.warn((new StringBuffer()).append("Z7ClientProvisioningContentHandler does not handle contentId ").append(contentId).toString());
        return result;
    }

    private void handleAddressResponse(Object context, IntObjectMap params)
    {
        // On success the address comes from keys 16 and 17, each -1 when missing or not an
        // Integer, Short or Byte, with a zero third component; when key 1 carries an error the
        // address stays null.
        ClientException error = params.getIdentifier(1);
        CompositeId address = null;
        if(error == null)
        {
            int first = params.getInt(16, -1);
            int second = params.getInt(17, -1);
            address = new CompositeId(first, second, (byte)0);
        }
        onDataWithAddress(context, error, address);
    }

    private void handleStatusResponse(Object context, IntObjectMap params)
    {
        onDataWithParams(context, params.getIdentifier(1), params);
    }

    private void handleNoticeResponse(Object context, IntObjectMap params)
    {
        onAckWithParams(context, params.getIdentifier(1), params);
    }

    private void handleErrorResponse(Object context, IntObjectMap params)
    {
        // The string at key 24 comes back null when missing or not a String.
        onDataWithString(context, params.getIdentifier(1), params.getString(24));
    }

    private void handleAckResponse(Object context, IntObjectMap params)
    {
        onAck(context, params.getIdentifier(1));
    }

    private void handleKeyConfirmation(TransportHeader header, Object context, IntObjectMap params)
    {
        ClientException error = params.getIdentifier(1);
        // The cast accepts null but throws ClassCastException if key 53 holds anything other than
        // an ObjectList.
        ObjectList list = (ObjectList)params.get(53);
        // Key 30 is read through getShort, so a Short or Byte is accepted and anything else gives
        // 0, then narrowed to a byte: a Short of 300 becomes 44.
        byte relay = (byte)params.getShort(30, (short)0);
        // The reported address reuses the header source's type and serial with that relay byte,
        // and the flag from key 66 defaults to false.
        onSendWithList(context, new CompositeId(header.source.getType(), header.source.serial, relay), error, list, params.getBoolean(66, false));
    }

    private void handleLogout(TransportHeader header)
    {
        log.debug("LOGOUT");
        // Removes the account of the header's destination address from the client profile.
        session.deleteAccount(header.destination);
    }

    private void handleDiffieHellmanResponse(TransportHeader header, IntObjectMap params)
    {
        // The flag from key 51 defaults to false when missing or not a Boolean; the header's
        // source and destination are passed on unchanged.
        boolean flag = params.getBoolean(51, false);
        log.debug("RELOGIN_REQIRED_RECEIVED");
        onReloginRequired(header.source, header.destination, flag);
    }

    /**
     * Receives the callback ids the send methods gave their AckListeners and reports each to the
     * abstract method its matching response would reach, with the data argument null or false;
     * unknown ids go to the superclass. Placing the default label first does not change which case
     * matches.
     */
    public final void onCallback(Object context, CompositeId address, ClientException error, short callbackId)
    {
        switch(callbackId)
        {
            default:
                super.onCallback(context, address, error, callbackId);
                return;

            case 10: // '\n'
                onDataWithAddress(context, error, (CompositeId)null);
                return;

            case 11: // '\013'
                onSendWithList(context, address, error, null, false);
                return;

            case 12: // '\f'
                onDataWithParams(context, error, (IntObjectMap)null);
                return;

            case 13: // '\r'
                onAck(context, error);
                return;

            case 14: // '\016'
                onAckWithParams(context, error, null);
                return;

            case 15: // '\017'
                onDataWithString(context, error, (String)null);
                break;
        }
    }

    private static final LogCanvas log = LogCanvas.getInstance();

}
