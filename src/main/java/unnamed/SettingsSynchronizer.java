package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Keeps settings in step with one peer over one transport session. Outgoing requests wait in
 * requestQueue and are sent one at a time. Incoming requests and responses go through
 * responseQueue in arrival order. Settings are grouped by service code, with code 0 served by the
 * root mediator.
 */
public class SettingsSynchronizer
implements StreamHandler, ResponseCallback {

    /**
     * Logger instance.
     */
    public final LogCanvas log = LogCanvas.getInstance();

    /**
     * Transport session ID.
     */
    private byte sessionId;

    /**
     * Peer to which this instance is connected.
     */
    public CompositeId peer;

    /**
     * Attached transport session.
     */
    private ConnectionSession transport;

    /**
     * Service manager.
     */
    public Account serviceManager;

    /**
     * Settings message currently being assembled.
     */
    private SessionState pendingSettings;

    /**
     * True if a settings request is currently being processed.
     */
    private boolean requestInFlight;

    /**
     * List of settings messages currently waiting for transmission to the peer.
     */
    private ObjectList requestQueue;

    /**
     * List of settings messages waiting for processing.
     */
    private ObjectList responseQueue;

    /**
     * Settings mediator interface for root settings.
     */
    public ServiceContent rootMediator;

    /**
     * Settings mediator interfaces for all services attached.
     */
    private SimpleMap mediatorCache;
    /**
     * Guards the check-and-create of entries in mediatorCache inside getMediator; no other field
     * is guarded by it.
     */
    private Object cacheLock = new Object();

    /**
     * Constructor.
     *
     * @param sessionId
     *            Transport session ID
     * @param peer
     *            Peer to which this instance is connected.
     */
    public SettingsSynchronizer(byte sessionId, CompositeId peer) {

        this.sessionId = sessionId;
        this.peer = peer;

        /* Create the request and response queue. */
        this.requestQueue = new ObjectList();
        this.responseQueue = new ObjectList();

        /* Create a mediator map. */
        this.mediatorCache = new SimpleMap();

        /* Add the mediator for root settings. */
        this.rootMediator = new ServiceContent() {

            /* Service ID for which this mediator is responsible. */
            {
                serviceId = 0;
            }

            /**
             * Retrieve the value of a setting. Submit the call to all mediators
             * defined for the root service, in reverse order of their
             * definition.
             *
             * @param context
             *            Context for which to obtain the setting value.
             * @param property
             *            Property for which to obtain the setting value.
             * @return Setting value, null if unknown.
             */
            public final Object getValue(int context, int property) {

                SettingsStorageHandler mediator = null;
                SyncSetting index;
                Object[] value = new Object[1];

                /* Construct the keys. */
                index = new SyncSetting(serviceId, context, property);

                /* Query the mediators. */
                TagConstant status = TagConstant.plainCategory1Sub1;
                // Mediators are asked from last added to first, stopping at the first one that
                // returns anything other than plainCategory1Sub1. So later mediators take
                // precedence. With no mediators, the result stays null.
                int mediatorCount = mediators.size();
                while (mediatorCount-- > 0
                        && status.equals(TagConstant.plainCategory1Sub1)) {
                    mediator = (SettingsStorageHandler) mediators
                            .get(mediatorCount);
                    status = mediator.getSetting(index, value);
                }

                return value[0];
            }

            /**
             * Set the value of a setting. Forward the call to all mediators
             * defined for the root service, in reverse order of their
             * definition.
             *
             * @param context
             *            Context for which to set the setting value.
             * @param property
             *            Property for which to set the setting value.
             * @param value
             *            Setting value to be set, null if unknown.
             */
            public final TagConstant setValue(int context, int property,
                    Object value) {

                SyncSetting index;
                SettingsStorageHandler mediator;

                /* Construct the keys. */
                index = new SyncSetting(serviceId, context, property);

                /* Forward the call to the mediators. */
                TagConstant status = TagConstant.plainCategory1Sub1;
                // Writes use the same chain as reads. plainCategory1Sub1 is returned when no
                // mediator handled the value, including when there are none.
                int mediatorCount = mediators.size();
                while (mediatorCount-- > 0
                        && status.equals(TagConstant.plainCategory1Sub1)) {
                    mediator = (SettingsStorageHandler) mediators
                            .get(mediatorCount);
                    status = mediator.putSetting(index, value, (short) 0);

                    /* Have the mediator persist its state. */
                    if (status == TagConstant.zeroValue) {
                        // Only the mediator that accepted the value with exactly zeroValue,
                        // compared by identity, is told to persist.
                        mediator.commitChanges();
                    }
                }

                return status;
            }

            /**
             * Add a settings mediator for this service.
             *
             * @param mediator
             *            Settings mediator to add.
             */
            public final void addMediator(SettingsStorageHandler mediator) {
                this.mediators.add(mediator);
            }
        };
    }

    /**
     * Attach a connection session.
     *
     * @param transport
     *            Transport session to attach.
     */
    public final TagConstant attach(ConnectionSession transport) {

        // The transport must be attached before anything is sent, as sendNextRequest and
        // dispatchSettings use it directly. The root mediator never passes through getMediator, so
        // this is where the hook sees it.
        this.transport = transport;
        this.onMediatorAdded(this.rootMediator);
        return TagConstant.zeroValue;
    }

    /**
     * Add the local service advertisement to the pending settings message.
     */
    public final TagConstant handleServiceState() {

        ObjectList list;

        /* Create a message if we have none. */
        if (this.pendingSettings == null) {
            // Messages are created lazily. handleServiceState, collectProperties, applyContext and
            // collectValues all add to the same pending message until flushPending sends it.
            this.pendingSettings = new SessionState();
        }

        /* Get all flag elements. */
        list = this.pendingSettings.flagItems;

        /* Get the flag states from the service manager. */
        return this.serviceManager.advertiseServices(list);
    }

    /**
     * Collect all setting links from settings mediators.
     */
    public final TagConstant collectProperties() {

        Object[] keys;
        SyncSetting index;
        SettingsStorageHandler mediator;
        TagConstant status;

        /* Create a message if we don't have one yet. */
        if (this.pendingSettings == null) {
            this.pendingSettings = new SessionState();
        }

        /* Collect keys from each mediator for this service. */
        int mediatorCount = this.rootMediator.mediators.size();
        while (mediatorCount-- > 0) {

            /* Fetch the mediator. */
            mediator = (SettingsStorageHandler) this.rootMediator.mediators
                    .get(mediatorCount);

            /*
             * Iterate over all index pairs for this mediator and fill in the
             * setting values.
             */
            keys = mediator.getKeys();
            for (int i = 0; i < keys.length; i++) {

                /* Get the index. */
                index = (SyncSetting) keys[i];

                /* Get the value. */
                Object[] value = new Object[1];
                status = mediator.getSetting(index, value);

                /* Put it into the settings message. */
                if (TagConstant.isPlain(status)) {
                    // Only values read with a plain status are added, with flags 0.
                    this.pendingSettings.putLink(index, value[0], (short) 0);
                }

                /* Get the lower and upper settings limits. */
                Object[] lowerLimit = new Object[1];
                Object[] upperLimit = new Object[1];
                status = mediator.acknowledge();

                /* Put it into the settings message. */
                if (TagConstant.isPlain(status)) {
                    this.pendingSettings.setEntry(index, lowerLimit[0],
                            upperLimit[0]);
                }
            }
        }

        return TagConstant.zeroValue;
    }

    /**
     * Apply the context rules of a particular service.
     */
    public final TagConstant applyContext(short serviceId, byte serviceConfigMode) {

        ServiceContent mediator;

        /* Create a message if we don't have one yet. */
        if (this.pendingSettings == null) {
            this.pendingSettings = new SessionState();
        }

        /* Record the service state. */
        this.pendingSettings.setState(serviceId, serviceConfigMode);

        /* If enabled, collect the values of all properties. */
        if (serviceConfigMode == 1) {

            /* Collect values for each mediator of this service. */
            mediator = this.getMediator(serviceId);
            int mediatorCount = mediator.mediators.size();
            while (mediatorCount-- > 0) {

                /* Fetch current mediator. */
                SettingsStorageHandler currentMediator = (SettingsStorageHandler) mediator.mediators
                        .get(mediatorCount);

                /*
                 * Iterate over all index pairs for this mediator and fill in
                 * the setting values.
                 */
                Object[] keys = currentMediator.getKeys();
                for (int i = 0; i < keys.length; i++) {
                    SyncSetting index = (SyncSetting) keys[i];

                    /* Get the value. */
                    Object[] value = new Object[1];
                    TagConstant status = currentMediator.getSetting(index,
                            value);

                    /* Put it into the settings message. */
                    if (TagConstant.isPlain(status)) {
                        this.pendingSettings.putLink(index, value[0], (short) 0);
                    }

                    /* Get the lower and upper settings limits. */
                    Object[] lowerLimit = new Object[1];
                    Object[] upperLimit = new Object[1];
                    status = currentMediator.acknowledge();

                    /* Put it into the settings message. */
                    if (TagConstant.isPlain(status)) {
                        this.pendingSettings.setEntry(index, lowerLimit[0],
                                upperLimit[0]);
                    }
                }
            }
        }

        return TagConstant.zeroValue;
    }

    /**
     * Collect the values of all properties of a service from its settings
     * mediators, without any limits.
     */
    public final TagConstant collectValues(short serviceId) {

        SyncSetting index;
        ServiceContent storage;
        SettingsStorageHandler mediator;
        /* Create a message if we don't have one yet. */
        if (this.pendingSettings == null) {
            this.pendingSettings = new SessionState();
        }

        /*
         * Collect values for all properties of the given service from each of
         * the service's mediators.
         */
        storage = this.getMediator(serviceId);
        int mediatorCount = storage.mediators.size();
        while (mediatorCount-- > 0) {

            /* Fetch the current mediator. */
            mediator = (SettingsStorageHandler) storage.mediators
                    .get(mediatorCount);

            /*
             * Iterate over all index pairs for this mediator and fill in the
             * setting values.
             */
            Object[] keys = mediator.getKeys();
            for (int i = 0; i < keys.length; i++) {

                /* Get the index. */
                index = (SyncSetting) keys[i];

                /* Get the value. */
                Object[] value = new Object[1];
                TagConstant status = mediator.getSetting(index, value);

                /* Put it into the settings message. */
                if (TagConstant.isPlain(status)) {
                    this.pendingSettings.putLink(index, value[0], (short) 0);
                }
            }
        }
        return TagConstant.zeroValue;
    }

    /**
     * Send all values and limits which have been enabled by the service manager
     * to the peer as a settings request message.
     */
    public final TagConstant flushPending() {

        /* Finalize and send the settings message. */
        if (this.pendingSettings == null) {

            /* Nothing to send, return immediately. */
            return TagConstant.plainCategory1Sub1;
        }

        /* Dispatch the message. */
        TagConstant result = this.dispatchSettings(this.pendingSettings);

        /* Clear the pendingSettings variable. */
        this.pendingSettings = null;

        return result;
    }

    /**
     * Get a settings mediator for a certain service, creating and caching one
     * if none exists yet.
     *
     * @param serviceCode
     *            Service code for which to get a settings mediator interface.
     */
    public final ServiceContent getMediator(short serviceCode) {

        ServiceContent mediator;
        Object index = null;

        /* If looking for root settings, return the root mediator. */
        if (serviceCode == 0) {
            return this.rootMediator;
        }

        // The lookup and the creation happen under one lock, so concurrent callers get the same
        // mediator for a code.
        synchronized (this.cacheLock) {

            /* Get the mediator. */
            mediator = (ServiceContent) this.mediatorCache.get(new Short(
                    serviceCode));

            /* Create a new mediator if none was found. */
            if (mediator == null) {
                mediator = new ServiceContent() {
                    /* Service ID for which this mediator is responsible. */
                    {
                        serviceId = serviceCode;
                    }

                    /**
                     * Retrieve the value of a setting. Submit the call to all
                     * mediators defined for this service, in reverse order
                     * of their definition.
                     *
                     * @param context
                     *            Context for which to obtain the setting value.
                     * @param property
                     *            Property for which to obtain the setting
                     *            value.
                     * @return Setting value, null if unknown.
                     */
                    public final Object getValue(int context, int property) {

                        SettingsStorageHandler mediator = null;
                        SyncSetting index;
                        Object[] value = new Object[1];

                        /* Construct the keys. */
                        index = new SyncSetting(this.serviceId, context,
                                property);

                        /* Query the mediators. */
                        TagConstant status = TagConstant.plainCategory1Sub1;
                        int mediatorCount = this.mediators.size();
                        while (mediatorCount-- > 0
                                && status
                                .equals(TagConstant.plainCategory1Sub1)) {
                            mediator = (SettingsStorageHandler) this.mediators
                                    .get(mediatorCount);
                            status = mediator.getSetting(index, value);
                        }

                        return value[0];
                    }

                    /**
                     * Set the value of a setting. Forward the call to all
                     * mediators defined for this service, in reverse order
                     * of their definition.
                     *
                     * @param context
                     *            Context for which to set the setting value.
                     * @param property
                     *            Property for which to set the setting value.
                     * @param value
                     *            Setting value to be set, null if unknown.
                     */
                    public final TagConstant setValue(int context,
                            int property, Object value) {

                        TagConstant status;
                        SyncSetting index;
                        SettingsStorageHandler mediator;

                        /* Construct the keys. */
                        index = new SyncSetting(this.serviceId, context,
                                property);

                        /* Forward the call to the mediators. */
                        status = TagConstant.plainCategory1Sub1;
                        int mediatorCount = this.mediators.size();
                        while (mediatorCount-- > 0
                                && status
                                .equals(TagConstant.plainCategory1Sub1)) {
                            mediator = (SettingsStorageHandler) this.mediators
                                    .get(mediatorCount);
                            status = mediator.putSetting(index, value,
                                    (short) 0);

                            /* Have the mediator persist its state. */
                            if (status == TagConstant.zeroValue) {
                                mediator.commitChanges();
                            }
                        }

                        return status;
                    }

                    /**
                     * Add a settings mediator for this service.
                     *
                     * @param mediator
                     *            Settings mediator to add.
                     */
                    public final void addMediator(
                            SettingsStorageHandler mediator) {
                        this.mediators.add(mediator);
                    }
                };

                /* Add the new mediator to the mediator cache. */
                this.onMediatorAdded(mediator);
                this.mediatorCache.put(new Short(serviceCode), mediator);
            }
        }

        return mediator;
    }

    /**
     * Method called when a fetch request has been received.
     *
     * @param extra
     *            Extra data item.
     */
    public final TagConstant handleFetch(Object extra, TransportHeader header,
            short length, short version, InputStream stream) {

        // Returns category1Sub3 without reading the stream.
        return TagConstant.category1Sub3;
    }

    /**
     * Method called when a store request has been received.
     *
     * @param extra
     *            Extra data item.
     * @param length
     *            Payload length.
     * @param version
     *            Minor protocol version.
     * @param stream
     *            Payload data.
     */
    public final TagConstant handleStore(Object extra, TransportHeader header,
            short length, short version, InputStream stream) {

        SessionState request;

        /* Create a new message and deserialize the payload. */
        request = new SessionState();
        // extra is the transport's item for this exchange. processSettingsRequest copies it into
        // the reply.
        request.extra = extra;
        TagConstant result = request.readFrom(stream);
        /* Proceed with parsing if the request was intact. */
        if (TagConstant.isPlain(result)) {

            if (LogCanvas.isDebugEnabled()) {
                this.log.debug("Settings request received, "
                        + "scheduling for later processing");
            }

            /* Attempt to add the packet to the response queue. */
            this.responseQueue.add(request);

            /* Resume processing of any queued responses. */
            result = this.resumeResponses();
        } else {
            /* Otherwise, return an error to the peer. */
            this.log
                    .error("Failed to deserialize settings request message, error "
                            + result);
        }

        return result;
    }

    /**
     * Method called when an update request has been received.
     *
     * @param extra
     *            Extra data.
     * @param length
     *            Payload length.
     * @param version
     *            Minor protocol version.
     * @param stream
     *            Payload data.
     */
    public final TagConstant handleUpdate(Object extra, TransportHeader header,
            short length, short version, InputStream stream) {

        // true marks this as a response, so drainResponseQueue hands it to
        // processSettingsResponse.
        SessionState settings = new SessionState(true);

        /* Create a new message and deserialize the payload. */
        settings.extra = extra;
        TagConstant result = settings.readFrom(stream);

        /* Proceed with parsing if the request was intact. */
        if (TagConstant.isPlain(result)) {

            if (LogCanvas.isDebugEnabled()) {
                this.log.debug("Settings response received, "
                        + "scheduling for later processing");
            }

            /* Attempt to add the packet to the response queue. */
            this.responseQueue.add(settings);

            /* Resume processing of any queued responses. */
            result = this.resumeResponses();
        } else {
            /* Otherwise, return an error to the peer. */
            this.log
                    .error("Failed to deserialize settings response message, error "
                            + result);
            // The reply to the in-flight request is lost, so the flag is cleared. The unanswered
            // head is still queued and is sent again.
            this.requestInFlight = false;
            this.resumeRequests();
        }

        return result;
    }

    /**
     * Method to be invoked on any response from the remote peer.
     *
     * @param source
     *            Responding entity (MAY be different from the destination).
     * @param extra
     *            Extra data item.
     */
    public final void onResult(CompositeId source, Object extra) {}

    /**
     * Method to be invoked on a response carrying a status code.
     *
     * @param source
     *            Responding entity (MAY be different to the destination).
     * @param status
     *            Reported status code.
     * @param extra
     *            Extra data item.
     */
    public final void onResultWithCode(CompositeId source, Object extra, byte status) {

        /* Resume sending of the next request message. */
        this.requestInFlight = false;
        // For statuses 24, 19, 67 and 68 the flag is cleared but nothing is resent. The queue then
        // waits until some other event calls resumeRequests.
        if (status != 24 && status != 19 && status != 67 && status != 68) {
            if (status == 22) {

                SessionState update;

                /* Get the first request message. */
                update = (SessionState) this.requestQueue.get(0);

                /* Split off a part of the request. */
                update = update.split();

                /* Put the new message into the queue. */
                this.requestQueue.insertAt(1, update);
            }
            this.resumeRequests();
        }
    }

    /**
     * Method to be invoked on a failed request.
     *
     * @param source
     *            Responding entity (MAY be different from the destination).
     * @param extra
     *            Extra data item.
     */
    public final void onError(CompositeId source, Object extra) {

        /* Resume sending requests. */
        this.requestInFlight = false;
        // The failed request is still at the head of the queue, so it is resent.
        this.resumeRequests();
    }

    /**
     * Attempt to resume processing of any incoming settings requests.
     */
    public final TagConstant resumeResponses() {
        return this.drainResponseQueue();
    }

    /**
     * Attempt to resume sending of any pending settings requests.
     */
    public final TagConstant resumeRequests() {
        return this.sendNextRequest();
    }

    /**
     * This method is called after a new mediator has been added to the mediator
     * map and should be overwritten by sub-classes to enable additional
     * functionality.
     *
     * @param mediator
     *            Mediator which has been added.
     */
    public void onMediatorAdded(ServiceContent mediator) {}

    /**
     * Process all responses in the response queue.
     */
    public final TagConstant drainResponseQueue() {

        // Returns the result of the last message processed only, or zeroValue when the queue was
        // empty.
        TagConstant result = TagConstant.zeroValue;

        /* Process pending entries in the response queue. */
        while (!this.responseQueue.isEmpty()) {

            SessionState settings;

            /* Remove the message from the queue. */
            settings = (SessionState) this.responseQueue.removeAt(0);

            /* Dispatch to a response processor. */
            if (settings.enabled) {

                /* Process the response to one of our requests. */
                result = this.processSettingsResponse(settings);
            } else {

                /* Process the incoming request message. */

                result = this.processSettingsRequest(settings);
            }
        }

        return result;
    }

    /**
     * Start sending the next pending packet. It is only sent if no request is
     * in flight and at least one message is in the queue.
     */
    public final TagConstant sendNextRequest() {

        TagConstant result;
        SessionState request;

        /* Pre-initialize the return code. */
        result = TagConstant.plainCategory1Sub1;

        /* Can we send the next message? */
        if (!this.requestInFlight && !this.requestQueue.isEmpty()) {
            /* Get the first request in the queue. */
            request = (SessionState) this.requestQueue.get(0);
            /* Log all pending state changes. */
            int count = request.getStateCount();
            for (int i = 0; i < count; i++) {

                ServiceState state = request.getState((short) i);

                /* Log the pending change for debugging purposes. */
                this.log.info("Requesting state change for service "
                        + PacketProtocol.describeService(state.stateCode)
                        + " state change, new state " + state.stateFlags);

            }
            count = request.getLinkCount();
            for (int i = 0; i < count; i++) {
                SettingValue value = request.getLinkItem((short) i);
                /* Log the new value for debugging purposes. */
                this.log.info("Requesting value change for property "
                        + ((SyncSetting) value).property + " in context "
                        + value.context + " (service " + value.content
                        + ") with flags " + value.subtype + ": '" + value.value
                        + "'");

            }

            /* Serialize the queued message. */
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            request.writeTo(stream);
            byte[] payload = stream.toByteArray();

            if (LogCanvas.isDebugEnabled()) {
                this.log
                        .debug("Sending settings request " + request);
            }

            /* Invoke a transport callback to send the message. */
            result = this.transport.sendRequest(this.sessionId,
                    this.peer, (short) 255,
                    (short) 0, payload, this, request);

            /* Keep track of the request being in flight. */
            this.requestInFlight = TagConstant.isPlain(result);
        }

        return result;
    }

    /**
     * Process a settings response message received from the peer.
     */
    private TagConstant processSettingsResponse(SessionState response) {

        SettingLimits limits;
        SettingValue value;
        TagConstant result;
        ObjectSet commitMediators = null;
        ObjectList list;

        if (LogCanvas.isDebugEnabled()) {
            this.log.debug("Processing settings response for request "
                    + response.extra);
        }

        // Collects every mediator that saw a limit or value, so each commits once after the whole
        // message is applied.
        commitMediators = new ObjectSet();

        /* Performed queued peer service updates. */
        list = response.flagItems;
        if (!list.isEmpty()) {
            if (LogCanvas.isDebugEnabled()) {
                this.log.debug("Service advetisement with " + list.size()
                        + " services received");
            }
            for (int i = 0; i < list.size(); i++) {
                ServiceState state = (ServiceState) list.get(i);
                if (LogCanvas.isDebugEnabled()) {
                    this.log.debug("    service " + state.stateCode
                            + " found on peer in state " + state.stateFlags);
                }
            }

            this.serviceManager.processAdvertisement(list);
        }

        /* Iterate over all pending state changes. */
        int count = response.getStateCount();
        for (int i = 0; i < count; i++) {

            ServiceState state = response.getState((short) i);

            /* Log the pending change for debugging purposes. */
            this.log.info("Processing response for service "
                    + PacketProtocol.describeService(state.stateCode)
                    + " state change, new state " + state.stateFlags);
            /* Query the service manager for the result. */
            result = this.serviceManager.getOkResult();
            if (TagConstant.isFlagged(result)) {
                this.log.warn("Request to set service "
                        + PacketProtocol.describeService(state.stateCode)
                        + " to state" + state.stateFlags + " failed, error "
                        + result);
            }

        }

        /* Iterate over all limits. */
        count = response.getEntryCount();
        for (int i = 0; i < count; i++) {

            limits = response.getEntry((short) i);
            /* Log the new limits for debugging purposes. */
            this.log
                    .info("Received limits for property "
                            + ((SyncSetting) limits).property + " in context "
                            + limits.context + " (service " + limits.content
                            + "): low limit '" + limits.minValue
                            + "', high limit '" + limits.maxValue + "'");

            /* Find the handlers for this service. */
            ServiceContent storage = this.getMediator(limits.content);
            // getMediator never returns null, so this check always passes.
            if (storage != null) {
                /* Store the limits in the settings storage. */
                result = TagConstant.plainCategory1Sub1;
                int mediatorCount = storage.mediators.size();
                while (mediatorCount-- > 0
                        && result == TagConstant.plainCategory1Sub1) {
                    SettingsStorageHandler sHandler = (SettingsStorageHandler) storage.mediators
                            .get(mediatorCount);
                    result = sHandler.logRemoteSettings(limits, limits.minValue,
                            limits.maxValue);

                    // A mediator is added even when it declined the limits, so commitChanges may
                    // reach one that changed nothing.
                    commitMediators.add(sHandler);
                }
            }
        }

        /* Iterate over all items found in the message. */
        count = response.getLinkCount();
        for (int i = 0; i < count; i++) {

            value = response.getLinkItem((short) i);

            /* Log the new value for debugging purposes. */
            this.log.info("Received value response for property "
                    + ((SyncSetting) value).property + " in context "
                    + value.context + " (service " + value.content
                    + ") with flags " + value.subtype + ": '" + value.value
                    + "'");

            /* Find the handlers for this service. */
            ServiceContent storage = this.getMediator(value.content);
            if (storage != null) {
                /* Set the value in the settings storage. */
                result = TagConstant.plainCategory1Sub1;

                int mediatorCount = storage.mediators.size();
                while (mediatorCount-- > 0
                        && result == TagConstant.plainCategory1Sub1) {
                    SettingsStorageHandler sHandler = (SettingsStorageHandler) storage.mediators
                            .get(mediatorCount);
                    result = sHandler.putSetting(value, value.value,
                            value.subtype);

                    commitMediators.add(sHandler);
                    if (TagConstant.isFlagged(result)) {

                        /*
                         * Don't log as an error if the item was simply
                         * ignored
                         */
                        if (result == TagConstant.category9Sub3) {
                            // 0x20 is 32, the flag processSettingsRequest puts on values it
                            // accepted. A category9Sub3 result for such a value is not logged as
                            // an error.
                            if ((value.subtype & 0x20) != 0) {
                                // continue re-tests the while condition, which ends the chain
                                // because result is no longer plainCategory1Sub1.
                                continue;
                            }
                        }

                        /* Log the error. */
                        this.log
                                .error("Failed to set response value '"
                                        + value.value + "' for property "
                                        + value.context + " in context "
                                        + ((SyncSetting) value).property
                                        + " (service " + value.content
                                        + "), error " + result);
                    }
                }
            }
        }

        /* Commit the changes from the processed message. */
        for (ElementIterator iter = commitMediators.iterator(); iter.hasMore();) {
            SettingsStorageHandler handler = (SettingsStorageHandler) iter
                    .next();

            handler.commitChanges();
        }

        /* Iterate over all pending state changes. */
        count = response.getStateCount();
        for (int i = 0; i < count; i++) {

            ServiceState state = response.getState((short) i);

            /* Log the pending change for debugging purposes. */
            this.log.info("Setting service " + state.stateCode + " to state "
                    + state.stateFlags);
            /* Change local services according to the response. */
            result = this.serviceManager.setServiceState(state.stateCode,
                    (short) state.stateFlags);

            if (TagConstant.isFlagged(result)) {
                /* Log the error. */
                this.log.warn("Failed to set service " + state.stateCode
                        + " to state" + state.stateFlags + ", error " + result);
            }
        }

        /* Remove the now responded-to packet from the queue. */
        SessionState request = (SessionState) response.extra;
        // The answered request is found by identity with response.extra, so the transport must
        // hand back, as extra, the same object passed last to sendRequest. If nothing matches,
        // nothing is removed, but requestInFlight is still cleared below.
        int queueSize = this.requestQueue.size();
        for (int i = 0; i < queueSize; i++) {

            if (this.requestQueue.get(i) == request) {

                /* This is the outgoing packet, remove it. */
                this.requestQueue.removeAt(i);
                break;
            }
        }

        /* Persist the queue. */
        result = SettingsSynchronizer.persistQueue();

        /* Resume sending requests. */
        this.requestInFlight = false;
        this.resumeRequests();
        return result;
    }

    /**
     * Process a settings request message received from peer. This may include
     * processing of peer service (de)activation, processing of settings
     * synchronization, commitment of any changes internal to this class and
     * mediators and transmission of a response message.
     */
    private TagConstant processSettingsRequest(SessionState request) {

        ElementIterator iter;
        SessionState response;
        SettingLimits limits;
        SettingValue requestValue;
        TagConstant result;
        ObjectSet commitMediators = null;
        ObjectList list;

        if (LogCanvas.isDebugEnabled()) {
            this.log.debug("Processing settings request " + request.extra);
        }

        commitMediators = new ObjectSet();

        /* Create a new response. */
        response = new SessionState(true);
        // The reply reuses the request's extra item so the transport can match them.
        response.extra = request.extra;

        /* Performed queued peer service updates. */
        list = request.flagItems;
        if (!list.isEmpty()) {
            if (LogCanvas.isDebugEnabled()) {
                this.log.debug("Service advertisement with " + list.size()
                        + " services received");
            }
            for (int i = 0; i < list.size(); i++) {
                ServiceState state = (ServiceState) list.get(i);
                if (LogCanvas.isDebugEnabled()) {
                    this.log.debug("    service " + state.stateCode
                            + " found on peer in state " + state.stateFlags);
                }
            }
            this.serviceManager.processAdvertisement(list);

            /* Get our own local services. */
            ObjectList fList = response.flagItems;
            // Local services are advertised in the reply only when the peer advertised its own.
            this.serviceManager.advertiseServices(fList);
        }

        /* Iterate over all pending state changes. */
        int count = request.getStateCount();
        for (int i = 0; i < count; i++) {

            ServiceState state = request.getState((short) i);

            /* Log the pending change for debugging purposes. */
            this.log.info("Processing request to set service "
                    + state.stateCode + " to state " + state.stateFlags);
            /* Query the service manager for the result. */
            result = this.serviceManager.getOkResult();
            if (TagConstant.isFlagged(result)) {
                this.log.warn("Request to set service " + state.stateCode
                        + " to state " + state.stateFlags + " failed, error"
                        + result);
            }
        }

        /* Iterate over all limits. */
        count = request.getEntryCount();
        for (int i = 0; i < count; i++) {

            limits = request.getEntry((short) i);

            /* Log the new limits for debugging purposes. */
            this.log
                    .info("processRequest: Received limits for property "
                            + ((SyncSetting) limits).property + " in context "
                            + limits.context + " (service " + limits.content
                            + "): low limit '" + limits.minValue
                            + "', high limit '" + limits.maxValue + "'");

            /* Find the handlers for this service. */
            ServiceContent storage = this.getMediator(limits.content);
            if (storage != null) {
                /* Store the limits in the settings storage. */
                result = TagConstant.plainCategory1Sub1;
                int mediatorCount = storage.mediators.size();
                while (mediatorCount-- > 0
                        && result == TagConstant.plainCategory1Sub1) {
                    SettingsStorageHandler sHandler = (SettingsStorageHandler) storage.mediators
                            .get(mediatorCount);
                    result = sHandler.logRemoteSettings(limits, limits.minValue,
                            limits.maxValue);

                    commitMediators.add(sHandler);
                }
            }
        }

        /* Iterate over all items found in the message. */
        count = request.getLinkCount();
        for (int i = 0; i < count; i++) {

            requestValue = request.getLinkItem((short) i);

            /* Log the new value for debugging purposes. */
            this.log.info("processRequest: Received value request for property "
                    + ((SyncSetting) requestValue).property + " in context "
                    + requestValue.context + " (service " + requestValue.content
                    + ") with flags " + requestValue.subtype + ": '"
                    + requestValue.value + "'");

            /* Find the handlers for this service. */
            ServiceContent storage = this.getMediator(requestValue.content);
            if (storage != null) {
                /* Attempt to set the value in the settings storage. */
                result = TagConstant.plainCategory1Sub1;
                /* Search for a queued outgoing value for the property. */
                Object storedValue = this.findStoredValue((SyncSetting) requestValue);
                if (storedValue == null) {
                    int mediatorCount = storage.mediators.size();
                    while (mediatorCount-- > 0
                            && result == TagConstant.plainCategory1Sub1) {
                        /*
                         * If there is no data, this is not a conflict, put the
                         * new value into the mediator.
                         */
                        SettingsStorageHandler sHandler = (SettingsStorageHandler) storage.mediators
                                .get(mediatorCount);

                        if (LogCanvas.isDebugEnabled()) {
                            this.log.debug("MEDIATOR setting value:"
                                    + sHandler);
                        }
                        result = sHandler.putSetting(requestValue, requestValue.value,
                                requestValue.subtype);

                        commitMediators.add(sHandler);
                        if (TagConstant.isPlain(result)) {
                            // Accepted values are echoed with flag 32, which
                            // processSettingsResponse treats as not worth an error log when later
                            // ignored.
                            response.putLink(requestValue, requestValue.value,
                                    (short) 32);

                            /* This is a new outgoing value. */
                            this.log
                                    .info("processRequest: Responding with flags 32 and value '"
                                            + requestValue.value + "'");

                        } else {
                            /* Get the current value from the mediator. */
                            Object[] mediatorValue = new Object[1];
                            sHandler.getSetting(requestValue, mediatorValue);
                            /* Put in the proper response flags. */
                            int responseFlags = (result
                                    .equals(TagConstant.category9Sub1) ? 2
                                    : result.equals(TagConstant.category9Sub2) ? 4
                                    : 1);

                            response.putLink(requestValue, mediatorValue[0],
                                    (short) responseFlags);

                            // The rejection has already been answered with the mediator's value,
                            // so result is reset to zeroValue.
                            result = TagConstant.zeroValue;

                            /* We need to notify the consumer of this. */
                            this.log
                                    .info("processRequest: Responding with flags "
                                            + responseFlags
                                            + " and value '"
                                            + mediatorValue[0] + "'");
                        }

                    }

                    // plainCategory1Sub1 here means no mediator took the value, including when the
                    // service has no mediators. The reply then carries flag 8.
                    if (result.equals(TagConstant.plainCategory1Sub1)
                            || TagConstant.isFlagged(result)) {

                        /*
                         * The value could not be set, respond with the current
                         * value or, for an ignored item, the requested one.
                         */
                        Object value = null;

                        if (result != TagConstant.category1Sub5) {
                            value = storage.getValue(requestValue.context,
                                    ((SyncSetting) requestValue).property);
                        } else {
                            value = requestValue.value;
                        }

                        response.putLink(requestValue, value,
                                (short) 8);

                        this.log.warn("processRequest: Failed to set value (error "
                                + result + "), responding with flags "
                                + 8 + " and value '"
                                + value + "'");

                    }
                } else {
                    /* A queued outgoing value conflicts with the request. */
                    Object value = storage.getValue(requestValue.context,
                            ((SyncSetting) requestValue).property);

                    response.putLink(requestValue, value, (short) 16);

                    this.log.info("processRequest: Conflict detected, responding with flags 16 and value '"
                            + value + "'");
                }
            }
        }

        /* Commit the changes from the processed message. */
        for (iter = commitMediators.iterator(); iter.hasMore();) {
            SettingsStorageHandler handler = (SettingsStorageHandler) iter
                    .next();
            handler.commitChanges();

        }
        /* Iterate over all pending state changes. */
        count = request.getStateCount();
        for (int i = 0; i < count; i++) {

            ServiceState state = request.getState((short) i);

            byte activated = state.stateFlags;
            /* Log the pending change for debugging purposes. */
            this.log.info("Setting service " + state.stateCode + " to state "
                    + state.stateFlags);
            /* Change local services according to the request. */
            result = this.serviceManager.setServiceState(state.stateCode,
                    (short) activated);

            if (TagConstant.isFlagged(result)) {

                /* Put in the current service state to be reported. */
                response.setState(state.stateCode, this.serviceManager
                        .getServiceState(state.stateCode));

                /* Log the error. */
                this.log.warn("Failed to set service " + state.stateCode
                        + " to state " + state.stateFlags + ", error" + result);
            } else {
                /* Put the state into the response, reporting 3 as 2. */
                response.setState(state.stateCode,
                        activated == 3 ? (byte) 2 : activated);

                /*
                 * If the service was activated, add all of its current
                 * settings which are not yet present to the response.
                 */
                if (activated == 1) {
                    ServiceContent storage = this.getMediator(state.stateCode);
                    int mediatorCount = storage.mediators.size();
                    while (mediatorCount-- > 0) {
                        SettingsStorageHandler sHandler = (SettingsStorageHandler) storage.mediators
                                .get(mediatorCount);

                        // Only this block takes the instance monitor; getMediator uses cacheLock
                        // instead.
                        synchronized (this) {
                            /* Iterate over all keys and get their values. */
                            Object[] keys = sHandler.getKeys();
                            for (int i2 = 0; i2 < keys.length; i2++) {
                                SyncSetting keyPair = (SyncSetting) keys[i2];

                                // Keys already answered above keep their reply flags. Such keys
                                // get neither a flag-0 value nor limits added here.
                                if (response.getLink(keyPair) == null) {

                                    /* Get the value. */
                                    Object[] value = new Object[1];
                                    result = sHandler.getSetting(keyPair,
                                            value);

                                    /* Put it into the direct message. */
                                    if (TagConstant.isPlain(result)) {
                                        response.putLink(keyPair, value[0],
                                                (short) 0);
                                    }

                                    /* Get the lower and upper settings limits. */
                                    Object[] lowerLimit = new Object[1];
                                    Object[] upperLimit = new Object[1];
                                    result = sHandler.acknowledge();

                                    /* Put it into the direct message. */
                                    if (TagConstant.isPlain(result)) {
                                        response.setEntry(keyPair, lowerLimit[0],
                                                upperLimit[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /* Send the response message. */
        result = this.dispatchSettings(response);

        return result;
    }

    /**
     * Search the outstanding message queue for a conflicting modification for a
     * property. This is done by searching every packet in the queue for a
     * property with the same synchronization index.
     *
     * @param syncSetting
     *            Synchronization index.
     */
    private Object findStoredValue(SyncSetting syncSetting) {

        SessionState request;
        SettingValue pair;

        /* Look for a conflicting value in each request packet. */
        pair = null;
        int numMessages = this.requestQueue.size();
        // Scans from newest to oldest, so the value from the most recent queued message holding
        // the key wins.
        while (numMessages-- > 0 && pair == null) {
            /* Look at the current request. */
            request = (SessionState) this.requestQueue.get(numMessages);
            pair = request.getLink(syncSetting);
        }
        return pair != null ? pair.value : null;
    }

    /**
     * Send a settings response immediately, or queue a settings request and
     * attempt to send the queue.
     *
     * @param session
     *            Session settings message to send or queue.
     */
    private TagConstant dispatchSettings(SessionState session) {

        // Returned as is for a response. For a request, the result of sendNextRequest is returned.
        TagConstant result = null;
        /* If this is a settings response, send it immediately. */
        if (session.enabled) {

            if (LogCanvas.isDebugEnabled()) {
                this.log.debug("Sending settings response " + session.extra);
            }

            /* Serialize the queued message. */
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            session.writeTo(stream);
            byte[] payload = stream.toByteArray();

            /* Invoke a transport callback to send the message. */
            result = this.transport.sendResponse(this.sessionId,
                    this.peer, (short) 255,
                    (short) 0, payload, session.extra);

        } else {

            /* Merge the message with any outstanding messages. */
            if (this.requestQueue.isEmpty()
                    || (this.requestInFlight && this.requestQueue.size() == 1)) {
                this.requestQueue.add(session);
            } else {

                this.log
                        .info("Merging settings request with an existing request message");


                SessionState queued = (SessionState) this.requestQueue
                        .get(this.requestQueue.size() - 1);
                queued.merge(session);

            }
            /* Persist the queue. */
            result = SettingsSynchronizer.persistQueue();
            // A persist failure is only logged; sending is still attempted.
            if (TagConstant.isFlagged(result)) {

                /* This is an error condition, log it. */
                this.log.error("Failed to store settings message queue, error "
                        + result);
            }

            /* Attempt to send the message. */
            result = this.sendNextRequest();
            // This is also reached when a request is already in flight, since sendNextRequest then
            // returns plainCategory1Sub1.
            if (TagConstant.isFlagged(result)) {

                /* This is an error condition, log it. */
                this.log
                        .error("Failed to resume sending message queue, error "
                                + result);
            }
        }

        return result;
    }

    /**
     * Store the queue information into persistent storage. Currently does
     * nothing and always succeeds.
     */
    private static TagConstant persistQueue() {

        return TagConstant.zeroValue;
    }
}
