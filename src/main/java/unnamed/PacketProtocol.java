/*
 * Implements a packet transport on top of one DataOutputStream and one DataInputStream, with
 * packet ids handed out by a ClientSettingsManager. The send paths (sendData, sendRequest,
 * sendResponse, sendAck, sendStatus, sendNack) each build a TransportHeader plus a body and write
 * them under one stream lock. Incoming packets arrive as handleHeader followed by processPayload
 * (or through the PacketReader), and processPacket dispatches them on opcode. Outgoing packets
 * that expect an answer are kept in a pending map keyed by packet id until an ack, nack, response
 * or timeout settles them. Incoming requests are kept as tokens until the content handler answers
 * them, and checkTimeouts drives every timer and the keepalive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclasses only have to supply the codec streams through createEncoder and createDecoder;
 * everything else is final or private. The maps below are each locked on themselves, and all
 * writes to outputStream are locked on streamLock, so sends from different threads never
 * interleave their bytes. Callbacks are mostly invoked after those locks are released.
 */
public abstract class PacketProtocol
{
  /**
   * One shared logger for every instance; the debug and trace checks around the log calls avoid
   * building message strings that would be thrown away.
   */
  public static final LogCanvas log = LogCanvas.getInstance();
  /**
   * Guards every write sequence to outputStream and the swap in resetStreams, so a header and its
   * body always reach the stream back to back.
   */
  private Object streamLock = new Object();
  /**
   * Public and replaced by resetStreams; code that writes to it directly bypasses streamLock.
   */
  public DataOutputStream outputStream;
  public DataInputStream inputStream;
  private ClientSettingsManager session;
  /**
   * Header of the packet being processed; set by handleHeader and cleared by resetHeader, and read
   * by every process method, so it must be non-null while a payload is handled.
   */
  public TransportHeader currentHeader;
  /**
   * All five timing values start at zero, and checkTimeouts skips the matching check while both
   * values of a pair are zero (or, for keepaliveTimeout, while it is zero).
   */
  private int ackDelay;
  private int ackTimeout;
  private int keepaliveTimeout;
  private int partialAckDelay;
  private int partialAckTimeout;
  /**
   * Milliseconds timestamp of the first keepalive sent since the last reset; zero means no
   * keepalive is outstanding.
   */
  public long lastActivityTime;
  /**
   * Outgoing packet id to CacheEntry for every packet still waiting on an ack, nack, ping reply,
   * status reply or response.
   */
  private IntObjectMap pendingPackets = new IntObjectMap();
  /**
   * Per-peer handler tables: CompositeId of the source maps to an IntObjectMap keyed by (contentId
   * << 16 | destination code).
   */
  private KeyValueList contentHandlersByEndpoint = new KeyValueList();
  /**
   * Handler table used when no per-peer table holds a match, keyed the same way as the per-peer
   * tables.
   */
  private IntObjectMap defaultContentHandlers = new IntObjectMap();
  private StreamHandler defaultContentHandler;
  /**
   * Optional listener told about nacks, connection status and keepalive timeouts; replaced without
   * locking by setTransportObserver.
   */
  private TransportNackHandler transportObserver = null;
  /**
   * Supplies the two state bits sent in a status reply; with no source both bits go out as false.
   */
  private StatusProvider flagsSource = null;
  /**
   * Tokens for received requests and ack-requesting data, keyed by themselves, so sendResponse and
   * sendAck can check that a token came from this instance and is still open.
   */
  private KeyValueList receivedTokens = new KeyValueList();
  private PacketReader multiplexer;
  /**
   * Content id to a list of command ids (Integer) that may arrive without codec 64 from a peer
   * with a known key; an entry of -1 allows every command id.
   */
  private IntObjectMap statusRequests = new IntObjectMap();

  public PacketProtocol(DataOutputStream paramDataOutputStream, DataInputStream paramDataInputStream, ClientSettingsManager paramSessionManager)
  {
    outputStream = paramDataOutputStream;
    inputStream = paramDataInputStream;
    session = paramSessionManager;
    ackDelay = 0;
    ackTimeout = 0;
    keepaliveTimeout = 0;
    partialAckDelay = 0;
    partialAckTimeout = 0;
    lastActivityTime = 0L;
    currentHeader = null;
    defaultContentHandler = null;
    // The reader gets this instance, and processMultiplex and resetHeader both drive it.
    multiplexer = new PacketReader(this);
  }

  public void resetStreams(DataOutputStream paramDataOutputStream, DataInputStream paramDataInputStream)
  {
    // Swaps both streams under streamLock so a send in progress finishes on the old stream and the
    // next one starts on the new pair.
    synchronized (streamLock)
    {
      outputStream = paramDataOutputStream;
      inputStream = paramDataInputStream;
    }
    log.info("Input/Output streams have be reset");
  }

  /**
   * Registers or, when the handler is null, removes a handler for one peer and returns whatever
   * was stored under the same key before. The per-peer table is created on first use and is not
   * removed when it becomes empty.
   */
  public final StreamHandler putContentHandler(byte paramByte, CompositeId paramCompositeId, short paramShort, StreamHandler paramStreamHandler)
  {
    StreamHandler localStreamHandler;
    synchronized (contentHandlersByEndpoint)
    {
      Object localObject1 = (IntObjectMap)contentHandlersByEndpoint.get(paramCompositeId);
      if (localObject1 == null)
      {
        localObject1 = new IntObjectMap();
        contentHandlersByEndpoint.put(paramCompositeId, localObject1);
      }
      Object localObject2 = null;
      // The key puts the content id in the upper 16 bits and the code in the lower; a content id
      // of -1 yields the 0xFFFF0000 prefix that decodeContent tries as a wildcard, e.g. content -1
      // with code 3 gives 0xFFFF0003.
      int i = paramShort << 16 | paramByte;
      // put returns the replaced handler and remove returns the removed one, so the caller always
      // gets the previous value or null.
      localStreamHandler = (StreamHandler)((paramStreamHandler != null) ? ((IntObjectMap)localObject1).put(i, paramStreamHandler) : ((IntObjectMap)localObject1).remove(i));
    }
    return localStreamHandler;
  }

  /**
   * Returns the previous observer so a caller can restore or chain it.
   */
  public final TransportNackHandler setTransportObserver(TransportNackHandler paramTransportObserver)
  {
    TransportNackHandler localTransportObserver = transportObserver;
    transportObserver = paramTransportObserver;
    return localTransportObserver;
  }

  /**
   * Same key layout and same put-or-remove rule as putContentHandler, but the entry applies to
   * every peer that has no matching per-peer handler.
   */
  public final StreamHandler putDefaultContentHandler(byte paramByte, short paramShort, StreamHandler paramStreamHandler)
  {
    StreamHandler localStreamHandler;
    synchronized (defaultContentHandlers)
    {
      Object localObject1 = null;
      int i = paramShort << 16 | paramByte;
      localStreamHandler = (StreamHandler)((paramStreamHandler != null) ? defaultContentHandlers.put(i, paramStreamHandler) : defaultContentHandlers.remove(i));
    }
    return localStreamHandler;
  }

  /**
   * Allows the (content id, command id) pair to be received without codec 64 even from a peer
   * whose key is known; see decodeContent. A duplicate id adds nothing, and once -1 is stored
   * every later add for that content id is ignored.
   */
  public final void addStatusEntry(short paramShort, int paramInt)
  {
    synchronized (statusRequests)
    {
      ItemCollection localItemCollection = (ObjectList)statusRequests.get(paramShort);
      if (localItemCollection == null)
      {
        localItemCollection = new ObjectList();
        statusRequests.put(paramShort, localItemCollection);
      }
      // Integer equality is by value, so the new Integer boxes still match stored entries.
      if ((localItemCollection.contains(new Integer(paramInt))) || (localItemCollection.contains(new Integer(-1))))
        return;
      // -1 stands for every command id, so it replaces all entries
      if (paramInt == -1)
        localItemCollection.clear();
      localItemCollection.add(new Integer(paramInt));
    }
  }

  /**
   * Writes a fixed two-byte keepalive marker with no header and returns zeroValue, or
   * category4Sub7 if the write fails.
   */
  public final TagConstant sendKeepalive()
  {
    synchronized (streamLock)
    {
      try
      {
        outputStream.writeShort(-9510);
        outputStream.flush();
        // Only the first keepalive after a reset starts the clock, so repeated keepalives do not
        // push the timeout back; clearActivity or onActivityReset must zero it when the peer
        // answers.
        if (lastActivityTime == 0L)
          lastActivityTime = System.currentTimeMillis();
      }
      catch (IOException localIOException)
      {
        return TagConstant.category4Sub7;
      }
    }
    return TagConstant.zeroValue;
  }

  public final void clearActivity()
  {
    lastActivityTime = 0L;
  }

  public void onActivityReset()
  {
    lastActivityTime = 0L;
  }

  /**
   * First half of processing an incoming packet: stores the header for processPayload and the
   * process methods, and records the peer's relay hint with the session.
   */
  public final void handleHeader(TransportHeader paramTransportHeader)
  {
    currentHeader = paramTransportHeader;
    if (LogCanvas.isDebugEnabled())
      log.debug(new StringBuffer().append("Received packet header: ").append(currentHeader).toString());
    session.setRelayHint(currentHeader.source, currentHeader.relayIdHint);
  }

  /**
   * Second half of processing an incoming packet: processes the stored header with the given
   * stream and then resets, so handleHeader must come first. The result code is not returned.
   */
  public void processPayload(DataInputStream paramDataInputStream)
  {
    TagConstant[] arrayOfTagConstant = new TagConstant[1];
    arrayOfTagConstant[0] = TagConstant.zeroValue;
    processPacket(arrayOfTagConstant, currentHeader, paramDataInputStream);
    resetHeader();
  }

  /**
   * Lets the PacketReader consume whatever the input stream holds; returns zeroValue when it
   * finishes without an IOException.
   */
  public final TagConstant processMultiplex()
  {
    TagConstant[] arrayOfTagConstant = new TagConstant[1];
    arrayOfTagConstant[0] = TagConstant.zeroValue;
    try
    {
      multiplexer.readPackets(inputStream);
    }
    catch (IOException localIOException)
    {
      if (LogCanvas.isTraceEnabled())
        log.trace("Multiplexer error: ", localIOException);
      log.warn("Multiplex processing exception");
      resetHeader();
      // A read failure fails every outstanding packet with reason 19, which describeError reports
      // as no route to the destination, and resetHeader drops any partly read header first.
      cancelPending((byte)19);
      return TagConstant.category4Sub8;
    }
    return arrayOfTagConstant[0];
  }

