package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ProvisioningHandler implements StreamHandler
{
    private final static short CALLBACK_RESET_CHALLENGE               = 1;
    private final static short CALLBACK_SEND_RESPONSE                 = 2;

    private final static LogCanvas log                                = LogCanvas.getInstance();

    public ConnectionSession connection = null;
    public ClientSettingsManager session = null;
    public CompositeId localAddress;
    public byte[] ephemeralPrivateKey = null;

    public ProvisioningHandler(final ConnectionSession connection,
                               final ClientSettingsManager session,
                               final int transport)
    {
        this.connection = connection;
        this.session = session;
        this.localAddress = new CompositeId(transport, 1, (byte)0x00);

        // register for content ids 1 to 4 (1 is the unauthenticated channel, 3 the provisioning channel)
        connection.putDefaultContentHandler((byte)0x00,
                       (short)1,
                       this);
        connection.putDefaultContentHandler((byte)0x00,
                       (short)2,
                       this);
        connection.putDefaultContentHandler((byte)0x00,
                       (short)3,
                       this);
        connection.putDefaultContentHandler((byte)0x00,
                       (short)4,
                       this);
        connection.addStatusEntry((short)1,
                       -1);
    }

    /**
     * Implemented by subclasses to receive the outcome of the registration process.
     * The error may result from some ClientException being received during the process, failure to decrypt an incoming
     * message, or failure to receive an acknowledgement to a message in a reliable fashion.
     *
     * @param error The error that resulted in the registration process failing, or null on success.
     */
    public abstract void reportError(final ClientException error);
    
    /**
     * Implemented by subclasses to handle when registration is denied.
     * 
     * @param error The error that resulted in the registration process being denied
     */
    public abstract void handleRejected(final ClientException error);

    /**
     * Implemented by subclasses to clear the pending challenge for registration. 
     * This is invoked when an invalid challenge is detected.
     */
    public abstract void resetChallenge();

    /**
     * Called once a key exchange with another endpoint has completed.
     *
     * @param source The js source identifying where the exchange was initiated.
     * @param error Any error which occurred during the process.
     */
    public abstract void sendResponse(final Object source,
                                      final ClientException error);


    /**
     * Send an update of the user's profile on the provisioning channel.
     *
     * @param migrationDestination Address code where the message should be sent.
     * @param callback Callback notified about the result of the request.
     * @param context Context object passed along with the request.
     * @param migrationSource Source address of the message. Can be null; if so, localAddress is used
     * @param profileInfo User profile information to be sent.
     * @return The result of sending the request.
     */
    public final TagConstant updateProfile(final byte migrationDestination,
                                        final ResponseCallback callback,
                                        final Object context,
                                        CompositeId migrationSource,
                                        final ClientInfo profileInfo)
    {
        log.info("-->Provision.UpdateProfile");

        final IntObjectMap updateRequest = new IntObjectMap();
        // Field 19 carries the profile encrypted with the built-in key. If encoding fails, null is
        // put, and the receiver's decodeProfile yields null.
        updateRequest.put(19,
                          ProvisioningHandler.encodeProfile(profileInfo));

        // default the source address to our own address
        if(migrationSource == null) {
            migrationSource = localAddress;
        }
        // Sent as content 3 command 3, which handleFetch on the receiving side routes to
        // handleUpdateProfileRequest.
        return this.connection.sendRequest(migrationDestination,
                                          migrationSource,
                                          (short)3,
                                          (short)3,
                                          updateRequest,
                                          callback,
                                          context);
    }

    /**
     * Initiate the Diffe-Hellman key exchange protocol on the provisioning channel using our public key and a
     * freshly generated ephemeral key pair.
     *
     * @param providerAddress Address code where the message should be sent.
     * @param source The js source identifying where registration was initiated.
     * @param migrationSource Source address of the message.
     */
    public final TagConstant registerDiffieHellman(final byte providerAddress,
                                                final Object source,
                                                final CompositeId migrationSource)
    {
        // send initial provisioning message
        final byte[] publicKey = this.session.getSessionKey();
        final IntObjectMap requestDh = new IntObjectMap();
        requestDh.put(19,
              ProvisioningHandler.encodeProfile(this.session.getClientInfo()));

        log.info("-->Provision.RegisterDiffieHellman");
        requestDh.put(6,
            publicKey);

        final Object[] keyPair = CryptoUtil.generateKeyPair();
        requestDh.put(7,
            keyPair[1]);

        // handleKeyConfirmation reads this later to derive the ephemeral secret. A second call
        // before the reply arrives overwrites it, so only one exchange can be completed at a time.
        this.ephemeralPrivateKey = (byte[])keyPair[0];

        // Sent as content 3 command 1, which handleStore routes to sendChallengeResponse. The
        // AckListener sends delivery failures to sendResponse through onCallback.
        return this.connection.sendRequest(providerAddress,
                                          migrationSource,
                                          (short)3,
                                          (short)1,
                                          requestDh,
                                          new AckListener(this, CALLBACK_SEND_RESPONSE),
                                          source,
                                          false);
    }

    /**
     * Called when data has been received.
     * Here, we handle challenges on the unauthenticated channel and profile updates on the provisioning channel.
     *
     * @param source The js source the message was received from
     * @param header Transport header information from the incoming message.
     * @param contentType The content id of the received data
     * @param command The command type being received on this invocation
     * @param in Stream holding the encoded message
     */
    public final TagConstant handleFetch(final Object source,
                                       final TransportHeader header,
                                       final short contentType,
                                       final short command,
                                       final InputStream in)
    {
        if (LogCanvas.isDebugEnabled()) {
            log.debug("ProvisioningContentHandler received data [contentId: "+contentType+", commandId: "+command+"] from " + header.source);
        }

        boolean handled = true;
        IntObjectMap data = null;
        try {
            // The cast sits inside the try, so a payload that is not an IntObjectMap is treated
            // like a parse error.
            data = (IntObjectMap) Marshaller.deserialize(in);
        } catch (Exception e) {
            log.infoWithCause("error parsing provisioning rpc", e);
            // A payload that cannot be parsed gets a failure status and is never acknowledged.
            return this.connection.sendAck(header.destination.getCode(),
                    source, false,
                    (byte) -1);
        }

        // The acknowledgement is sent only after a successful parse and before dispatch. Unknown
        // commands are still acknowledged.
        this.connection.sendAck(header.destination.getCode(),
                               header.source,
                               source);

        TagConstant toReturn = TagConstant.zeroValue;
        switch(contentType) {
        case 1:
            switch(command)
            {
            case 1:
                toReturn = handleChallenge(data, false);
                break;
            case 3:
                final ClientException error = data.getIdentifier(1);
                log.warn("got reregister message from relay: " + error);
                this.session.setRelayInfo(null, null);
                // handleChallenge is told to expect no relay key. If one is still present after
                // the reset above, it reports an error instead of answering.
                toReturn = handleChallenge(data, true);
                break;
            case 8:
                ClientException acceptedError = data.getIdentifier(1);
                log.warn("got registration invalid message from relay: " + acceptedError);
                // toReturn stays zeroValue for rejection and invalid-challenge notices.
                this.handleRejected(acceptedError);
                break;
            case 10:
               ClientException challengeError = data.getIdentifier(1);
               log.warn("got challenge invalid message from relay: " + challengeError);
               this.resetChallenge();
               break;
            default:
                handled = false;
                break;
            }
            break;

        case 3:
            switch(command)
            {
            case 3:
                this.handleUpdateProfileRequest(header, data);
                break;
            case 4:
                onAck();
                break;
            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (handled) {
           return toReturn;
         }
        // The default hook answers with a failure status. The store and update hooks only log.
        return this.onUnknownData(source,
                                   header,
                                   contentType,
                                   command,
                                   data);
    }

    /**
     * Called when a store request has been received.
     *
     * @param source The js source the message was received from
     * @param header Transport header information from the incoming message.
     * @param contentType The content id of the received data
     * @param command The command type being received on this invocation
     * @param in Stream holding the encoded message
     */
    public final TagConstant handleStore(final Object source,
                                       final TransportHeader header,
                                       final short contentType,
                                       final short command,
                                       final InputStream in)
    {
        if (LogCanvas.isDebugEnabled()) {
            log.debug("ProvisioningContentHandler received request [contentId: "+contentType+", commandId: "+command+"] from " + header.source);
        }

        boolean handled = true;
        IntObjectMap data = null;
        try {
            data = (IntObjectMap) Marshaller.deserialize(in);
        } catch (Exception e) {
            log.infoWithCause("error parsing provisioning rpc", e);
            return this.connection.sendAck(header.destination.getCode(),
                    source, false,
                    (byte) -1);
        }

        this.connection.sendAck(header.destination.getCode(),
                               header.source,
                               source);

        // Only content 3 command 1 sets this value. Every other combination goes to
        // onUnknownRequest.
        TagConstant toReturn = null;
        switch(contentType) {
        case 3:
            switch(command)
            {
            case 1:
                toReturn = sendChallengeResponse(header,
                                                       source,
                                                       data);
                break;
            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (handled) {
           return toReturn;
         }
         return this.onUnknownRequest(source,
                                   header,
                                   contentType,
                                   command,
                                   data);
    }

    /**
     * Called when a response has been received.
     * Here, we respond to diffe hellman responses.
     *
     * @param source The js source the message was received from
     * @param header Transport header information from the incoming message.
     * @param contentType The content id of the received data
     * @param command The command type being received on this invocation
     * @param in Stream holding the encoded message
     */
    public final TagConstant handleUpdate(final Object source,
                                       final TransportHeader header,
                                       final short contentType,
                                       final short command,
                                       final InputStream in)
    {
        if (LogCanvas.isDebugEnabled()) {
            log.debug("ProvisioningContentHandler received response [contentId: "+contentType+", commandId: "+command+"] from " + header.source);
        }

        boolean handled = true;
        IntObjectMap data = null;
        try {
            data = (IntObjectMap) Marshaller.deserialize(in);
        } catch (Exception e) {
            log.infoWithCause("error parsing provisioning rpc", e);
            // Responses are never acknowledged or answered with a status. A bad payload is just
            // logged and dropped.
            return TagConstant.zeroValue;
        }

        TagConstant toReturn = TagConstant.zeroValue;
        switch(contentType) {
        case 1:
            switch(command)
            {
            case 5:
                this.handleDiffieHellmanResponse(header, data);
                break;
            case 7:
                this.handlePredefinedResponse(header, data);
                break;
            default:
                handled = false;
                break;
            }
            break;

        case 3:
            switch(command)
            {
            case 2:
               handleKeyConfirmation(header, source, data);
               break;
            default:
                handled = false;
                break;
            }
            break;

        default:
            handled = false;
            break;
        }
        
        if (handled) {
           return toReturn;
         }
         return this.onUnknownResponse(source,
                                   header,
                                   contentType,
                                   command,
                                   data);
    }

    /**
     * This message is fired when this client received a fetch message with an unrecognized
     * content id and command. If overriding this method, be sure handle any assumptions about
     * message structure in your code.
     *
     * @param source The source info passed into this method.
     * @param header The js transport header from the incoming message.
     * @param contentType The content id of the handled data.
     * @param command The command type of the handled data.
     * @param data The data received encoded in an intobjectmap
     */
    public TagConstant onUnknownData(Object source,
                                     TransportHeader header,
                                     short contentType,
                                     short command,
                                     IntObjectMap data)
    {
        log.error("dataReceived: Unknown response commandId "+command+" for contentId "+contentType);
        
        return this.connection.sendAck(header.destination.getCode(),
                                  source, false,
                                  (byte) 28);
    }

    /**
     * This message is fired when this client received a store message with an unrecognized
     * content id and command. If overriding this method, be sure handle any assumptions about
     * message structure in your code.
     *
     * @param source The source info passed into this method.
     * @param header The js transport header from the incoming message.
     * @param contentType The content id of the handled data.
     * @param command The command type of the handled data.
     * @param data The data received encoded in an intobjectmap
     */
    public TagConstant onUnknownRequest(Object source,
                              TransportHeader header,
                              short contentType,
                              short command,
                              IntObjectMap data)
    {
        log.error("requestReceived: Unknown response commandId "+command+" for contentId "+contentType);
        
        return TagConstant.zeroValue;
    }

    /**
     * This message is fired when this client received an update message with an unrecognized
     * content id and command. If overriding this method, be sure handle any assumptions about
     * message structure in your code.
     *
     * @param source The source info passed into this method.
     * @param header The js transport header from the incoming message.
     * @param contentType The content id of the handled data.
     * @param command The command type of the handled data.
     * @param data The data received encoded in an intobjectmap
     */
    public TagConstant onUnknownResponse(Object source,
                                       TransportHeader header,
                               short contentType,
                               short command,
                               IntObjectMap data)
    {
        log.error("responseReceived: Unknown response commandId "+command+" for contentId "+contentType);
        
        return TagConstant.zeroValue;
    }

    /**
     * Called when data has been received in the unauthchannel, containing a challenge which must be
     * signed in order to verify the members identity.
     *
     * @param data The intobjectrmap with the challenge data we must sign.
     * @param ensureUnauthenticated Whether the relay key is expected to have been removed already.
     */
    private TagConstant handleChallenge(final IntObjectMap data,
                                    final boolean ensureUnauthenticated)
    {
        final byte[] challenge = data.getBytes(2);
        if (challenge == null) {
            log.warn("missing arguments for challenge");
            this.reportError(new ClientException(StatusCode.codeHundred,
                                                 "missing challenge"));
            return TagConstant.zeroValue;
        }

        TagConstant toReturn = null;
        final Profile relayProfile = this.session.getEndpointInfo((byte)0x00, null);
        // The relay profile is looked up with code 0x00 and no address. No profile counts as not
        // registered.
        final byte[] key = (relayProfile == null) ? null : relayProfile.publicKey;

        // client type 4 is a predefined service
        if (key != null  && this.session.getClientInfo().getClientType() != 4) {
            // there is an authentication key that is not predefined
            if (ensureUnauthenticated) {
                log.error("relay key was not null after it was invalidated");
                this.reportError(new ClientException(StatusCode.codeHundred,
                                                     "relay key was not null after it was invalidated"));
                return TagConstant.zeroValue;
            } else {
                log.debug("already registered with relay, issuing challenge response");
                // is authenticated, send our challenge response
                toReturn = this.sendUnauthChallenge(CryptoUtil.computeAuthDigest(key,
                                                                       challenge));
                // Success is reported as soon as the digest is sent. sendUnauthChallenge registers
                // no callback, so no later outcome arrives for this path.
                this.reportError((ClientException)null);
            }
        } else {
            // Field 2 holds the challenge. It is encrypted with the built-in key for both
            // registration kinds; the relay key is not used on this path.
            final byte[] authenticationData = CryptoUtil.encrypt(CryptoUtil.key,
                                                          challenge);
            if(this.session.getClientInfo().getClientType() == 4) {
                if (LogCanvas.isDebugEnabled()) {
                    log.debug("registering predefined service with relay");
                }
                // the session has been set up to use this device as a predefined service
                toReturn = this.sendUnauthRegisterPredefined(authenticationData);
            } else {
                if (LogCanvas.isDebugEnabled()) {
                    log.debug("not yet registered with relay, initiating registration");
                }
                // is not yet registered
                toReturn = this.sendUnauthRegisterDh(this.session.getSessionKey(), authenticationData);
            }
        }
        return toReturn;
    }

    /**
     * Registration is complete. At this point, we just store relay information, and report
     * the outcome.
     *
     * @param message The js transport wrapper
     * @param data IntObjectMap containing public keys.
     */
    private void handleDiffieHellmanResponse(final TransportHeader message,
                                             final IntObjectMap data)
    {
       final ClientException error
          = data.getIdentifier(1);
       if (error != null) {
          this.reportError(error);
          return;
       }

       final byte[] relayPublic = data.getBytes(6);
       byte[] relayPublicEphemeral = data.getBytes(7);
       if (relayPublicEphemeral == null) {
          // When the relay sends no ephemeral key, its static key from field 6 stands in, so both
          // secrets are derived from the same relay key.
          relayPublicEphemeral = relayPublic;
       }
       final ClientInfo relayInfo
               = ProvisioningHandler.decodeProfile(data.getBytes(19));
       if ((relayPublic == null) || (relayInfo == null)) {
          this.reportError(new ClientException(StatusCode.codeHundred, "missing parameters"));
          return;
       }

       final byte[] ourPublic = this.session.getPublicKey();

       // calculate shared secret
       final byte[] static_sharedSecret
               = CryptoUtil.deriveSharedSecret(ourPublic,
                                                            relayPublic);
       if (static_sharedSecret == null) {
          this.reportError(new ClientException(StatusCode.codeHundred,
                                               "failed to generate shared secret"));
          return;
       }

       // This is set only by a registration sent from this instance. A response arriving without
       // one fails here rather than deriving from null.
       if (this.ephemeralPrivateKey == null) {
          this.reportError(new ClientException(StatusCode.codeHundred,
                                               "ephemeral private key lost during negotiation"));
          return;
       }

       final byte[] sharedSecret = CryptoUtil.deriveSharedSecret(this.ephemeralPrivateKey,
                                                            relayPublicEphemeral);
       if (sharedSecret == null) {
          this.reportError(new ClientException(StatusCode.codeHundred,
                                               "failed to generate ephemeral shared secret"));
          return;
       }

       // Unlike the peer exchanges, this derivation binds no addresses; both address arguments are
       // null.
       final byte[] key = CryptoUtil.deriveKey(sharedSecret,
                                         static_sharedSecret,
                                         null,
                                         null);
       if (key == null) {
          this.reportError(new ClientException(StatusCode.codeHundred, "failed to derive AES key"));
          return;
       }

       final CompositeId providerAddress = message.destination;
       // Relay info is keyed by the header's destination. reportError(null) below is the success
       // signal.
       this.session.setRelayInfo(providerAddress,
                                  new Profile(relayInfo,           // contact info
                                                         ProvisioningHandler.intersectCapabilities(relayInfo, this.session.getClientInfo()),
                                                         key,              // transport key
                                                         relayPublic));    // public key

       this.reportError((ClientException)null);
    }

    /**
     * Called when a response has been received in the unauthenticated channel for
     *  predefined registration.
     *
     * @param message The js transport wrapper
     * @param data IntObjectMap containing the relay profile.
     */
    private void handlePredefinedResponse(final TransportHeader message,
            final IntObjectMap data)
    {
        final ClientException error = data.getIdentifier(1);
        if (error != null) {
            this.reportError(error);
            return;
        }

        final ClientInfo relayInfo
        = ProvisioningHandler.decodeProfile(data.getBytes(19));
        if (relayInfo == null) {
            this.reportError(new ClientException(StatusCode.codeHundred, "missing parameters"));
            return;
        }

        final CompositeId providerAddress = message.destination;
        this.session.setRelayInfo(providerAddress,
                                            new Profile(relayInfo,           // contact info
                                                                ProvisioningHandler.intersectCapabilities(relayInfo, this.session.getClientInfo()),
                                                                CryptoUtil.key,  // transport key
                                                                null));          // public key

        this.reportError((ClientException)null);
    }

    /**
      * Answer a key exchange request from another endpoint: compute the shared key from their public keys,
      * reply with our own keys and store the resulting endpoint information.
      *
      * @param message The js transport wrapper
      * @param source The js source the message was received from
      * @param data The IntObjectMap of data from the request
      */
   public final TagConstant sendChallengeResponse(final TransportHeader message,
                                                        final Object source,
                                                        final IntObjectMap data)
   {
      final IntObjectMap reply = new IntObjectMap();

      byte[] key = null;

      final byte[] theirPublic = data.getBytes(6);
      byte[] theirPublicEphemeral = data.getBytes(7);
      if (theirPublicEphemeral == null) {
         theirPublicEphemeral = theirPublic;
      }
      final ClientInfo theirClientInfo
        = ProvisioningHandler.decodeProfile(data.getBytes(19));
      // On bad input the reply carries only an INVALID_ARGUMENTS error in field 1. key stays null,
      // so no endpoint is stored below.
      if ((theirPublic == null) || (theirClientInfo == null)) {
         reply.put(1,
               new ClientException(StatusCode.codeHundredOne));
      } else {
         final byte[] ourPublic = this.session.getPublicKey();

        // A fresh ephemeral pair is made for every request. Its private part is used once and
        // never kept.
        final Object[] keyPair
           = CryptoUtil.generateKeyPair();
        
        // calculate shared secret
        final byte[] static_sharedSecret
           = CryptoUtil.deriveSharedSecret(ourPublic, theirPublic);
        // calculate shared secret
        final byte[] ephemeral_sharedSecret
           = CryptoUtil.deriveSharedSecret((byte[])keyPair[0], theirPublicEphemeral);
         // Binds the key to message.source and the relay address. On the initiating side,
         // handleKeyConfirmation passes message.destination and message.source in these two
         // positions.
         key = CryptoUtil.deriveKey(ephemeral_sharedSecret,
                static_sharedSecret,
                message.source,
                this.session.getRelayAddress());

         reply.put(6,
               this.session.getSessionKey());
         reply.put(7,
                   keyPair[1]);
         reply.put(19,
               ProvisioningHandler.encodeProfile(this.session.getClientInfo()));
      }

      // The reply is sent before the endpoint is stored. A reply is sent even when deriveKey
      // returned null, but in that case nothing is stored.
      final TagConstant result = this.connection.sendResponse(this.session.getRelayAddress().getCode(),
                                                             message.source,
                                                             (short)3,
                                                             (short)2,
                                                             reply,
                                                             source,
                                                             false);

      if (key != null) {
         this.session.setEndpointInfo(this.session.getRelayAddress().getCode(),
                                      message.source, true, new Profile(theirClientInfo,
                                                                                 ProvisioningHandler.intersectCapabilities(theirClientInfo, this.session.getClientInfo()),
                                                                                 key,
                                                                                 theirPublic));
      }

      return result;
   }

   /**
    * Called when a key confirmation message is received
    */
   private void handleKeyConfirmation(final TransportHeader message,
                                      final Object source,
                                      final IntObjectMap data)
   {
      // When the peer sent an error in field 1, derivation is skipped and the error goes straight
      // to sendResponse.
      ClientException error = data.getIdentifier(1);
      byte[] key = null;
      if (error == null) {
         final byte[] theirPublic = data.getBytes(6);
         byte[] theirPublicEphemeral = data.getBytes(7);
         if (theirPublicEphemeral == null) {
            theirPublicEphemeral = theirPublic;
         }
         // calculate shared secret
         final byte[] static_sharedSecret
            = CryptoUtil.deriveSharedSecret(this.session.getPublicKey(),
                                                                theirPublic);
         // calculate shared secret
         final byte[] ephemeral_sharedSecret
            = CryptoUtil.deriveSharedSecret(this.ephemeralPrivateKey, theirPublicEphemeral);
         // The peer built its key in sendChallengeResponse from its own side's addresses. The
         // address pair here is passed as destination, then source.
         key = CryptoUtil.deriveKey(ephemeral_sharedSecret,
                            static_sharedSecret,
                            message.destination,
                            message.source);

         final ClientInfo theirClientInfo
            = ProvisioningHandler.decodeProfile(data.getBytes(19));
         // A missing public key, key or profile all map to INVALID_ARGUMENTS. Unlike the responder
         // side, the stored profile keeps no public key.
         if ((theirPublic == null) || (key == null) || (theirClientInfo == null)) {
            error = new ClientException(StatusCode.codeHundredOne);
         } else {
            this.session.setEndpointInfo(message.destination.getCode(),
                                         message.source, true,
                            new Profile(theirClientInfo,
                                                    ProvisioningHandler.intersectCapabilities(theirClientInfo, this.session.getClientInfo()),
                                                    key, null));
         }
      }

      // Called exactly once per confirmation, with null on success.
      this.sendResponse(source, error);
   }

   /**
    * Called when command 4 is received on the provisioning channel. May be overridden.
    */
   public void onAck() {}

   /**
    * Handle receiving a profile update request. We decode the encrypted profile and store it for the
    * sending endpoint, if that endpoint is known.
    *
    * @param header Header information for this message, which indicates the sender
    * @param payload The profile update request which contains the update information for that individual or service.
    */
   private void handleUpdateProfileRequest(final TransportHeader header,
                                           final IntObjectMap payload)
   {
      final ClientInfo profileInfo
         = ProvisioningHandler.decodeProfile(payload.getBytes(19));
      if (profileInfo == null) {
         log.warn("received invalid update profile request, ignoring");
         return;
      }

      final Profile profile = this.session.getEndpointInfo(header.destination.getCode(),
                                           header.source);
      // Only endpoints with a stored profile are updated; an update never creates one.
      // Capabilities are recomputed from the new profile.
      if (profile == null) {
         log.warn("received update profile for an unknown endpoint, ignoring");
         return;
      }

      profile.profileInfo = profileInfo;
      profile.settings = ProvisioningHandler.intersectCapabilities(profileInfo, this.session.getClientInfo());
      this.session.setEndpointInfo(header.destination.getCode(),
                                   header.source,
                                   false,
                                   profile);
   }

   /**
    * Sends the response to a channel authentication challenge.
    *
    * @param challengeResponse The response to a challenge we should send directly over a stream.
    */
   private TagConstant sendUnauthChallenge(final byte[] challengeResponse) {
      log.info("-->Unauthenticated.ChallengeResponse");

      final IntObjectMap chPayload = new IntObjectMap();
      chPayload.put(3,
            challengeResponse);

      // Sent unreliably with no callback, so a lost response produces no error report here.
      return this.connection.sendData((byte)0x00,
                                        this.localAddress,
                                        (short)1,
                                        (short)2,
                                        chPayload,
                                        null,
                                        null,
                                        false,
                                        true);
   }

   /**
    * Perform Diffie-Hellman registration on the unauthenticated channel.
    * 
    * @param publicKey The client's public key
    * @param encryptedPublicKey The challenge, encrypted with the built-in key
    */
   private TagConstant sendUnauthRegisterDh(final byte[] publicKey,
                                            final byte[] encryptedPublicKey)
   {
      log.info("-->Unauthenticated.RegisterDiffieHellman");

      final IntObjectMap request = new IntObjectMap();
      request.put(6,
            publicKey);

      final Object[] keyPair = CryptoUtil.generateKeyPair();
      request.put(7,
            keyPair[1]); 
      // registerDiffieHellman also writes this field. Starting an unauthenticated registration
      // while a peer exchange is pending replaces that exchange's private key, and the later
      // handleKeyConfirmation then derives with this one.
      this.ephemeralPrivateKey = (byte[])keyPair[0];

      // The caller passes the challenge encrypted with the built-in key, not a public key.
      request.put(3,
            encryptedPublicKey);
      request.put(19,
            ProvisioningHandler.encodeProfile(this.session.getClientInfo()));

      return this.connection.sendRequest((byte)0x00,
                                        this.localAddress,
                                        (short)1,
                                        (short)4,
                                        request,
                                        new AckListener(this, CALLBACK_RESET_CHALLENGE),
                                        new Integer(CALLBACK_RESET_CHALLENGE),
                                        true);
   }

   /**
    * Perform predefined registration on the unauthenticated channel.
    * @param challengeResponse The response to the registration challenge, indicating possession of the embedded key.
    * @return Return the operation result message.
    */
   private TagConstant sendUnauthRegisterPredefined(final byte[] challengeResponse) {
      log.info("-->Unauthenticated.RegisterPredefinedService");

      final IntObjectMap request = new IntObjectMap();
      request.put(3,
            challengeResponse);
      request.put(19,
            ProvisioningHandler.encodeProfile(this.session.getClientInfo()));

      byte code = 0;
      // Falls back to destination code 0 while no relay address is known.
      if (this.session.getRelayAddress() != null) {
         code = this.session.getRelayAddress().getCode();
      }

      return this.connection.sendRequest(code,
                                        this.localAddress,
                                        (short)1,
                                        (short)6,
                                        request,
                                        new AckListener(this, CALLBACK_RESET_CHALLENGE),
                                        new Integer(CALLBACK_RESET_CHALLENGE),
                                        true);
   }

   /**
    * Helper function to decode the given byte array into a selfprofile. The data is first decrypted using the
    * preshared client key, then decoded. The result will be returned, or null if the decryption or decode
    * operation fails.
    *
    * @param data The profile information that was received, in byte format
    * @return The information encoded in a selfprofile, or null if the decode was not successful.
    */
   static public ClientInfo decodeProfile(final byte[] data) {
      // Returns null, never throws, for null input, failed decryption, a payload that is not a
      // map, or a decode exception.
      if (data == null) {
            return null;
        }

        final byte[] decrypted = CryptoUtil.decrypt(CryptoUtil.key,
                                               data);
        if (decrypted == null) {
            return null;
        }

        try {
         final Object decoded = Marshaller.deserialize(decrypted);
         if (decoded instanceof IntObjectMap) {
            return new ClientInfo((IntObjectMap)decoded);
         }
         return null;
      } catch (Exception throwed) {
         log.infoWithCause("failed to decrypt/decode profile", throwed);
        }

        return null;
    }

    /**
     * Encode the given self profile info into a byte array.
     *
     * @param profileInfo IntObjectMap to be encoded.
     * @return The Marshaller encoded form of the profile info, encrypted using the internal pre-shared key. If the
     *         encoding fails, it will return null.
     */
    static public byte[] encodeProfile(final ClientInfo profileInfo) {
        // Returns null for a null profile or an IOException. Callers store that null without
        // checking.
        if (profileInfo == null) {
            return null;
        }

        try {
           final byte[] node = Marshaller.serialize(profileInfo);
           return CryptoUtil.encrypt(CryptoUtil.key, node);
        } catch (IOException e) {
            log.errorWithCause("failed to encode/encrypt profile", e);
        }
        return null;
    }

    /**
     * Calculate the intersection of capability lists for two endpoints. Here, we just filter items from their
     * list for which we have no corresponding capability.
     *
     * @param client1 The first selfprofile that we want to calculate the capability intersection of.
     * @param client2 The second selfprofile whose capabilities will be intersected with the first.
     * @return ObjectList which represents ONLY those capabilities which are in both sets.
     */
    static public ObjectList intersectCapabilities(final ClientInfo client1,
                                                    final ClientInfo client2) {
       final ObjectList toReturn = new ObjectList();
       // Never returns null. Missing profiles or capability lists give an empty list.
       if ((client1 == null) || (client2 == null)) {
          return toReturn;
       }

       final ItemCollection theirCaps = client1.getCapabilities();
       ElementIterator it;
       final ItemCollection myCaps = client2.getCapabilities();

        if ((theirCaps == null) || (myCaps == null)) {
            return toReturn;
        }

        boolean version = false;
        boolean serialization = false;
        boolean encryption = false;

        for (it = theirCaps.iterator(); it.hasMore();) {
           // Capability entries must be Short; any other element type throws ClassCastException.
           final Short their = (Short) it.next();
           boolean found = false;
            for (ElementIterator subIter = myCaps.iterator();
            subIter.hasMore();) {
               final Short mine = (Short)subIter.next();
               if (their.equals(mine)) {
                  found = true;
                  break;
               }
            }

            if (found) {
               // select only one capability of each group (bits 0xe0), the first one found
               final short proto =
                       (short) (their.shortValue() & 0xe0);
               if (proto == 32) {
                  if (version) {
                     continue;
                  }
                  version = true;
               }
               if (proto == 64) {
                  if (serialization) {
                     continue;
                  }
                  serialization = true;
               }
               if (proto == 96) {
                  if (encryption) {
                     continue;
                  }
                  encryption = true;
               }

               toReturn.add(their);
            }
        }

        if (LogCanvas
           .isDebugEnabled()) {
              log.debug( "they support: " + theirCaps + ", i support: " + myCaps +
                         ", intersection: " + toReturn);
       }

       return toReturn;
    }

    /**
     * Dispatches the callbacks of messages sent with an AckListener.
     *
     * @param source The source information passed in when this particular message was sent
     * @param providerId The address the callback refers to
     * @param error The error code received, or null if there was none.
     * @param callbackId Integer we can use to figure out what the callback was for. see static vars above
     */
   public void onCallback(final Object source,
                          final CompositeId providerId,
                          final ClientException error,
                          final short callbackId)
   {
      // A null error means success. Unknown ids are only logged, and no subclass hook is called.
      switch (callbackId) {
      case CALLBACK_RESET_CHALLENGE:
         this.reportError(error);
         break;
      case CALLBACK_SEND_RESPONSE:
         this.sendResponse(source,
                           error);
         break;
      default:
         log.error("Unsupported callback id : " + callbackId);
         break;
      }
   }
}
