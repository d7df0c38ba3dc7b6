/*
 * Runs both sides of a chunked object transfer with a client peer. The send methods build a
 * request map and record it in pendingRequests under its command id. They pass that same map to
 * the transport as the response key, so that process, onResultWithCode and onError can find the
 * request again, remove it and notify the download or upload listeners. processRequest serves
 * requests coming from the client by asking the providers (download) or receivers (upload) in the
 * order they were added, and sends back a response whose id reflects the outcome.
 */
package unnamed;

/**
 * Transfers object data in chunks between this service and a client peer.
 * Map keys: 1 service id, 2 object id, 3 extra info, 4 error, 5 total size,
 * 6 offset, 7 size, 8 last chunk flag, 9 data.
 * Request command ids are 1, 4, 7, 10, 13 and 16; their responses use id + 1 on success
 * and id + 2 on error. All messages use command group 254.
 */
public class ChunkTransferSession implements ResponseCallback, ResponseHandler {

	/**
	 * Set from LogCanvas.findBestCommand() once per instance and used for every warning and debug
	 * line in the session.
	 */
	public final LogCanvas logger;

	/**
	 * Written under key 1 into every outgoing request and every response that processRequest
	 * sends.
	 */
	private short serviceId = 0;
	private PacketProtocol transport = null;
	/**
	 * Passed unchanged to every sendRequest call made by this session.
	 */
	private byte channel = 0;

	private ObjectList downloadListeners = null; // classes implementing the TransportCallback interface
	private ObjectList uploadListeners = null; // classes implementing the AttachmentTransfer interface

	/**
	 * Asked in the order they were added, and the first one whose status differs from
	 * plainCategory1Sub1 decides the outcome of a client request.
	 */
	private ObjectList receivers = null; // classes implementing the ActionHandler interface, for uploads
	private ObjectList providers = null; // classes implementing the DataProvider interface, for downloads

	/**
	 * Keyed by the very map object that goes to the transport as the response key. The two send
	 * methods here store 4 and 13 as the command id. An entry leaves the map when its response or
	 * failure notice is handled, or when the send itself is flagged.
	 */
	private SimpleMap pendingRequests = null;

	public ChunkTransferSession(
			final short serviceId,
			final PacketProtocol transport,
			final byte channel
			) {
		this.logger = LogCanvas.findBestCommand();
		this.downloadListeners = null;
		this.uploadListeners = null;
		this.receivers = null;
		this.providers = null;

		this.pendingRequests =  null; // maps pending requests to their command ids

		this.serviceId = serviceId;
		this.transport = transport;
		this.channel = channel;
		// Each session gets its own lists and map, so listeners, providers and pending requests
		// are never shared between instances.
		this.downloadListeners = new ObjectList();
		this.uploadListeners = new ObjectList();
		this.receivers = new ObjectList();
		this.providers = new ObjectList();
		this.pendingRequests = new SimpleMap();
	}

	/**
	 * Send a download chunk request to the client.
	 * The request map is kept until the matching response arrives.
	 */
	public final TagConstant sendDownloadChunkRequest(final Object objectId, final CompositeId clientPeer, final int offset, final int size) {
		// Carries keys 1, 2, 6 and 7. The same map later serves as the lookup key, so process can
		// read offset and size back from it.
		IntObjectMap request = new IntObjectMap();

		request.put(1, new Short(this.serviceId));
		request.put(2, objectId);
		request.put(6, new Integer(offset));
		request.put(7, new Integer(size));

		// Registered before sending so the entry already exists whenever the transport reports
		// back. A flagged send result removes it again so it cannot linger.
		pendingRequests.put(request, new Short((short) 4));

		// The map is both the payload and the response key, so no copy is needed here, unlike the
		// upload path.
		TagConstant result = this.transport.sendRequest(this.channel, clientPeer, (short) 254, (short) 4, request, this, request);
		if (TagConstant.isFlagged(result)) {
			this.logger.warn("Failed to send download chunk request, error " + result);
			pendingRequests.remove(request);
		}
		return result;
	}