  /**
   * Validates the header, dispatches on opcode 0 to 5 to the matching reader, and returns the code
   * left in the one-element array by the reader. An unknown opcode is answered with a nack of
   * reason 1, and an invalid header with a nack carrying the header's validation error; neither
   * changes the returned code.
   */
  public final TagConstant processPacket(TagConstant[] paramArrayOfTagConstant, TransportHeader paramTransportHeader, DataInputStream paramDataInputStream)
  {
    if (LogCanvas.isDebugEnabled())
      log.debug("Received all packet data, now processing");
    if (paramTransportHeader.validate())
    {
      // Any valid incoming packet except a nack reports reason 0 to the observer.
      if ((transportObserver != null) && (currentHeader.opcode != 2))
        transportObserver.handleNack(currentHeader, (byte)0);
      boolean bool = true;
      switch (paramTransportHeader.opcode)
      {
      case 0:
        bool = readPacketHeader(paramArrayOfTagConstant, paramDataInputStream);
        break;
      case 1:
        bool = processAck(paramArrayOfTagConstant, paramDataInputStream);
        break;
      case 2:
        bool = processNack(paramArrayOfTagConstant, paramDataInputStream);
        break;
      case 3:
        bool = processPing(paramArrayOfTagConstant, paramDataInputStream);
        break;
      case 4:
        bool = processPartialAck(paramArrayOfTagConstant, paramDataInputStream);
        break;
      case 5:
        bool = processStatus(paramArrayOfTagConstant, paramDataInputStream);
        break;
      default:
        // Reason 1 is the invalid operation type code in describeError; packet id 0 is sent
        // because no id has been read.
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, (short)0, (byte)1);
      }
      if (!bool)
        return paramArrayOfTagConstant[0];
    }
    else
    {
      log.warn(new StringBuffer().append("invalid packet header ").append(paramTransportHeader.getValidationError()).toString());
      // The packet id is unknown at this point, so the nack refers to packet id 0.
      sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, (short)0, paramTransportHeader.getValidationError());
    }
    return paramArrayOfTagConstant[0];
  }

  /**
   * Run periodically: fails pending packets whose ack timers expired, resends partial acks for
   * received requests still unanswered, and raises a keepalive timeout. Pending entries are
   * removed under the lock but onError runs only after it is released.
   */
  public final void checkTimeouts()
  {
    if ((ackDelay > 0) || (ackTimeout > 0))
    {
      ItemCollection localItemCollection = new ObjectList();
      synchronized (pendingPackets)
      {
        int i = pendingPackets.size;
        for (int j = 0; j < i; j++)
        {
          CacheEntry localCacheEntry = (CacheEntry)pendingPackets.getValue(j);
          if (localCacheEntry.isExpired(ackDelay, ackTimeout))
          {
            localItemCollection.add(localCacheEntry);
            // Removing at index j shifts later entries down, so j and the cached size are both
            // decremented to revisit the same slot.
            pendingPackets.removeAt(j);
            j--;
            i--;
          }
        }
      }
      // Callbacks run outside the pendingPackets lock, so a callback may send new packets without
      // contending with this loop.
      ElementIterator localElementIterator = localItemCollection.iterator();
      while (localElementIterator.hasMore())
      {
        CacheEntry localCacheEntry = (CacheEntry)localElementIterator.next();
        if (localCacheEntry.target != null)
          localCacheEntry.target.onError(localCacheEntry.policy, localCacheEntry.key);
      }
    }
    // A token older than partialAckTimeout is dropped; otherwise, once partialAckDelay has passed,
    // a partial ack is sent and the token's timer is restarted.
    if ((!receivedTokens.isEmpty()) && ((partialAckDelay > 0) || (partialAckTimeout > 0)))
      synchronized (receivedTokens)
      {
        for (int i = 0; i < receivedTokens.size; i++)
        {
          ElapsedTimer localElapsedTimer = (ElapsedTimer)receivedTokens.getValue(i);
          // removeAt(i--) keeps i on the slot that now holds the next token.
          if (localElapsedTimer.isOlderThan(partialAckTimeout))
            receivedTokens.removeAt(i--);
          else if (localElapsedTimer.isExpired(partialAckDelay))
          {
            byte b = session.getRelayHint(localElapsedTimer.owner);
            CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), localElapsedTimer.kind);
            // Opcode 4 with size 27: the header plus one two-byte packet id, the same as an ack.
            TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)4, 27, localCompositeId, localElapsedTimer.owner, b);
            synchronized (streamLock)
            {
              try
              {
                localTransportHeader.writeTo(outputStream);
                outputStream.writeShort(localElapsedTimer.priority);
                outputStream.flush();
                // Restarting the timer means the next partial ack for this token waits another
                // partialAckDelay.
                localElapsedTimer.touch();
              }
              catch (IOException localIOException)
              {
                log.warn("failed to send partial ack");
                // A write failure ends the whole pass; remaining tokens are checked again on the
                // next call.
                return;
              }
            }
          }
        }
      }
    // Fires once: the timestamp is zeroed before the observer is called, so the next pass does not
    // report it again until a new keepalive restarts the clock.
    if ((lastActivityTime != 0L) && (keepaliveTimeout != 0) && (System.currentTimeMillis() - lastActivityTime > keepaliveTimeout))
    {
      log.warn("Keepalive timed out");
      lastActivityTime = 0L;
      if (transportObserver != null)
        transportObserver.onKeepaliveTimeout();
    }
  }

  /**
   * Must follow each packet so the next handleHeader starts from a clean reader state.
   */
  public final void resetHeader()
  {
    currentHeader = null;
    multiplexer.reset();
  }

  /**
   * Sends a data packet (no request or response flag) under a newly allocated packet id. Flags: 8
   * adds a sequence number, 0x40 and 0x100 pass through from the two booleans, and 0x1 asks for an
   * ack when a callback is given. Example: a callback with sequencing gives flags 8 | 1 = 9.
   */
  public final TagConstant sendData(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, boolean paramBoolean2, byte paramByte2, boolean paramBoolean3, boolean paramBoolean4, Profile paramProfile)
  {
    short s = 0;
    if (paramBoolean1)
      s = 8;
    if (paramBoolean3)
      s = (short)(s | 0x40);
    if (paramBoolean4)
      s = (short)(s | 0x100);
    if (paramResponseCallback != null)
      s = (short)(s | 0x1);
    // Every data packet uses a fresh id from the session, which the pending map and the peer's ack
    // use to match.
    short s1 = session.allocateId();
    if (LogCanvas.isDebugEnabled())
    {
      log.debug(new StringBuffer().append("Sending data [contentId: ").append(paramShort1).append(", commandId: ").append(paramShort2).append("] to ").append(paramCompositeId).toString());
      log.debug(new StringBuffer().append("  assigned packetId ").append(s1).toString());
      if (paramResponseCallback != null)
        log.debug(new StringBuffer().append("  delivery observer on token: ").append(paramObject2).toString());
    }
    return sendPacket(paramByte1, paramCompositeId, paramShort1, paramShort2, s1, paramObject1, paramResponseCallback, paramObject2, paramBoolean2, paramByte2, s, paramProfile);
  }

  /**
   * Overload that looks up the endpoint profile inside sendPacket instead of taking one.
   */
  public final TagConstant sendData(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, boolean paramBoolean2, byte paramByte2, boolean paramBoolean3, boolean paramBoolean4)
  {
    return sendData(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramBoolean2, paramByte2, paramBoolean3, paramBoolean4, null);
  }

  public final TagConstant sendData(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, boolean paramBoolean2, byte paramByte2, boolean paramBoolean3)
  {
    return sendData(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramBoolean2, paramByte2, paramBoolean3, false);
  }

  public final TagConstant sendData(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, boolean paramBoolean2, byte paramByte2)
  {
    return sendData(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramBoolean2, paramByte2, false);
  }

  public final TagConstant sendData(byte paramByte, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, boolean paramBoolean2)
  {
    return sendData(paramByte, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramBoolean2, (byte)1);
  }

  /**
   * Shortest form: no sequence number, encryption not disabled, priority 1 and neither extra flag.
   */
  public final TagConstant sendData(byte paramByte, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2)
  {
    return sendData(paramByte, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, false, false, (byte)1);
  }

  /**
   * Defaults to encryption not disabled and priority 1; a callback and a token are still required.
   */
  public final TagConstant sendRequest(byte paramByte, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2)
  {
    return sendRequest(paramByte, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, false, (byte)1);
  }

  /**
   * Sends a request (flag 16, plus 64 when asked) and keeps it pending until a response or
   * failure. Without a callback or a token it returns category1Sub2 before any id is allocated.
   */
  public final TagConstant sendRequest(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, byte paramByte2, boolean paramBoolean2, Profile paramProfile)
  {
    int i = 0;
    int j = 16;
    if (paramBoolean2)
      j |= 64;
    if (paramResponseCallback == null)
    {
      log.error("must pass token to sendRequest()");
      return TagConstant.category1Sub2;
    }
    if (paramObject2 == null)
    {
      log.error("must pass token to sendRequest()");
      return TagConstant.category1Sub2;
    }
    short s = session.allocateId();
    if (LogCanvas.isDebugEnabled())
    {
      log.debug(new StringBuffer().append("Sending request [contentId: ").append(paramShort1).append(", commandId: ").append(paramShort2).append("] to ").append(paramCompositeId).toString());
      log.debug(new StringBuffer().append("  assigned packetId ").append(s).toString());
      if (paramResponseCallback != null)
        log.debug(new StringBuffer().append("  delivery observer on token: ").append(paramObject2).toString());
    }
    // The request flag makes sendPacket create a pending entry that an ack only refreshes, so the
    // callback is also reachable when the response arrives.
    return sendPacket(paramByte1, paramCompositeId, paramShort1, paramShort2, s, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramByte2, (short)j, paramProfile);
  }

  public final TagConstant sendRequest(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean1, byte paramByte2, boolean paramBoolean2)
  {
    return sendRequest(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean1, paramByte2, paramBoolean2, null);
  }

  public final TagConstant sendRequest(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean, byte paramByte2)
  {
    return sendRequest(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean, paramByte2, false);
  }

  public final TagConstant sendRequest(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean)
  {
    return sendRequest(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramResponseCallback, paramObject2, paramBoolean, (byte)1);
  }

  /**
   * Answers a request received earlier by passing back the token given to the content handler. The
   * token must be an ElapsedTimer still held in receivedTokens; otherwise category1Sub2 is
   * returned and nothing is sent.
   */
  public final TagConstant sendResponse(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, Object paramObject2, boolean paramBoolean1, byte paramByte2, boolean paramBoolean2, Profile paramProfile)
  {
    int i = 0;
    int j = 32;
    if (paramBoolean2)
      j |= 64;
    if ((paramObject2 == null) || (!(paramObject2 instanceof ElapsedTimer)))
    {
      log.error("must pass token from requestReceived() back to sendResponse()");
      return TagConstant.category1Sub2;
    }
    // Removing the token consumes it, so a second response, or a response after a negative sendAck
    // or a timeout, is refused.
    synchronized (receivedTokens)
    {
      if (receivedTokens.remove(paramObject2) == null)
      {
        log.error("must pass token from requestReceived() back to sendResponse()");
        return TagConstant.category1Sub2;
      }
    }
    ElapsedTimer localElapsedTimer = (ElapsedTimer)paramObject2;
    // The response reuses the request's packet id so the peer can match it against its own pending
    // entry.
    short s = localElapsedTimer.priority;
    if (LogCanvas.isDebugEnabled())
    {
      log.debug(new StringBuffer().append("Sending response [contentId: ").append(paramShort1).append(", commandId: ").append(paramShort2).append("] to ").append(paramCompositeId).toString());
      log.debug(new StringBuffer().append("  response to packetId ").append(s).toString());
    }
    // No callback or token is registered, so a response is never tracked as pending here.
    return sendPacket(paramByte1, paramCompositeId, paramShort1, paramShort2, s, paramObject1, null, null, paramBoolean1, paramByte2, (short)j, paramProfile);
  }

  public final TagConstant sendResponse(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, Object paramObject2, boolean paramBoolean1, byte paramByte2, boolean paramBoolean2)
  {
    return sendResponse(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramObject2, paramBoolean1, paramByte2, paramBoolean2, null);
  }

  public final TagConstant sendResponse(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, Object paramObject2, boolean paramBoolean, byte paramByte2)
  {
    return sendResponse(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramObject2, paramBoolean, paramByte2, false);
  }

  public final TagConstant sendResponse(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, Object paramObject2, boolean paramBoolean)
  {
    return sendResponse(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramObject2, paramBoolean, (byte)1);
  }

  public final TagConstant sendResponse(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, Object paramObject1, Object paramObject2)
  {
    return sendResponse(paramByte1, paramCompositeId, paramShort1, paramShort2, paramObject1, paramObject2, false, (byte)1);
  }

  /**
   * Settles a token from a received packet: a positive ack sends opcode 1 with the token's packet
   * id, a negative one sends a nack with the given reason. Tokens that are not ElapsedTimers, or
   * not registered, produce zeroValue and no packet.
   */
  public final TagConstant sendAck(byte paramByte1, Object paramObject, boolean paramBoolean, byte paramByte2)
  {
    if ((paramObject != null) && ((paramObject instanceof ElapsedTimer)))
    {
      ElapsedTimer localElapsedTimer = (ElapsedTimer)paramObject;
      synchronized (receivedTokens)
      {
        // A token already answered or expired has left the map, so a late ack is silently dropped.
        if (!receivedTokens.containsKey(paramObject))
          return TagConstant.zeroValue;
        // A positive ack is not sent for a token whose enabled field is false.
        if ((paramBoolean) && (!localElapsedTimer.enabled))
          return TagConstant.zeroValue;
        // A persistent token stays registered after a positive ack, which keeps it open for a
        // later sendResponse; a negative ack always removes it.
        if ((!localElapsedTimer.persistent) || (!paramBoolean))
          receivedTokens.remove(paramObject);
      }
      if (paramBoolean)
      {
        byte b = session.getRelayHint(localElapsedTimer.owner);
        CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), paramByte1);
        // Size 27 covers the header and the single two-byte packet id written next.
        TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)1, 27, localCompositeId, localElapsedTimer.owner, b);
        synchronized (streamLock)
        {
          try
          {
            localTransportHeader.writeTo(outputStream);
            outputStream.writeShort(localElapsedTimer.priority);
            outputStream.flush();
          }
          catch (IOException localIOException)
          {
            log.warn("failed to send ack");
            return TagConstant.category4Sub7;
          }
        }
        return TagConstant.zeroValue;
      }
      // The nack reaches the peer under the token's packet id so its pending entry fails with this
      // reason.
      return sendNack(paramByte1, localElapsedTimer.owner, localElapsedTimer.priority, paramByte2);
    }
    return TagConstant.zeroValue;
  }

  /**
   * Sends a positive ack with reason 0 for the token.
   */
  public final TagConstant sendAck(byte paramByte, CompositeId paramCompositeId, Object paramObject)
  {
    return sendAck(paramByte, paramObject, true, (byte)0);
  }

  /**
   * Reads the packet id and the combined flags/priority word, rejects fragmented packets and hands
   * the rest to decodeContent. The word packs flags above two priority bits, e.g. 0x0006 gives
   * flags 1 and priority 2. Returns false, with the code in the array, when reading or content
   * handling failed.
   */
  public final boolean readPacketHeader(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    boolean bool = LogCanvas.isDebugEnabled();
    short s1;
    short s2;
    try
    {
      s1 = paramDataInputStream.readShort();
      if (bool)
        log.debug(new StringBuffer().append("Received packet id ").append(s1).toString());
      s2 = paramDataInputStream.readShort();
      if (bool)
        log.debug(new StringBuffer().append("Received flags ").append(s2 >> 2).append(" and priority ").append(s2 & 0x3).toString());
    }
    catch (IOException localIOException1)
    {
      log.warn("failed to read packet identifer or packet flags/priority");
      paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
      return false;
    }
    // Shifting drops the priority bits so the flag tests below use the same bit values as the
    // sending side.
    short s3 = (short)(s2 >> 2);
    // Flag 0x2 is answered with reason 32, which describeError names as fragment reassembly
    // unsupported.
    if ((s3 & 0x2) != 0)
    {
      sendNack(currentHeader.destination.getCode(), currentHeader.source, s1, (byte)32);
      paramArrayOfTagConstant[0] = TagConstant.category5Sub4;
      return false;
    }
    // decodeContent answers its own failures with nacks and then returns zeroValue, so only read
    // and handler errors make this method return false.
    paramArrayOfTagConstant[0] = decodeContent(currentHeader, s1, s3, paramDataInputStream);
    if (TagConstant.isFlagged(paramArrayOfTagConstant[0]))
    {
      log.warn(new StringBuffer().append("Failed to process payload: ").append(paramArrayOfTagConstant[0]).toString());
      return false;
    }
    return true;
  }

  /**
   * An ack carries a run of two-byte packet ids; each matching pending entry notifies its
   * callback, and unknown ids are logged and skipped.
   */
  private boolean processAck(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    // Example: a payload of 6 bytes holds 3 ids; an odd trailing byte is left unread.
    int i = currentHeader.getPayloadSize() / 2;
    for (int j = 0; j < i; j++)
    {
      short s;
      try
      {
        s = paramDataInputStream.readShort();
      }
      catch (IOException localIOException)
      {
        log.warn("Failed to read packet id from ack packet");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      CacheEntry localCacheEntry;
      synchronized (pendingPackets)
      {
        localCacheEntry = (CacheEntry)pendingPackets.get(s);
        if (localCacheEntry == null)
        {
          log.warn(new StringBuffer().append("Received ack for unknown packet id ").append(s).toString());
          continue;
        }
      }
      // Entries for requests stay pending after the ack and only get their timer refreshed, so
      // they are still found when the response arrives; other entries are removed.
      if (localCacheEntry.useSecondaryTimeout)
      {
        localCacheEntry.markTouched();
      }
      else
      {
        synchronized (pendingPackets)
        {
          pendingPackets.remove(s);
        }
      }
      // clearTarget is called once onResult has run for this ack.
      if (localCacheEntry.target != null)
      {
        localCacheEntry.target.onResult(currentHeader.source, localCacheEntry.key);
        localCacheEntry.clearTarget();
      }
      if (LogCanvas.isDebugEnabled())
        log.debug(new StringBuffer().append("Processed ACK for packet id [").append(s).append("], token [").append(localCacheEntry.key).append("]").toString());
    }
    return true;
  }

  /**
   * A nack carries records of an id, an eight-byte address and a reason byte; each matching
   * pending entry is removed and its callback gets the reason.
   */
  private boolean processNack(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    // Each record is 2 + 8 + 1 = 11 bytes, the same layout sendNack writes, so a 22-byte payload
    // holds two records.
    int i = currentHeader.getPayloadSize() / 11;
    for (int j = 0; j < i; j++)
    {
      short s;
      try
      {
        s = paramDataInputStream.readShort();
      }
      catch (IOException localIOException1)
      {
        log.warn("Failed to read packet id from nack packet");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      byte[] arrayOfByte = new byte[8];
      try
      {
        paramDataInputStream.readFully(arrayOfByte);
      }
      catch (IOException localIOException2)
      {
        log.warn("Failed to read failure address from nack packet");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      byte b;
      try
      {
        b = paramDataInputStream.readByte();
      }
      catch (IOException localIOException3)
      {
        log.warn("Failed to read reason code from nack packet");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      CacheEntry localCacheEntry;
      synchronized (pendingPackets)
      {
        // The entry is removed even though the nack may be for a packet that was only partly
        // delivered; no retry is made.
        localCacheEntry = (CacheEntry)pendingPackets.remove(s);
        if (localCacheEntry == null)
        {
          log.warn(new StringBuffer().append("Received nack for unknown packet id ").append(s).toString());
          continue;
        }
      }
      long l = 0L;
      if (b == 64)
        l = System.currentTimeMillis();
      if (transportObserver != null)
        transportObserver.handleNack(currentHeader, b);
      if (localCacheEntry.target != null)
        localCacheEntry.target.onResultWithCode(currentHeader.source, localCacheEntry.key, b);
      if (LogCanvas.isDebugEnabled())
        log.debug(new StringBuffer().append("Processes NACK for packet id [").append(s).append("], token [").append(localCacheEntry.key).append("], reason ").append(b).toString());
    }
    return true;
  }

  /**
   * Handles both directions of a ping: a request (flag bit 0 clear) is echoed back with bit 0 set,
   * and a reply settles the pending entry stored under its packet id. Flag 0x2 means a list of
   * eight-byte addresses follows and is echoed back unchanged.
   */
  private boolean processPing(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    short s1;
    try
    {
      s1 = paramDataInputStream.readShort();
    }
    catch (IOException localIOException1)
    {
      log.warn("Failed to read packet id from ping packet");
      paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
      return false;
    }
    short s2;
    try
    {
      s2 = paramDataInputStream.readShort();
    }
    catch (IOException localIOException2)
    {
      log.warn("Failed to read flags from ping packet");
      paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
      return false;
    }
    boolean bool = LogCanvas.isDebugEnabled();
    if (bool)
      log.debug(new StringBuffer().append("Received ping packet id ").append(s1).toString());
    int i = 0;
    ObjectList localObjectList = null;
    if ((s2 & 0x2) != 0)
    {
      // The payload minus the id and flags words is split into eight-byte addresses, e.g. a
      // 20-byte payload gives (20 - 4) / 8 = 2.
      i = (currentHeader.getPayloadSize() - 2 - 2) / 8;
      if (i < 0)
      {
        log.warn("Invalid ping link address count");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      localObjectList = new ObjectList();
      byte[] arrayOfByte = new byte[8];
      for (int k = 0; k < i; k++)
      {
        try
        {
          paramDataInputStream.readFully(arrayOfByte, 0, 8);
        }
        catch (IOException localIOException3)
        {
          log.warn("Failed to read ping link address");
          paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
          return false;
        }
        CompositeId localCompositeId = new CompositeId();
        localCompositeId.readFrom(arrayOfByte);
        localObjectList.add(localCompositeId);
      }
    }
    // Flag bit 0 marks a ping reply; anything else is a request that gets echoed back
    if ((s2 & 0x1) == 0)
    {
      byte b = session.getRelayHint(currentHeader.source);
      // The reply swaps the two addresses of the request and keeps its packet size, since it
      // carries the same number of bytes back.
      TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)3, currentHeader.packetSize, currentHeader.destination, currentHeader.source, b);
      if (bool)
        log.debug(new StringBuffer().append("Sending ping reply to packet id ").append(s1).toString());
      // Setting bit 0 marks the echo as a reply so the sender's handler takes the settling branch
      // instead of replying again.
      short s3 = (short)(s2 | 0x1);
      synchronized (streamLock)
      {
        if (bool)
          log.debug(new StringBuffer().append("ping header: ").append(localTransportHeader).toString());
        try
        {
          localTransportHeader.writeTo(outputStream);
          outputStream.writeShort(s1);
          outputStream.writeShort(s3);
          if ((s3 & 0x2) != 0)
            for (int j = 0; j < i; j++)
              ((CompositeId)localObjectList.get(j)).writeToStream(outputStream);
          outputStream.flush();
          return true;
        }
        catch (IOException localIOException4)
        {
          log.warn("Failed to send ping reply");
          paramArrayOfTagConstant[0] = TagConstant.category4Sub7;
          return false;
        }
      }
    }
    // Reached only for replies, since the request branch returns from inside the lock.
    CacheEntry localCacheEntry;
    synchronized (pendingPackets)
    {
      localCacheEntry = (CacheEntry)pendingPackets.remove(s1);
    }
    // onResult is called on the target without a null check.
    if (localCacheEntry != null)
      localCacheEntry.target.onResult(currentHeader.source, localCacheEntry.key);
    else
      log.warn(new StringBuffer().append("Received ping response for unknown packet id ").append(s1).toString());
    return true;
  }

  /**
   * Each listed id refreshes its pending entry's timer so checkTimeouts does not fail it; the
   * entry stays pending and no callback runs.
   */
  private boolean processPartialAck(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    int i = currentHeader.getPayloadSize() / 2;
    for (int j = 0; j < i; j++)
    {
      short s;
      try
      {
        s = paramDataInputStream.readShort();
      }
      catch (IOException localIOException)
      {
        log.warn("Failed to read packet id from partial ack packet");
        paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
        return false;
      }
      CacheEntry localCacheEntry;
      synchronized (pendingPackets)
      {
        localCacheEntry = (CacheEntry)pendingPackets.get(s);
        if (localCacheEntry == null)
        {
          log.warn(new StringBuffer().append("Received ack for unknown packet id ").append(s).toString());
          continue;
        }
      }
      localCacheEntry.touch();
      if (LogCanvas.isDebugEnabled())
        log.debug(new StringBuffer().append("Processes PACK for packet id [").append(s).append("], token [").append(localCacheEntry.key).append("]").toString());
    }
    return true;
  }

  /**
   * Handles status packets: a status response (flag 0x8) must match a pending entry, a list of ids
   * (flag 0x2) settles or fails pending packets to this peer, and a status request (0x4) or an ack
   * request (0x1) is answered.
   */
  private boolean processStatus(TagConstant[] paramArrayOfTagConstant, DataInputStream paramDataInputStream)
  {
    short s1;
    short s2;
    try
    {
      s1 = paramDataInputStream.readShort();
      s2 = paramDataInputStream.readShort();
    }
    catch (IOException localIOException1)
    {
      log.error("Failed to read packet id and flags from 'status' packet");
      paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
      return false;
    }
    // A response for an id no longer pending is dropped with plainCategory1Sub1 but still counts
    // as handled.
    if ((s2 & 0x8) != 0)
      synchronized (pendingPackets)
      {
        if (!pendingPackets.containsKey(s1))
        {
          log.warn(new StringBuffer().append("Ignoring an unexpected status response with packet id ").append(s1).toString());
          paramArrayOfTagConstant[0] = TagConstant.plainCategory1Sub1;
          return true;
        }
      }
    if ((s2 & 0x2) != 0)
    {
      IntObjectMap localIntObjectMap = new IntObjectMap();
      // The count works out to the number of ids: a payload of 4 + 2n bytes gives (4 + 2n - 3) /
      // 2, which integer division rounds to n, e.g. 10 bytes gives 3.
      int i = (currentHeader.getPayloadSize() - 2 - 1) / 2;
      for (int j = 0; j < i; j++)
      {
        short s3;
        try
        {
          s3 = paramDataInputStream.readShort();
        }
        catch (IOException localIOException2)
        {
          log.warn("Failed to read packet id from status packet");
          paramArrayOfTagConstant[0] = TagConstant.category4Sub8;
          return false;
        }
        localIntObjectMap.put(s3, this);
      }
      // The response's own id is added so the status request being answered is not timed out by
      // the check that follows.
      if ((s2 & 0x8) != 0)
        localIntObjectMap.put(s1, this);
      // Pending packets to this peer that the peer no longer lists are timed out at once
      ItemCollection localItemCollection = new ObjectList();
      synchronized (pendingPackets)
      {
        int k = pendingPackets.size;
        for (int m = 0; m < k; m++)
        {
          CacheEntry localCacheEntry = (CacheEntry)pendingPackets.getValue(m);
          // Only entries sent to this peer under the same local code are compared against the
          // list; others are left alone.
          if ((localCacheEntry.policy.equals(currentHeader.source)) && (localCacheEntry.kind == currentHeader.destination.getCode()))
          {
            short s4 = (short)pendingPackets.getKey(m);
            if (localIntObjectMap.containsKey(s4))
            {
              localCacheEntry.touch();
              if (LogCanvas.isDebugEnabled())
                log.debug(new StringBuffer().append("received partial ack for packet id ").append(s4).append(", token ").append(localCacheEntry.key).toString());
            }
            else
            {
              if (LogCanvas.isDebugEnabled())
                log.debug(new StringBuffer().append("Time-out pending packet immediately as its packet id is not in STATUS list, token ").append(localCacheEntry.key).toString());
              localItemCollection.add(localCacheEntry);
              pendingPackets.removeAt(m);
              m--;
              k--;
            }
          }
        }
      }
      ElementIterator localElementIterator = localItemCollection.iterator();
      while (localElementIterator.hasMore())
      {
        CacheEntry localCacheEntry = (CacheEntry)localElementIterator.next();
        if (localCacheEntry.target != null)
          localCacheEntry.target.onError(localCacheEntry.policy, localCacheEntry.key);
      }
    }
    // Any status packet, once the list is processed, tells the observer the peer is connected.
    if (transportObserver != null)
      transportObserver.handleConnected(currentHeader);
    // Only one of the three replies is made, with a response taking precedence over a status
    // request and a status request over a plain ack request.
    if ((s2 & 0x8) != 0)
    {
      CacheEntry localCacheEntry;
      synchronized (pendingPackets)
      {
        localCacheEntry = (CacheEntry)pendingPackets.remove(s1);
      }
      if (localCacheEntry != null)
        localCacheEntry.target.onResult(currentHeader.source, localCacheEntry.key);
      else
        log.warn(new StringBuffer().append("Received status response for unknown packet id ").append(s1).toString());
    }
    else if ((s2 & 0x4) != 0)
    {
      // The reply reuses the peer's packet id, sets the response flag, includes our own open token
      // ids only if the peer sent its list, and takes the two state bits from flagsSource.
      sendStatus(currentHeader.destination.getCode(), currentHeader.source, null, null, (s2 & 0x2) != 0, (flagsSource != null) ? flagsSource.isEnabled() : false, (flagsSource != null) ? flagsSource.isReady() : false, true, s1);
    }
    else if ((s2 & 0x1) != 0)
    {
      byte b = session.getRelayHint(currentHeader.source);
      // A plain ack with size 27, written like the one in sendAck.
      TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)1, 27, currentHeader.destination, currentHeader.source, b);
      synchronized (streamLock)
      {
        try
        {
          localTransportHeader.writeTo(outputStream);
          outputStream.writeShort(s1);
          outputStream.flush();
          return true;
        }
        catch (IOException localIOException3)
        {
          log.warn("failed to send ack");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Reads the optional sequence number and the codec chain, stacks a decoder for each codec, then
   * reads the content and command ids and passes the stream to a handler. The handler method
   * called depends on the flags: handleUpdate for responses, handleStore for requests and
   * handleFetch for plain data. Failures found here are nacked to the peer and return zeroValue;
   * only read failures of the sequence number, chain length or content ids return category4Sub8.
   */
  private TagConstant decodeContent(TransportHeader paramTransportHeader, short paramShort1, short paramShort2, DataInputStream paramDataInputStream)
  {
    int i = 0;
    short s1 = 0;
    // Flag 0x8 is the sequence flag that sendPacket also tests before writing a sequence number.
    if ((paramShort2 & 0x8) != 0)
      try
      {
        s1 = paramDataInputStream.readShort();
      }
      catch (IOException localIOException1)
      {
        log.warn("Failed to read packet sequence number");
        return TagConstant.category4Sub8;
      }
    byte b;
    try
    {
      b = paramDataInputStream.readByte();
    }
    catch (IOException localIOException2)
    {
      log.warn("Failed to read codec chain length");
      return TagConstant.category4Sub8;
    }
    ItemCollection localItemCollection = new ObjectList();
    int j = 1;
    // The loop reads descriptors while the length byte read above is still positive.
    while (b > 0)
    {
      int k;
      try
      {
        k = paramDataInputStream.readByte();
      }
      catch (IOException localIOException3)
      {
        log.warn("Failed to read codec chain descriptor");
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)50);
        j = 0;
        break;
      }
      b = (byte)(b - 1);
      short s2 = (short)k;
      // A descriptor with the top three bits set continues in the next byte
      if ((k & 0xE0) == 224)
      {
        // A first byte of a two-byte descriptor with nothing left in the count is a broken chain,
        // nacked with reason 50 (invalid codec descriptor).
        if (b == 0)
        {
          log.warn("Codec chain descriptor ended unexpectedly");
          sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)50);
          j = 0;
          break;
        }
        try
        {
          k = paramDataInputStream.readByte();
        }
        catch (IOException localIOException4)
        {
          log.warn("Failed to read codec chain descriptor");
          sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)50);
          j = 0;
          break;
        }
        // The two bytes form one codec id with the first byte high, the reverse of writeCodecId's
        // writeShort.
        s2 = (short)(s2 << 8 | k);
      }
      localItemCollection.add(new Short(s2));
    }
    boolean bool = LogCanvas.isDebugEnabled();
    TagConstant[] arrayOfTagConstant = new TagConstant[1];
    arrayOfTagConstant[0] = TagConstant.zeroValue;
    byte[] arrayOfByte = null;
    // The peer's key comes from its endpoint profile; with no profile the key stays null and only
    // codec 32 can be decoded.
    Profile localProfile = session.getEndpointInfo(paramTransportHeader.destination.getCode(), paramTransportHeader.source);
    if (localProfile != null)
      arrayOfByte = localProfile.publicKey;
    InputStream localInputStream = paramDataInputStream;
    ElementIterator localElementIterator = localItemCollection.iterator();
    while ((j != 0) && (localElementIterator.hasMore()))
    {
      short s3 = ((Short)localElementIterator.next()).shortValue();
      boolean bool1 = false;
      InputStream localInputStream1 = null;
      // Decoders are stacked in the order the descriptors were read, each wrapping the stream
      // built so far, which mirrors the reverse order in which sendPacket wrote them. Codec 32
      // needs no key; 96, 97 and 64 need the peer's key, and only 64 sets the flag that exempts
      // the packet from the unencrypted check further down.
      switch (s3)
      {
      case 32:
        localInputStream1 = createDecoder(s3, arrayOfByte, localInputStream);
        break;
      case 96:
        bool1 = true;
        if (arrayOfByte != null)
          localInputStream1 = createDecoder(s3, arrayOfByte, localInputStream);
        break;
      case 97:
        bool1 = true;
        if (arrayOfByte != null)
          localInputStream1 = createDecoder(s3, arrayOfByte, localInputStream);
        break;
      case 64:
        i = 1;
        bool1 = true;
        if (arrayOfByte != null)
          localInputStream1 = createDecoder(s3, arrayOfByte, localInputStream);
        break;
      default:
        log.warn(new StringBuffer().append("Unknown codec id ").append(s3).toString());
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)48);
        j = 0;
      }
      if (j == 0)
        break;
      // A codec that needs a key from a peer without one is refused with reason 49 before any
      // payload byte is read.
      if ((bool1) && (arrayOfByte == null))
      {
        log.warn(new StringBuffer().append("received message from unknown endpoint ").append(paramTransportHeader.source).toString());
        int m = 49;
        if (arrayOfTagConstant[0] == TagConstant.category1Sub5)
          m = 26;
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)m);
        j = 0;
        break;
      }
      // createDecoder may return null; that is also refused with reason 49.
      if (localInputStream1 == null)
      {
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)49);
        j = 0;
        break;
      }
      localInputStream = localInputStream1;
    }
    TagConstant localTagConstant = TagConstant.zeroValue;
    if (j == 0)
      return localTagConstant;
    if (bool)
      log.debug(new StringBuffer().append("codec chain built with ").append(localItemCollection.size()).append(" codecs ").append(localItemCollection).toString());
    short s4;
    short s5;
    try
    {
      // The content and command ids are read through the full decoder chain, so they are already
      // decoded.
      DataInputStream localDataInputStream = localInputStream instanceof DataInputStream ? (DataInputStream)localInputStream : new DataInputStream(localInputStream);
      s4 = localDataInputStream.readShort();
      s5 = localDataInputStream.readShort();
    }
    catch (IOException localIOException5)
    {
      log.warn("Failed to read packet content identifier");
      return TagConstant.category4Sub8;
    }
    if (bool)
      log.debug(new StringBuffer().append("Received content id ").append(s4).append(", command id ").append(s5).toString());
    // Unencrypted data from an endpoint with a shared key is only accepted for registered ids or from the null address
    if ((i == 0) && (arrayOfByte != null))
    {
      TagConstant localTagConstant1;
      synchronized (statusRequests)
      {
        ItemCollection localItemCollection1 = (ObjectList)statusRequests.get(s4);
        if (((localItemCollection1 == null) || ((!localItemCollection1.contains(new Integer(s5))) && (!localItemCollection1.contains(new Integer(-1))))) && ((paramTransportHeader.source.serial != 0) || (paramTransportHeader.source.getCode() != 0)))
        {
          log.warn(new StringBuffer().append("Received unencrypted data (content id ").append(s4).append(", command id ").append(s5).append(") from endpoint with which we share an encryption key (").append(paramTransportHeader.source.getType()).append("-").append(paramTransportHeader.source.serial).append("-").append(paramTransportHeader.source.getCode()).append(") => ignoring data").toString());
          sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)49);
          localTagConstant1 = TagConstant.zeroValue;
          return localTagConstant1;
        }
      }
    }
    // Example: content id 256 and code 3 give k = 0x01000003 and m = 0x01000000. The per-peer
    // table is tried with k, then m, then 0xFFFF0003, then -65536 (0xFFFF0000); the default table
    // with k, then m, then defaultContentHandler.
    int k = s4 << 16 | paramTransportHeader.destination.getCode();
    int m = s4 << 16 | 0;
    StreamHandler localStreamHandler = null;
    synchronized (contentHandlersByEndpoint)
    {
      IntObjectMap localIntObjectMap = (IntObjectMap)contentHandlersByEndpoint.get(paramTransportHeader.source);
      // Each assignment inside the condition stops the chain as soon as a lookup finds a handler.
      if ((localIntObjectMap != null) && ((localStreamHandler = (StreamHandler)localIntObjectMap.get(k)) == null) && ((localStreamHandler = (StreamHandler)localIntObjectMap.get(m)) == null) && ((localStreamHandler = (StreamHandler)localIntObjectMap.get(0xFFFF0000 | paramTransportHeader.destination.getCode())) == null))
        localStreamHandler = (StreamHandler)localIntObjectMap.get(-65536);
    }
    if (localStreamHandler == null)
      synchronized (defaultContentHandlers)
      {
        if (((localStreamHandler = (StreamHandler)defaultContentHandlers.get(k)) == null) && ((localStreamHandler = (StreamHandler)defaultContentHandlers.get(m)) == null))
          localStreamHandler = defaultContentHandler;
      }
    // Without any handler the packet is nacked with reason 24 (content handler unavailable) and
    // the payload is left unread.
    if (localStreamHandler == null)
    {
      log.warn("No content handler available => ignoring data");
      sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)24);
      return TagConstant.zeroValue;
    }
    if ((paramShort2 & 0x8) != 0)
    {
      if (bool)
        log.debug(new StringBuffer().append("Received sequence number").append(s1).toString());
      // A sequence number with the high bit set is always accepted; otherwise its low 15 bits must
      // match the session's zero id. Example: zero id 5 accepts 5 and 0x8005 but nacks 6 with
      // reason 64 (out of order).
      if (((s1 & 0x8000) == 0) && (s1 != (short)(session.getZeroId() & 0x7FFF)))
      {
        log.warn("Received packet out of order");
        sendNack(paramTransportHeader.destination.getCode(), paramTransportHeader.source, paramShort1, (byte)64);
        return TagConstant.zeroValue;
      }
    }
    Object localObject1 = null;
    // A response settles the pending entry with the same id before the handler sees the data, and
    // the handler gets the caller's original token.
    if ((paramShort2 & 0x20) != 0)
    {
      CacheEntry localCacheEntry = null;
      // With flag 0x80 set the entry is not looked up, so the response is logged as unknown and no
      // handler is called.
      if ((paramShort2 & 0x80) == 0)
        synchronized (pendingPackets)
        {
          localCacheEntry = (CacheEntry)pendingPackets.remove(paramShort1);
        }
      if (localCacheEntry == null)
      {
        log.warn(new StringBuffer().append("Received response for unknown packet id ").append(paramShort1).toString());
      }
      else
      {
        localObject1 = localCacheEntry.key;
        if (localCacheEntry.target != null)
          localCacheEntry.target.onResult(paramTransportHeader.source, localObject1);
        log.info(describePacket(false, paramTransportHeader, s4, s5, null, localObject1, false, (byte)1, paramShort2, paramShort1, (short)0));
        if (bool)
          log.debug(new StringBuffer().append("passing response to content handler, original token: ").append(localObject1).toString());
        arrayOfTagConstant[0] = localStreamHandler.handleUpdate(localObject1, paramTransportHeader, s4, s5, localInputStream);
      }
    }
    else if ((paramShort2 & 0x10) != 0)
    {
      // A request gets a fresh token registered before the handler runs, so the handler can answer
      // through sendResponse or sendAck right away; flag 0x1 is passed in as one of its two
      // booleans.
      ElapsedTimer localElapsedTimer = new ElapsedTimer(paramTransportHeader.source, paramShort1, true, (paramShort2 & 0x1) != 0, paramTransportHeader.destination.getCode());
      synchronized (receivedTokens)
      {
        receivedTokens.put(localElapsedTimer, localElapsedTimer);
      }
      localObject1 = localElapsedTimer;
      if (bool)
        log.debug("passing request to content handler");
      log.info(describePacket(false, paramTransportHeader, s4, s5, null, localObject1, false, (byte)1, paramShort2, paramShort1, (short)0));
      arrayOfTagConstant[0] = localStreamHandler.handleStore(localObject1, paramTransportHeader, s4, s5, localInputStream);
    }
    else
    {
      // Plain data gets a token only when the sender asked for an ack; otherwise the handler
      // receives a null token.
      if ((paramShort2 & 0x1) != 0)
      {
        ElapsedTimer localElapsedTimer = new ElapsedTimer(paramTransportHeader.source, paramShort1, false, true, paramTransportHeader.destination.getCode());
        synchronized (receivedTokens)
        {
          receivedTokens.put(localElapsedTimer, localElapsedTimer);
          localObject1 = localElapsedTimer;
        }
      }
      if (bool)
        log.debug("passing data to content handler");
      log.info(describePacket(false, paramTransportHeader, s4, s5, null, localObject1, false, (byte)1, paramShort2, paramShort1, (short)0));
      arrayOfTagConstant[0] = localStreamHandler.handleFetch(localObject1, paramTransportHeader, s4, s5, localInputStream);
    }
    if (bool)
      log.debug(new StringBuffer().append("...content handler returned result code: ").append(arrayOfTagConstant[0]).toString());
    return arrayOfTagConstant[0];
  }

  /**
   * Writes a nack for one packet id with the given reason; the record layout (id, our own
   * eight-byte address, reason) is the one processNack reads.
   */
  private TagConstant sendNack(byte paramByte1, CompositeId paramCompositeId, short paramShort, byte paramByte2)
  {
    CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), paramByte1);
    byte b = session.getRelayHint(paramCompositeId);
    // Size 36 is the header plus the 2 + 8 + 1 = 11 bytes written below.
    TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)2, 36, localCompositeId, paramCompositeId, b);
    log.info(describePacket(true, localTransportHeader, (short)0, (short)0, null, null, false, (byte)1, (short)0, paramShort, (short)paramByte2));
    synchronized (streamLock)
    {
      try
      {
        localTransportHeader.writeTo(outputStream);
        outputStream.writeShort(paramShort);
        localCompositeId.writeToStream(outputStream);
        outputStream.write(paramByte2);
        outputStream.flush();
        return TagConstant.zeroValue;
      }
      catch (IOException localIOException)
      {
        log.warn("Failed to send nack");
        return TagConstant.category4Sub7;
      }
    }
  }

  /**
   * Public entry point; it never marks the packet as a status response and always allocates a new
   * packet id.
   */
  public final TagConstant sendStatus(byte paramByte, CompositeId paramCompositeId, ResponseCallback paramResponseCallback, Object paramObject, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    return sendStatus(paramByte, paramCompositeId, paramResponseCallback, paramObject, paramBoolean1, paramBoolean2, paramBoolean3, false, session.allocateId());
  }

  /**
   * Builds and sends a status packet whose flags mirror processStatus: 0x2 includes open token
   * ids, 0x5 asks for both an ack and a status reply when a callback is given, 0x10 and 0x20 carry
   * the two state bits and 0x8 marks a response.
   */
  private TagConstant sendStatus(byte paramByte, CompositeId paramCompositeId, ResponseCallback paramResponseCallback, Object paramObject, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, short paramShort)
  {
    // Example: a list and a callback give 2 | 5 = 7; adding the first state bit gives 0x17.
    short s = 0;
    if (paramBoolean1)
      s = 2;
    if (paramResponseCallback != null)
      s = (short)(s | 0x5);
    if (paramBoolean2)
      s = (short)(s | 0x10);
    if (paramBoolean3)
      s = (short)(s | 0x20);
    if (paramBoolean4)
      s = (short)(s | 0x8);
    ItemCollection localItemCollection = new ObjectList();
    if (paramBoolean1)
      synchronized (receivedTokens)
      {
        for (int i = 0; i < receivedTokens.size; i++)
        {
          ElapsedTimer localElapsedTimer = (ElapsedTimer)receivedTokens.getValue(i);
          if ((localElapsedTimer.owner.equals(paramCompositeId)) && (localElapsedTimer.kind == paramByte))
            localItemCollection.add(new Short(localElapsedTimer.priority));
        }
      }
    // Header plus the packet id and flags words plus two bytes per listed id, e.g. three open
    // tokens give 29 + 6 = 35.
    int j = 29 + 2 * localItemCollection.size();
    byte b = session.getRelayHint(paramCompositeId);
    CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), paramByte);
    TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)5, j, localCompositeId, paramCompositeId, b);
    if (paramResponseCallback != null)
      synchronized (pendingPackets)
      {
        // Registered before the write so a fast reply finds it; content id -1 and a false fifth
        // argument mark it as a non-request entry.
        pendingPackets.put(paramShort, new CacheEntry(paramResponseCallback, paramObject, paramCompositeId, (short)-1, false, paramByte));
      }
    log.info(describePacket(true, localTransportHeader, (short)0, (short)0, paramResponseCallback, paramObject, false, (byte)1, (short)0, paramShort, (short)0));
    synchronized (streamLock)
    {
      try
      {
        localTransportHeader.writeTo(outputStream);
        outputStream.writeShort(paramShort);
        outputStream.writeShort(s);
        ElementIterator localElementIterator = localItemCollection.iterator();
        while (localElementIterator.hasMore())
        {
          Short localShort = (Short)localElementIterator.next();
          outputStream.writeShort(localShort.shortValue());
        }
        outputStream.flush();
      }
      catch (IOException localIOException)
      {
        log.warn("failed to send status");
        // A failed write removes the pending entry again, so the callback is never called for it.
        synchronized (pendingPackets)
        {
          pendingPackets.remove(paramShort);
        }
        return TagConstant.category4Sub7;
      }
    }
    return TagConstant.zeroValue;
  }

  /**
   * Fails every pending packet with the given reason, reporting the local address built from each
   * entry's code.
   */
  public final void cancelPending(byte paramByte)
  {
    CacheEntry localCacheEntry;
    while ((localCacheEntry = pollPending()) != null)
      if (localCacheEntry.target != null)
      {
        CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), localCacheEntry.kind);
        localCacheEntry.target.onResultWithCode(localCompositeId, localCacheEntry.key, paramByte);
      }
  }

  /**
   * Takes one entry at a time so the lock is not held while callbacks run; callbacks that add new
   * pending packets will also be polled by the loop above.
   */
  private CacheEntry pollPending()
  {
    CacheEntry localCacheEntry = null;
    synchronized (pendingPackets)
    {
      if (pendingPackets.size > 0)
        localCacheEntry = (CacheEntry)pendingPackets.removeAt(0);
    }
    return localCacheEntry;
  }

  /**
   * Fails and removes every pending entry that belongs to the given callback, calling onError
   * while the pendingPackets lock is held.
   */
  public final void cancelForListener(ResponseCallback paramResponseCallback)
  {
    synchronized (pendingPackets)
    {
      int i = pendingPackets.size;
      for (int j = 0; j < i; j++)
      {
        CacheEntry localCacheEntry = (CacheEntry)pendingPackets.getValue(j);
        if (localCacheEntry.target == paramResponseCallback)
        {
          localCacheEntry.target.onError(localCacheEntry.policy, localCacheEntry.key);
          pendingPackets.removeAt(j);
          j--;
          i--;
        }
      }
    }
  }

  /**
   * Builds the whole body in memory before anything is written to the shared stream: packet id,
   * flags with priority, optional sequence number, codec chain length and descriptors, then
   * through the codec stack the content and command ids and the payload. The pending entry is
   * added before the write and removed again if the write fails, when the callback gets reason 19.
   */
  private TagConstant sendPacket(byte paramByte1, CompositeId paramCompositeId, short paramShort1, short paramShort2, short paramShort3, Object paramObject1, ResponseCallback paramResponseCallback, Object paramObject2, boolean paramBoolean, byte paramByte2, short paramShort4, Profile paramProfile)
  {
    TagConstant localTagConstant = TagConstant.zeroValue;
    byte b = session.getRelayHint(paramCompositeId);
    CompositeId localCompositeId = new CompositeId(session.getRelayAddress(), paramByte1);
    TransportHeader localTransportHeader = new TransportHeader((byte)1, (byte)0, 0, localCompositeId, paramCompositeId, b);
    ByteArrayOutputStream localByteSink = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteSink);
    if (paramProfile == null)
      paramProfile = session.getEndpointInfo(paramByte1, paramCompositeId);
    // Disabling encryption clears the key, so no encrypting codec can be built even when a profile
    // has one.
    byte[] arrayOfByte = paramBoolean ? null : paramProfile == null ? null : paramProfile.publicKey;
    int i = 1;
    OutputStream localOutputStream1 = localDataOutputStream;
    ByteArrayOutputStream localByteSink1 = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream1 = new DataOutputStream(localByteSink1);
    boolean bool1;
    if (((bool1 = LogCanvas.isDebugEnabled()) != false) && (paramBoolean))
      log.debug("disabling encryption for this message");
    // The codec list comes from the profile's settings, so a peer without a profile gets no codecs
    // and a plain body.
    ObjectList localObjectList = paramProfile == null ? new ObjectList() : paramProfile.settings;
    int j = localObjectList.size();
    // Codecs are stacked from the last in the chain to the first
    for (int k = j - 1; k >= 0; k--)
    {
      short s = ((Short)localObjectList.get(k)).shortValue();
      OutputStream localOutputStream2 = null;
      boolean bool2 = false;
      switch (s)
      {
      case 32:
        localOutputStream2 = createEncoder(s, arrayOfByte, localOutputStream1);
        break;
      case 96:
        bool2 = true;
        if (arrayOfByte != null)
          localOutputStream2 = createEncoder(s, arrayOfByte, localOutputStream1);
        break;
      case 97:
        bool2 = true;
        if (arrayOfByte != null)
          localOutputStream2 = createEncoder(s, arrayOfByte, localOutputStream1);
        break;
      case 64:
        bool2 = true;
        if (arrayOfByte != null)
          localOutputStream2 = createEncoder(s, arrayOfByte, localOutputStream1);
        break;
      default:
        log.error(new StringBuffer().append("unsupported codecId ").append(s).toString());
        localTagConstant = TagConstant.category5Sub2;
        i = 0;
      }
      if (i == 0)
        break;
      // Encrypting codecs are skipped when encryption is disabled for this message
      if ((!paramBoolean) || (!bool2))
      {
        if ((bool2) && (arrayOfByte == null))
        {
          log.error("trying to encrypt packet, but don't have a key for the endpoint");
          localTagConstant = TagConstant.category1Sub7;
          i = 0;
          break;
        }
        if (localOutputStream2 == null)
        {
          localTagConstant = TagConstant.category5Sub3;
          i = 0;
          break;
        }
        localOutputStream1 = localOutputStream2;
        try
        {
          // Descriptors are written in the same reverse order the encoders are stacked, so the
          // receiver, reading them forwards, stacks its decoders to match.
          writeCodecId(localDataOutputStream1, s);
        }
        catch (IOException localIOException1)
        {
          log.warn("Error writing codec chain descriptor");
          localTagConstant = TagConstant.category4Sub7;
          i = 0;
          break;
        }
      }
    }
    if (i != 0)
    {
      if (bool1)
        log.debug(new StringBuffer().append("Codec chain built with ").append(j).append(" codecs ").append(localObjectList).toString());
      try
      {
        if (bool1)
          log.debug(new StringBuffer().append("Sending packet id ").append(paramShort3).toString());
        localDataOutputStream.writeShort(paramShort3);
        if (bool1)
          log.debug(new StringBuffer().append("Sending flags ").append(paramShort4).append(" and priority ").append(paramByte2 & 0x3).toString());
        // Flags go in the upper bits and the priority in the lowest two, e.g. flags 16 with
        // priority 1 give 65.
        localDataOutputStream.writeShort((short)(paramShort4 << 2 | paramByte2 & 0x3));
        // The sequence number sent is the session's null id; decodeContent checks it against the
        // receiver's zero id.
        if ((paramShort4 & 0x8) != 0)
        {
          short s = session.getNullId();
          if (bool1)
            log.debug(new StringBuffer().append("Sending sequence number ").append(s).toString());
          localDataOutputStream.writeShort(s);
        }
        // The length byte is the number of descriptor bytes, e.g. two one-byte codecs give 2.
        localDataOutputStream.write((byte)localByteSink1.size());
        localDataOutputStream.write(localByteSink1.toByteArray(), 0, localByteSink1.size());
        // Everything from here on passes through the outermost encoder, so the ids are encoded
        // along with the payload.
        DataOutputStream localDataOutputStream2 = localOutputStream1 instanceof DataOutputStream ? (DataOutputStream)localOutputStream1 : new DataOutputStream(localOutputStream1);
        localDataOutputStream2.writeShort(paramShort1);
        localDataOutputStream2.writeShort(paramShort2);
        localDataOutputStream2.flush();
        // A byte array is sent as raw bytes; any other object goes through the Marshaller.
        if ((paramObject1 instanceof byte[]))
        {
          localOutputStream1.write((byte[])paramObject1);
        }
        else
        {
          Marshaller localMarshaller = new Marshaller(localOutputStream1);
          localMarshaller.writeObject(paramObject1);
        }
        localOutputStream1.flush();
        // An encoder that is an IoTask is run after the flush so its output reaches the body
        // buffer before the size is taken.
        if ((localOutputStream1 instanceof IoTask))
          ((IoTask)localOutputStream1).execute();
      }
      catch (IOException localIOException2)
      {
        log.warn("Failed to serialize data");
        localTagConstant = TagConstant.category4Sub7;
        i = 0;
      }
      if (i != 0)
      {
        if (bool1)
          log.debug(new StringBuffer().append("Payload size after codec processing: ").append(localByteSink.size()).toString());
        // The header size adds 25 to the body, e.g. a 40-byte body gives 65.
        localTransportHeader.packetSize = (25 + localByteSink.size());
        log.info(describePacket(true, localTransportHeader, paramShort1, paramShort2, paramResponseCallback, paramObject2, paramBoolean, paramByte2, paramShort4, paramShort3, (short)0));
        // Registered before the write so an ack or response racing back is found; the request flag
        // is passed as the fifth argument, which processAck reads back when deciding whether the
        // entry survives an ack.
        if (paramResponseCallback != null)
        {
          boolean bool3 = (paramShort4 & 0x10) != 0;
          synchronized (pendingPackets)
          {
            pendingPackets.put(paramShort3, new CacheEntry(paramResponseCallback, paramObject2, paramCompositeId, paramShort1, bool3, paramByte1));
          }
        }
        synchronized (streamLock)
        {
          if (bool1)
            log.debug(new StringBuffer().append("send data header: ").append(localTransportHeader).toString());
          try
          {
            localTransportHeader.writeTo(outputStream);
            outputStream.write(localByteSink.toByteArray(), 0, localByteSink.size());
            outputStream.flush();
            return localTagConstant;
          }
          catch (IOException localIOException3)
          {
            log.trace("Failed to send data ", localIOException3);
            log.warn(new StringBuffer().append("Failed to send data, m_outputStream = ").append(outputStream).toString());
            TagConstant localTagConstant2 = TagConstant.category4Sub7;
            // The failure callback gets reason 19 and the local address, not the peer's.
            if (paramResponseCallback != null)
              paramResponseCallback.onResultWithCode(localCompositeId, paramObject2, (byte)19);
            synchronized (pendingPackets)
            {
              pendingPackets.remove(paramShort3);
            }
            return localTagConstant2;
          }
        }
      }
    }
    return localTagConstant;
  }

  // Codec ids with any of the top three bits set are written as two bytes, others as one
  private static void writeCodecId(DataOutputStream paramDataOutputStream, short paramShort)
    throws IOException
  {
    if ((paramShort & 0xE000) != 0)
    {
      paramDataOutputStream.writeShort(paramShort);
      return;
    }
    paramDataOutputStream.write((byte)paramShort);
  }

  /**
   * Wraps the given stream with the encoder for the codec id and key; may return null, which
   * sendPacket reports as category5Sub3.
   */
  public abstract OutputStream createEncoder(short paramShort, byte[] paramArrayOfByte, OutputStream paramOutputStream);

  /**
   * Wraps the given stream with the decoder for the codec id and key; may return null, which
   * decodeContent nacks with reason 49.
   */
  public abstract InputStream createDecoder(short paramShort, byte[] paramArrayOfByte, InputStream paramInputStream);

  /**
   * Logging helper: maps a command id (first argument) within a content id (second argument) to a
   * readable name, falling back to "Unknown (n)" for ids not listed.
   */
  public static String describeMessageType(int paramInt1, int paramInt2)
  {
    switch (paramInt2)
    {
    case 0:
      switch (paramInt1)
      {
      case 0:
        return "message";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 1:
      switch (paramInt1)
      {
      case 0:
        return "message";
      case 1:
        return "challenge";
      case 2:
        return "challenge response";
      case 9:
        return "register relay";
      case 7:
        return "register predefined service response";
      case 6:
        return "register predefined service";
      case 4:
        return "register Diffie-Hellman";
      case 5:
        return "register Diffie-Hellman";
      case 3:
        return "re-register";
      case 8:
        return "registration invalid";
      case 10:
        return "challenge invalid";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 3:
      switch (paramInt1)
      {
      case 1:
        return "register Diffie-Hellman";
      case 2:
        return "register Diffie-Hellman response";
      case 0:
        return "unkown";
      case 3:
        return "update profile";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 4:
      switch (paramInt1)
      {
      case 1:
        return "login";
      case 2:
        return "login status";
      case 4:
        return "relogin required";
      case 0:
        return "unknown";
      case 3:
        return "logout";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 512:
      switch (paramInt1)
      {
      case 0:
        return "unknown";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 256:
      switch (paramInt1)
      {
      case 3:
        return "delete";
      case 0:
        return "unknown";
      case 7:
        return "status";
      case 2:
        return "update";
      case 1:
        return "add";
      case 5:
        return "item response";
      case 4:
        return "item request";
      case 6:
        return "prune";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 257:
      switch (paramInt1)
      {
      case 0:
        return "unknown";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 255:
      switch (paramInt1)
      {
      case 7:
        return "working days";
      case 5:
        return "weekends start";
      case 3:
        return "weekdays start";
      case 1:
        return "push home network";
      case 2:
        return "push roaming";
      case 0:
        return "exclusive account";
      case 4:
        return "weekdays stop";
      case 6:
        return "weekends stop";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 5:
      switch (paramInt1)
      {
      case 0:
        return "None";
      case 1:
        return "get relay info";
      case 2:
        return "get relay info response";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 4096:
      switch (paramInt1)
      {
      case 0:
        return "unknown";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 9:
      switch (paramInt1)
      {
      case 1:
        return "ISP Notification";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 2:
      switch (paramInt1)
      {
      case 5:
        return "register connector";
      case 6:
        return "register connector response";
      case 7:
        return "add staged account";
      case 8:
        return "add staged account response";
      case 9:
        return "update account";
      case 10:
        return "update account response";
      case 11:
        return "delete account";
      case 13:
        return "unregister connector";
      case 14:
        return "unregister connector response";
      case 12:
        return "delete account response";
      case 15:
        return "send marketing mail";
      case 16:
        return "send marketing mail response";
      case 17:
        return "add isp server";
      case 18:
        return "add isp server response";
      case 19:
        return "Delete staged account";
      case 20:
        return "Delete staged account response";
      case 21:
        return "Update staged account";
      case 22:
        return "Update staged account response";
      case 23:
        return "validate URL";
      case 24:
        return "validate URL Response";
      case 0:
        return "None";
      case 1:
        return "get available services";
      case 2:
        return "get available services response";
      case 3:
        return "look up service";
      case 4:
        return "look up service response";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 261:
      switch (paramInt1)
      {
      case 0:
        return "Basic query";
      case 1:
        return "Details request";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    case 260:
      switch (paramInt1)
      {
      case 0:
        return "unknown";
      }
      return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
    }
    switch (paramInt1)
    {
    case 0:
      return "unknown";
    }
    return new StringBuffer().append("Unknown (").append(paramInt1).append(")").toString();
  }

  /**
   * Logging helper giving a name for each content id, or "Unknown".
   */
  public static String describeService(short paramShort)
  {
    switch (paramShort)
    {
    case 0:
      return "None";
    case 1:
      return "Unauthenticated";
    case 2:
      return "Directory service";
    case 3:
      return "Provision";
    case 4:
      return "Authenticate";
    case 512:
      return "Test";
    case 256:
      return "Mail";
    case 258:
      return "Contacts";
    case 257:
      return "Calendar";
    case 5:
      return "Monitor service";
    case 255:
      return "Account settings";
    case 9:
      return "Connector";
    case 260:
      return "Trigger";
    case 261:
      return "Search";
    case 4096:
      return "Custom start";
    }
    return "Unknown";
  }

  /**
   * Same ids as describeService but phrased to follow "a"/"an" inside sentences built by
   * describePacket.
   */
  public static String describeServiceLower(short paramShort)
  {
    switch (paramShort)
    {
    case 0:
      return "none";
    case 1:
      return "an unauthenticated";
    case 2:
      return "a directory service";
    case 3:
      return "a provisioning";
    case 4:
      return "an authenticate";
    case 512:
      return "a test";
    case 256:
      return "a mail";
    case 258:
      return "a contacts";
    case 257:
      return "a calendar";
    case 5:
      return "a monitor service";
    case 255:
      return "an account settings";
    case 9:
      return "Connector";
    case 260:
      return "a trigger";
    case 261:
      return "a search";
    case 4096:
      return "a custom start";
    }
    return "unknown";
  }

  /**
   * Maps nack reason codes, as written by sendNack and read by processNack, to readable text;
   * unlisted codes show their number.
   */
  public static String describeError(short paramShort)
  {
    switch (paramShort)
    {
    case 16:
      return "The destination host is not connected";
    case 20:
      return "The receive buffer is full";
    case 24:
      return "The content handler is unavailable";
    case 17:
      return "The source address was invalid";
    case 18:
      return "The destination address was invalid";
    case 22:
      return "The packet was too large";
    case 48:
      return "Unsupported codec was found in packet's codec chain";
    case 49:
      return "A codec processing error occurred";
    case 50:
      return "Invalid codec descriptor was encountered";
    case 32:
      return "Fragment reassembly is unsupported.";
    case 33:
      return "Fragment timeout occurred";
    case 34:
      return "There was insufficient memory for reassembly";
    case 35:
      return "Invalid fragment offset was found";
    case 25:
      return "Account relogin is required before the account can receive messages";
    case 0:
      return "The packet had an unsupported protocol version";
    case 23:
      return "The route to destination is unavailable";
    case 1:
      return "The packet had an invalid operation type code";
    case 64:
      return "The was received out of order";
    case 26:
      return "The end point is unknown";
    case 27:
      return "Paused";
    case 21:
      return "Network congestion was detected";
    case 19:
      return "No route could be traced to packet's destination";
    case 65:
      return "Packet maximum size was reached";
    case -1:
      return "Application packet error occurred";
    case 28:
      return "Unsupported command";
    }
    return new StringBuffer().append("An unknown error occurred (").append(paramShort).append(")").toString();
  }

  /**
   * Builds the one-line log text for a sent or received packet: direction, kind, addresses with
   * packet id, size, peer, priority and encryption notes, nack reason, ack request, observer token
   * and relay hint. Each sentence is closed by trimming a trailing space before ". ".
   */
  public static String describePacket(boolean paramBoolean1, TransportHeader paramTransportHeader, short paramShort1, short paramShort2, ResponseCallback paramResponseCallback, Object paramObject, boolean paramBoolean, byte paramByte, short paramShort3, short paramShort4, short paramShort5)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = paramTransportHeader.opcode;
    if (paramBoolean1)
      localStringBuffer.append("---> Sending ");
    else
      localStringBuffer.append("<--- Received ");
    switch (i)
    {
    case 0:
      break;
    case 1:
      localStringBuffer.append(paramTransportHeader.getOpcodeName());
      localStringBuffer.append(" ");
      break;
    case 2:
      localStringBuffer.append(paramTransportHeader.getOpcodeName());
      localStringBuffer.append(" message ");
      break;
    case 4:
      localStringBuffer.append(paramTransportHeader.getOpcodeName());
      localStringBuffer.append(" ");
      break;
    case 3:
      localStringBuffer.append(paramTransportHeader.getOpcodeName());
      localStringBuffer.append(" ");
      break;
    case 5:
      localStringBuffer.append(paramTransportHeader.getOpcodeName());
      localStringBuffer.append(" message ");
      break;
    default:
      localStringBuffer.append(" ");
    }
    if (i == 0)
    {
      if (paramShort1 != 0)
      {
        localStringBuffer.append(describeServiceLower(paramShort1));
        localStringBuffer.append(" ");
        localStringBuffer.append(describeMessageType((int)paramShort2, (int)paramShort1));
        localStringBuffer.append(" ");
      }
      else
      {
        localStringBuffer.append("a data message ");
      }
      if ((paramShort3 & 0x10) != 0)
        if (localStringBuffer.toString().indexOf("request") == -1)
          localStringBuffer.append("request ");
      if ((paramShort3 & 0x20) != 0)
        if (localStringBuffer.toString().indexOf("response") == -1)
          localStringBuffer.append("response ");
    }
    CompositeId localCompositeId1 = paramTransportHeader.destination;
    CompositeId localCompositeId2 = paramTransportHeader.source;
    // Acks, nacks and partial acks list the destination first, other opcodes the source first.
    if ((i == 1) || (i == 2) || (i == 4))
    {
      localStringBuffer.append("[");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getCode()));
      localStringBuffer.append("->");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getCode()));
      localStringBuffer.append(":");
      localStringBuffer.append(paramShort4);
      localStringBuffer.append("] ");
    }
    else
    {
      localStringBuffer.append("[");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getCode()));
      localStringBuffer.append("->");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getCode()));
      localStringBuffer.append(":");
      localStringBuffer.append(paramShort4);
      localStringBuffer.append("] ");
    }
    // Received acks and nacks say "(total)" in front of the size; all sent packets and other
    // received ones do not.
    if ((paramBoolean1) || ((i != 1) && (i != 2)))
    {
      localStringBuffer.append("of ");
      localStringBuffer.append(paramTransportHeader.packetSize);
      localStringBuffer.append(" bytes ");
    }
    else
    {
      localStringBuffer.append("of (total) ");
      localStringBuffer.append(paramTransportHeader.packetSize);
      localStringBuffer.append(" bytes ");
    }
    if ((i == 1) || (i == 2))
    {
      localStringBuffer.append("for packet id ");
      localStringBuffer.append(paramShort4);
    }
    if (paramBoolean1)
    {
      localStringBuffer.append("to endpoint ");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId1.getCode()));
    }
    else
    {
      localStringBuffer.append("from endpoint ");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getType()));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.serial));
      localStringBuffer.append("-");
      localStringBuffer.append(Integer.toHexString(localCompositeId2.getCode()));
    }
    localStringBuffer.append(" ");
    int j = 0;
    // Priority 1 is not mentioned; only 0 and 2 are, and the flag decides whether "and" joins the
    // encryption note.
    if (paramByte == 0)
    {
      localStringBuffer.append("with low priority ");
      j = 1;
    }
    if (paramByte == 2)
    {
      localStringBuffer.append("with high priority ");
      j = 1;
    }
    if (paramBoolean)
    {
      if (j != 0)
        localStringBuffer.append("and ");
      localStringBuffer.append("without encryption ");
    }
    // Only nacks carry a reason, passed in the last argument and described through describeError.
    if (i == 2)
    {
      if (localStringBuffer.charAt(localStringBuffer.length() - 1) == ' ')
        localStringBuffer.delete(localStringBuffer.length() - 1, localStringBuffer.length());
      localStringBuffer.append(". ");
      localStringBuffer.append(describeError(paramShort5));
    }
    if ((i == 5) && ((paramShort3 & 0x1) != 0))
    {
      if (localStringBuffer.charAt(localStringBuffer.length() - 1) == ' ')
        localStringBuffer.deleteCharAt(localStringBuffer.length() - 1);
      localStringBuffer.append(". The message is requesting acknowledgement ");
    }
    if ((i == 0) && ((paramShort3 & 0x1) != 0))
    {
      localStringBuffer.append(". The message is requesting acknowledgement ");
    }
    if (paramResponseCallback != null)
    {
      if (localStringBuffer.charAt(localStringBuffer.length() - 1) == ' ')
        localStringBuffer.deleteCharAt(localStringBuffer.length() - 1);
      localStringBuffer.append(". A delivery observer is observing this message (token");
      localStringBuffer.append(paramObject.toString());
      localStringBuffer.append(") ");
    }
    // The relay hint is always appended last, after trimming the trailing space.
    if (localStringBuffer.charAt(localStringBuffer.length() - 1) == ' ')
      localStringBuffer.deleteCharAt(localStringBuffer.length() - 1);
    localStringBuffer.append(". The message has a relay id hint ");
    localStringBuffer.append(paramTransportHeader.relayIdHint);
    return localStringBuffer.toString();
  }
}