	/**
	 * Send an upload chunk request carrying the given data to the client.
	 */
	public final TagConstant sendUploadChunkRequest(
			final Object objectId,
			final CompositeId clientPeer,
			final int offset,
			final byte[] data, final int totalSize, final boolean lastChunk
			) {
		IntObjectMap request = new IntObjectMap();

		request.put(1, new Short(this.serviceId));
		request.put(2, objectId);
		request.put(6, new Integer(offset));
		request.put(5, new Integer(totalSize));
		request.put(8, new Boolean(lastChunk));

		// The copy is the map that is actually sent and alone gets the chunk bytes (key 9). The
		// map kept in pendingRequests therefore holds no data bytes.
		IntObjectMap requestIOM = request.deepCopy();
		requestIOM.put(9, data);

		// Added after the copy, so the size travels only in the kept key; process reads it back
		// for onChunkUploaded. Example: a 4096-byte chunk at offset 8192 leaves 6=8192 and 7=4096
		// in the key, giving onChunkUploaded(8192, 4096). data must not be null, since its length
		// is read here.
		request.put(7, new Integer(data.length)); // only for the mapping

		pendingRequests.put(request, new Short((short) 13));

		// Sends the copy that holds the data but registers the data-free map as the response key,
		// so the two arguments differ on purpose.
		TagConstant status = this.transport.sendRequest(this.channel, clientPeer, (short) 254, (short) 13, requestIOM, this, request);
		if (TagConstant.isFlagged(status)) {
			this.logger.warn("Failed to send upload chunk request, error " + status);
			pendingRequests.remove(request);
		}
		return status;
	}


	//---------------------------------------------------------------------------------------------
	// Listeners
	//---------------------------------------------------------------------------------------------


	public final void addDownloadListener(final TransportCallback listener) {
		// Download listeners are told of outcomes for requests 1, 4 and 7 and their responses.
		this.downloadListeners.add(listener);
	}


	public final void removeDownloadListener(final TransportCallback listener) {
		this.downloadListeners.remove(listener);
	}


	/**
	 * Empties only the two listener lists; providers and receivers stay registered.
	 */
	public final void clearListeners() {
		uploadListeners.clear();
		downloadListeners.clear();
	}


	public final void addUploadListener(final AttachmentTransfer listener) {
		this.uploadListeners.add(listener);
	}


	public final void removeUploadListener(final AttachmentTransfer listener) {
		this.uploadListeners.remove(listener);
	}


	/**
	 * Providers are asked in the order they are added here, for commands 1, 4 and 7.
	 */
	public final void addProvider(final DataProvider provider) {
		this.providers.add(provider);
	}


	/**
	 * Receivers are asked in the order they are added here, for commands 10, 13 and 16.
	 */
	public final void addReceiver(final ActionHandler receiver) {
		this.receivers.add(receiver);
	}


	//---------------------------------------------------------------------------------------------
	// Requests that come from the client
	//---------------------------------------------------------------------------------------------

	/**
	 * corr: corrid
	 * resid: "result id"
	 *
	 */
	public final TagConstant processRequest(
			final CompositeId serverRouter,
			final byte connectionId,
			Object corr,
			final short cmd,
			final IntObjectMap request) {

		// Stays 0 unless a case chooses a response id; each handled case sets its request id plus
		// 1 on success or plus 2 on failure.
		int resid = 0;
		IntObjectMap result = new IntObjectMap();

		// Every command reads the object id from key 2 and passes it on to providers or receivers.
		Object objectId = request.get(2);

		result.put(1, new Short(this.serviceId)); // to allow proper dispatching -- when needed

		switch (cmd) {

		// Download
		case 1:
			/***********************************************************************************
			 Send info about the total size of the object to download
			 ************************************************************************************/

			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing download info for object '" + objectId + "'");
			}

			// One-element arrays serve as out parameters that a provider fills in; -1 and null
			// remain if no provider writes them.
			final int[] totalSize = new int[] { -1 };
			final Object[] moreData = new Object[] { null };
			TagConstant status = TagConstant.plainCategory1Sub1;

			// Stops at the first provider whose status differs from plainCategory1Sub1. Example:
			// provider A returns plainCategory1Sub1 and provider B returns success with total size
			// 5000; the loop ends after B and response 2 carries 5=5000. With no providers the
			// status never changes and the "no provider" branch answers.
			for (int i = 0, n = this.providers.size(); i < n && status == TagConstant.plainCategory1Sub1; i++) {
				final DataProvider provider = (DataProvider) this.providers.get(i);
				status = provider.fetchInfo(objectId, totalSize, moreData);
			}

			// A flagged status wins over the "not handled" check, so a provider error is reported
			// with that provider's status inside the ClientException.
			if (TagConstant.isFlagged(status)) {
				this.logger.warn("Failed to get object info for object '" + objectId + "', error " + status);
				result.put(4, new ClientException(StatusCode.codeHundred, status));
				resid = 3;
			} else if (status == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No provider available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status, "Data receiver not available"));
				resid = 3;
			} else {
				result.put(5, new Integer(totalSize[0]));
				result.put(3, moreData[0]);
				resid = 2;
			}
			break;

			// Download
		case 4: {
			/***********************************************************************************
			 Send attachment data or else an error to the client
			 ************************************************************************************/
			final int offset = request.getInt(6, -1);
			// Missing offset or size reach the providers as -1.
			final int size = request.getInt(7, -1);

			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing download chunk for object '" + objectId + "', offset " + offset + ", size " + size);
			}

			// Out parameters for the chunk bytes, the total size and the last-chunk flag, filled
			// by whichever provider handles the request.
			final byte[][] chunk = new byte[][] { null };
			final int[] totalSize1 = new int[] { -1 };
			final boolean[] lastChunk = new boolean[] { false };
			TagConstant status1 = TagConstant.plainCategory1Sub1;

			for (int i = 0, n = this.providers.size(); i < n && status1 == TagConstant.plainCategory1Sub1; i++) {
				final DataProvider provider = (DataProvider) this.providers.get(i);
				status1 = provider.fetchData(objectId, offset, size, chunk, totalSize1, lastChunk);

				// Logs after every provider call, including ones that pass the request on, as long
				// as the chunk slot is non-null.
				if (chunk[0] != null) {
					if (LogCanvas.isDebugEnabled()) {
						this.logger.debug("Got " + (chunk[0].length) + " bytes of data from data provider");
					}
				}
			}

			if (TagConstant.isFlagged(status1)) {
				this.logger.warn("Failed to get object data for object '" + objectId + "', offset " + offset + ", size " + size + ", total size " + totalSize1[0] + ", error " + status1);
				result.put(4, new ClientException(StatusCode.codeHundred, status1));
				resid = 6;
			} else if (status1 == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No provider available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status1, "Data receiver not available"));
				resid = 6;
			} else {
				// Success sends the total size, the bytes and the last-chunk flag; the offset is
				// not echoed because the requester kept it in its own key.
				result.put(5, new Integer(totalSize1[0]));
				result.put(9, chunk[0]);
				result.put(8, new Boolean(lastChunk[0]));
				resid = 5;
			}
			break;
			} // end case
		case 7:
			/***********************************************************************************
			 Release the provider resources of a download
			 ************************************************************************************/
			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing download cancel for object '" + objectId + "'");
			}
			// Same first-handler loop as above, but only a status comes back; success response 8
			// carries nothing beyond the service id.
			TagConstant status2 = TagConstant.plainCategory1Sub1;

			for (int i = 0, n = this.providers.size(); i < n && status2 == TagConstant.plainCategory1Sub1; i++) {
				final DataProvider provider = (DataProvider) this.providers.get(i);
				status2 = provider.release(objectId);
			}

			if (TagConstant.isFlagged(status2)) {
				this.logger.warn("Failed to release provider resources for object '" + objectId + "', error " + status2);
				result.put(4, new ClientException(StatusCode.codeHundred, status2));
				resid = 9;
			} else if (status2 == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No provider available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status2, "Data provider not available"));
				resid = 9;
			} else {
				resid = 8;
			}
			break;

			// Upload
		case 10: {
			/***********************************************************************************
			 Receive info about the total size of the object to upload
			 ************************************************************************************/
			final int totalSize1 = request.getInt(5, -1);
			final Object info = null;

			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing upload info for object '" + objectId + "', total size " + totalSize1);
			}

			TagConstant status3 = TagConstant.plainCategory1Sub1;

			for (int i = 0, n = this.receivers.size(); i < n && status3 == TagConstant.plainCategory1Sub1; i++) {
				final ActionHandler receiver = (ActionHandler) this.receivers.get(i);
				// The first receiver that returns something other than plainCategory1Sub1 accepts
				// or fails the upload for everyone.
				status3 = receiver.onAccept(objectId, totalSize1);
			}

			if (TagConstant.isFlagged(status3)) {
				this.logger.warn("Failed to set object info for object '" + objectId + "', error " + status3);
				result.put(4, new ClientException(StatusCode.codeHundred, status3));
				resid = 12;
			} else if (status3 == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No receiver available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status3, "Data receiver not available"));
				resid = 12;
			} else {
				resid = 11;
			}
			break;
		} // end case
			// Upload
		case 13: {
			/***********************************************************************************
			 Receive attachment data from the client
			 ************************************************************************************/
			final int offset = request.getInt(6, -1);
			// The chunk length is used in the debug and warning text, so this command expects key
			// 9 to hold bytes.
			final byte[] chunk = request.getBytes(9);
			final int totalSize1 = request.getInt(5, -1);
			final boolean lastChunk = request.getBoolean(8, false);

			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing upload chunk for object '" + objectId + "', offset " + offset + ", size " + chunk.length + ", total size " + totalSize1 + ", last chunk " + lastChunk);
			}

			TagConstant status4 = TagConstant.plainCategory1Sub1;

			for (int i = 0, n = this.receivers.size(); i < n && status4 == TagConstant.plainCategory1Sub1; i++) {
				final ActionHandler receiver = (ActionHandler) this.receivers.get(i);
				// Each receiver gets the full chunk with its offset, total size and last-chunk
				// flag until one of them handles it.
				status4 = receiver.onReject(objectId, offset, chunk, totalSize1, lastChunk);
			}

			if (TagConstant.isFlagged(status4)) {
				this.logger.warn("Failed to set object data for object '" + objectId + "', offset " + offset + ", size " + chunk.length + ", total size " + totalSize1 + ", error " + status4);
				result.put(4, new ClientException(StatusCode.codeHundred, status4));
				resid = 15;
			} else if (status4 == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No receiver available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status4, "Data receiver not available"));
				resid = 15;
			} else {
				resid = 14;
			}
			break;
			} // end case
		case 16:
			/***********************************************************************************
			 Release the receiver resources of an upload
			 ************************************************************************************/
			if (LogCanvas.isDebugEnabled()) {
				this.logger.debug("Processing upload cancel for object '" + objectId + "'");
			}

			TagConstant status5 = TagConstant.plainCategory1Sub1;

			for (int i = 0, n = this.receivers.size(); i < n && status5 == TagConstant.plainCategory1Sub1; i++) {
				final ActionHandler receiver = (ActionHandler) this.receivers.get(i);
				// Success answers 17 and failure 18, the same pattern as the download cancel
				// above.
				status5 = receiver.onCancel(objectId);
			}

			if (TagConstant.isFlagged(status5)) {
				this.logger.warn("Failed to release receiver resources for object '" + objectId + "', error " + status5);
				result.put(4, new ClientException(StatusCode.codeHundred, status5));
				resid = 18;
			} else if (status5 == TagConstant.plainCategory1Sub1) {
				this.logger.warn("No receiver available for object '" + objectId + "'");
				result.put(4, new ClientException(StatusCode.codeHundred, status5, "Data receiver not available"));
				resid = 18;
			} else {
				resid = 17;
			}

			break;

		// Returns category1Sub2 straight to the caller without sending any response to the client.
		default:
			this.logger.warn("Received request with invalid command id " + cmd);
			return TagConstant.category1Sub2;

		} // end switch

		// Guards against sending a response with id 0.
		if (resid == 0) {
			return TagConstant.category1Sub2;
		}

		// Replies on the connection and router the request came in on, and passes corr back so the
		// client can match the response to its request.
		return this.transport.sendResponse(connectionId, serverRouter, (short) 254, (short) resid, result, corr);
	}

	//---------------------------------------------------------------------------------------------
	// Responses from the client
	//---------------------------------------------------------------------------------------------

	public final TagConstant process(final Object request, final short rid, final IntObjectMap result) {

		// Only the maps recorded by the send methods are valid keys; anything else is rejected
		// before pendingRequests is touched.
		if (!(request instanceof IntObjectMap)) { return TagConstant.category1Sub2; }
		IntObjectMap requestIOM = (IntObjectMap) request;

		// Removing rather than reading means a second response for the same request finds no entry
		// and is rejected.
		Short reqcmdO = (Short) this.pendingRequests.remove(requestIOM);
		if (reqcmdO == null) {
			this.logger.warn("Corresponding request not found for a received response");
			return TagConstant.category1Sub2;
		}
		short reqcmd = reqcmdO.shortValue();

		// Dispatch uses the response id alone; the stored command id only confirms that a matching
		// request exists.
		switch (rid) {

		case 2:
			// Download
			final int totalSize = result.getInt(5, -1);
			final Object moreDataFromInfoResponse = null;
			for (int i = 0; i < downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				// Listeners get no arguments here, so the total size is not passed on.
				listener.onConnect();
			}
			break;

		case 3:
			// Download
			final ClientException error0 = result.getIdentifier(4);

			for (int i = 0; i < this.downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				listener.onPacketSent(error0);
			}

			break;

		case 5:
			// Download
			final int totalSize2 = result.getInt(5, -1);
			final byte[] data0 = result.getBytes(9);
			final boolean lastChunk0 = result.getBoolean(8, false);
			// The offset comes from the kept request map, because response 5 does not echo it.
			// Example: a request for offset 1024 yields onDataReceived(1024, bytes, flag).
			final int offset0 = requestIOM.getInt(6, -1);
			for (int i = 0; i < downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				listener.onDataReceived(offset0, data0, lastChunk0);
			}

			break;

		case 6:
			// Download
			final ClientException error = result.getIdentifier(4);
			final int offset = requestIOM.getInt(6, -1);
			final int size = requestIOM.getInt(7, -1);

			for (int i = 0; i < this.downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				// Error responses carry the ClientException from key 4, which processRequest fills
				// on the serving side.
				listener.onPacketReceived(error);
			}

			break;

		case 8:
			// Download
			for (int i = 0; i < this.downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				listener.onDisconnect();
			}
			break;

		case 9:
			// Download
			final ClientException error2 = null;

			for (int i = 0; i < downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) downloadListeners.get(i);
				listener.onError();
			}

			break;

		case 11:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onInfoUploaded();
			}
			break;

		case 12:
			// Upload
			final ClientException error4 = null;
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onInfoUploadFailed();
			}
			break;

		case 14:
			// Upload
			final int offset2 = requestIOM.getInt(6, -1);
			final int size2 = requestIOM.getInt(7, -1);

			for (int i = 0; i < this.uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onChunkUploaded(offset2, size2);
			}
			break;

		case 15:
			// Upload
			final ClientException error6 = result.getIdentifier(4);
			final int offset4 = requestIOM.getInt(6, -1);
			final int size4 = requestIOM.getInt(7, -1);

			for (int i = 0; i < this.uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onUploadFailed(error6);
			}
			break;

		case 17:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onUploadCanceled();
			}
			break;

		case 18:
			// Upload
			final ClientException error7 = null;

			for (int i = 0; i < uploadListeners.size(); i++) {
				final AttachmentTransfer listener = (AttachmentTransfer) this.uploadListeners.get(i);
				listener.onUploadCancelFailed();
			}
			break;

		// An unknown response id still consumes the pending entry, which was already removed
		// above.
		default:
			this.logger.warn("Received response with invalid command id " + rid);
			return TagConstant.category1Sub2;

		} // end switch

		// zeroValue is returned for every recognised response id, whatever the listeners did.
		return TagConstant.zeroValue;
	}

	//---------------------------------------------------------------------------------------------
	// Uniform notifications
	//---------------------------------------------------------------------------------------------

	public final void onResult(final CompositeId clientPeer, final Object responseKey) {
	}

	/**
	 * Handles a request that got no normal response, with a byte error code, and maps it to the
	 * same listener calls as the matching error response. Request 1 maps to onPacketSent, 4 to
	 * onPacketReceived, 7 to onError, 10 to onInfoUploadFailed, 13 to onUploadFailed and 16 to
	 * onUploadCancelFailed.
	 */
	public final void onResultWithCode(final CompositeId clientPeer, Object responseKey, final byte errorCode) {

		if (!(responseKey instanceof IntObjectMap)) { return; }

		IntObjectMap responseKeyIOM = (IntObjectMap) responseKey;

		// Removing the entry here means a late regular response for the same request is rejected
		// by process.
		Short reqcmdO = (Short) this.pendingRequests.remove(responseKeyIOM);
		if (reqcmdO == null) { return; }

		short reqcmd = reqcmdO.shortValue();
		// The byte code is wrapped through TagConstant.fromCategory5 under codeHundredFour, so
		// listeners can tell this path apart from the client's own errors.
		ClientException error = new ClientException(StatusCode.codeHundredFour, TagConstant.fromCategory5(errorCode));

		// Dispatch is by the stored request command, since no response id exists; a command
		// outside these cases just drops the entry.
		switch (reqcmd) {
		case 1:
			// Download
			for (int i = 0; i < this.downloadListeners.size(); i++) {
				((TransportCallback) this.downloadListeners.get(i)).onPacketSent(error);
			}

			break;

		case 4:
			// Download
			final int offset = responseKeyIOM.getInt(6, -1);
			final int size = responseKeyIOM.getInt(7, -1);

			for (int i = 0; i < this.downloadListeners.size(); i++) {
				((TransportCallback) this.downloadListeners.get(i)).onPacketReceived(error);
			}

			break;

		case 7:
			// Download
			for (int i = 0; i < this.downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) this.downloadListeners.get(i);
				listener.onError();
			}
			break;

		case 10:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onInfoUploadFailed();
			}
			break;

		case 13:
			// Upload
			final int offset2 = responseKeyIOM.getInt(6, -1);
			final int size2 = responseKeyIOM.getInt(7, -1);

			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onUploadFailed(error);
			}
			break;

		case 16:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onUploadCancelFailed();
			}
			break;
		}
	}

	/**
	 * Same dispatch as onResultWithCode, but for failures that carry no code, using the fixed pair
	 * codeHundredFive and category5Sub6.
	 */
	public final void onError(final CompositeId clientPeer, final Object responseKey) {

		if (!(responseKey instanceof IntObjectMap)) { return; }

		IntObjectMap responseKeyIOM = (IntObjectMap) responseKey;

		// An unknown or already handled key returns silently, so repeated notices have no effect.
		Short reqcmdO = (Short) pendingRequests.remove(responseKeyIOM);
		if (reqcmdO == null) { return; }

		short reqcmd = reqcmdO.shortValue();
		ClientException error = new ClientException(StatusCode.codeHundredFive, TagConstant.category5Sub6);

		// Each case calls the same listener method as the matching case in onResultWithCode.
		switch (reqcmd) {
		case 1:
			// Download
			for (int i = 0; i < this.downloadListeners.size(); i++) {
				((TransportCallback) this.downloadListeners.get(i)).onPacketSent(error);
			}

			break;

		case 4:
			// Download
			final int offset = responseKeyIOM.getInt(6, -1);
			final int size = responseKeyIOM.getInt(7, -1);

			for (int i = 0; i < this.downloadListeners.size(); i++) {
				((TransportCallback) this.downloadListeners.get(i)).onPacketReceived(error);
			}

			break;

		case 7:
			// Download
			for (int i = 0; i < this.downloadListeners.size(); i++) {
				final TransportCallback listener = (TransportCallback) this.downloadListeners.get(i);
				listener.onError();
			}
			break;

		case 10:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onInfoUploadFailed();
			}
			break;

		case 13:
			// Upload
			final int offset2 = responseKeyIOM.getInt(6, -1);
			final int size2 = responseKeyIOM.getInt(7, -1);

			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onUploadFailed(error);
			}
			break;

		case 16:
			// Upload
			for (int i = 0; i < this.uploadListeners.size(); i++) {
				((AttachmentTransfer) this.uploadListeners.get(i)).onUploadCancelFailed();
			}
			break;
		}
	}
}
