/*
 * Opens and keeps a socket connection, registers the client over it, and reconnects when it drops.
 * connect opens the socket and its streams, hands them to the ConnectionSession, starts a
 * ReceiverThread, and then blocks until completeRegistration reports the outcome. When the
 * receiver later sees the link end, it calls handleConnectionLost, which retries connect with
 * growing waits. The constructor sets up a Timer that runs a ConnectionManagementTask every 15 s,
 * and monitorConnection drops an idle link and sends keepalives. The state-changing methods
 * synchronize on this object, and their waits use wait() so close() can take the lock and end
 * them.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ConnectionManager {
    private LogCanvas log  = LogCanvas.getShared();

    /**
     * Session that reads and writes over the current streams; it also supplies the last-activity
     * time and sends keepalives.
     */
    private ConnectionSession transport;

    private DataOutputStream output = null;
    private DataInputStream input = null;
    private SocketConnection socket ;
    /**
     * True while connect() waits for the registration result; completeRegistration clears it.
     */
    private boolean registrationPending;
    /** Exception reported while attempting to register, or null if
*  registration succeeded.
*/
    private ClientException registrationError;
    /** thread receiving Gateway responses */
    private ReceiverThread receiver;
    /**
     * Supplies the connection settings at each connect and the accounts whose state disconnect()
     * resets.
     */
    private DataStore relayRegistry;

    private String socketUrl;

    /**
     * Cleared by disconnect() and set again by a successful registration; handleConnectionLost
     * treats the two listed reasons as grounds to reconnect only while it is set.
     */
    private boolean running = true;

    /** Set by close() on exit: no reconnect follows, and one waiting for its next attempt ends. */
    private boolean closed;

    /**
     * Values used here: 0 before any connect, 1 once the socket and receiver are up, 2 after
     * registration succeeds, and 3 after disconnect or a lost link; isDisconnected tests for 3.
     */
    public byte connectionState;

    /**
     * Refreshed from the session's last-update time at each check, then compared against both the
     * inactivity and keepalive intervals.
     */
    private long lastActivity;
    /**
     * Time the last keepalive was sent, so at most one is sent per keepalive interval.
     */
    private long lastKeepalive;

    private Timer timer;
    /** the amount of socket inactivity before the connection is considered
*  inactive, in milliseconds
*/
    private int inactivityTimeoutMs = 3 * 60 * 1000;  // 3 minutes

    /**
     * Set by checkTriggerConnections; while it is true, isInactive never reports the link as idle.
     */
    private boolean hasTriggerConnections = false;
    /**
     * Read from push.enable_trigger; only when it is 0 can keepOnServer accounts set
     * hasTriggerConnections.
     */
    private int triggerEnabled = 0;

    /** the number of milliseconds of inactivity before sending a keep alive
 */
    private int keepaliveIntervalMs = -1;

    /**
     * Time registration last completed, or -1 while not connected.
     */
    public long connectedSince = -1;

    /**
     * Copies the collaborators, reads three settings, then starts the 15 s check timer; a setting
     * that is absent or not a number leaves its default.
     */
    public ConnectionManager(ConnectionSession transport, DataStore relayRegistry) {

            this.transport = transport;
            this.relayRegistry = relayRegistry;
            this.connectionState = 0;

            // try to get inactivity connection timeout from properties
            String value;
            try{
                value = Localizer.getString("settings.inactivity_timeout");
                this.inactivityTimeoutMs = Integer.parseInt(value);
                // Settings are in seconds: for example 30 becomes 30000, which the next check
                // raises to 60000, while 300 stays 300000.
                this.inactivityTimeoutMs = this.inactivityTimeoutMs * 1000;
                if(this.inactivityTimeoutMs < 60000){
                    this.inactivityTimeoutMs = 60000; // 1 minute
                }
            }catch(Exception e){
                // catch all, don't use value
            }
            // try to get keepalive interval from properties
            try{
                value = Localizer.getString("settings.keepalive_interval");
                this.keepaliveIntervalMs = Integer.parseInt(value);
                // For example 120 becomes 120000; the default -1, or any value up to 0, turns
                // keepalives off in monitorConnection.
                this.keepaliveIntervalMs = this.keepaliveIntervalMs * 1000;
            }catch(Exception e){
                // catch all, don't use value
            }

            try{
                this.triggerEnabled = Integer.parseInt(Localizer.getString("push.enable_trigger"));
            }catch(Exception e){
                // catch all, don't use value
            }
            this.initTimers();
    }

    public final boolean connect() throws IOException, ClientException {
        return this.connect(true);
    }

    /**
     * When a socket already exists, this only marks the state 2. Otherwise it returns false (after
     * an optional dialog) if the socket cannot be opened or permission is denied, throws if the
     * streams fail, and returns false if registration reports an error.
     */
    public final synchronized boolean connect(boolean showErrorDialog) throws IOException, ClientException {
        this.transport.pollPending();

        if(this.socket == null){
            ClientConfig props = this.relayRegistry.loadSettings();

                this.socketUrl = "socket://"+props.userName+':'+props.sequence;
                log.info("Connecting to: " + this.socketUrl);

                try {
                    // The third argument asks Connector for timeout exceptions, so a hung open
                    // surfaces as an IOException.
                    this.socket = (SocketConnection) Connector.open(this.socketUrl, Connector.READ_WRITE, true);
                }catch(IOException e1){
                    if(showErrorDialog){
                        CommandCanvas.clearDialogs();
                        CommandCanvas.showDialog(new MessageDialog(Localizer.getString("connectionFailure"),1024));
                    }
                    return false;
                }
                catch(SecurityException e2){
                    if(showErrorDialog){
                        CommandCanvas.clearDialogs();
                        CommandCanvas.showDialog( new MessageDialog(Localizer.getString("notAllowedtoConnect"),1024));
                    }
                    return false;
                }


                //*** OPEN STREAMS AND START SENDER RECEIVER, PERFORM CLIENT REGISTRATION ***

                try {
                    // Failures setting socket options are ignored, and the connection goes on with
                    // the platform defaults.
                    this.socket.setSocketOption(SocketConnection.LINGER, 5);
                    this.socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
                }
                catch(Exception e)
                {
                }



                // If either stream fails to open, closeStreams releases what was opened and clears
                // socket, so the next connect starts fresh.
                try {
                    this.input = new DataInputStream(this.socket.openInputStream());
                    this.output = this.socket.openDataOutputStream();
                } catch(IOException e) {
                    this.closeStreams();
                    throw e;
                }
                // The session gets the new streams before the receiver starts reading through it.
                this.transport.resetStreams(output,input);
                logSocketOptions();


                // The receiver reads on its own thread, and when the link ends it calls back into
                // handleConnectionLost.
                this.receiver = new ReceiverThread(this.input, this.transport, this);
                Thread receiverThread = new Thread(this.receiver);
                receiverThread.start();

                this.log.debug("connected to : " + this.socketUrl);
                this.connectionState = 1;

                log.debug("Waiting for relayRegistration to complete.");
                // wait() releases the monitor so completeRegistration, or handleConnectionLost
                // reporting a failed registration, can enter; the loop also absorbs wakeups from
                // close() and spurious ones.
                this.registrationPending = true;
                while(this.registrationPending)
                {
                    try { this.wait(); } catch(InterruptedException e) { /* just continue */ }
                }

                if(this.registrationError != null)
                {
                    log.info("relayRegistration failed err = " + this.registrationError);
                    // disconnect closes the socket and marks the state 3, so a later connect opens
                    // a new one.
                    this.disconnect();
                    return false;
                }
                this.connectedSince = System.currentTimeMillis();
                this.running = true;
                log.info("relayRegistration complete.");
            }

            // Repaints only when the state actually changes to 2.
            if(this.connectionState != 2){
                this.connectionState = 2;
                Z7Socrates.repaintCurrent();
            }
            return true;
} // done connect()

    /**
     * lastActivity and lastKeepalive start at the current time, so the first checks measure from
     * construction; the task first runs 15 s after creation, then every 15 s.
     */
    private void initTimers(){
        this.lastKeepalive = this.lastActivity = System.currentTimeMillis();

        this.timer = new Timer();
        ConnectionManagementTask connectionCheckTask = new ConnectionManagementTask(1);
        // every 15 seconds
        this.timer.schedule(connectionCheckTask, 15000, 15000);
            if(LogCanvas.getSoftKeyY())
                log.info("Submitted a connection management task with repetitive interval of " + 15000);
        this.running = true;
    }


    /**
     * Closes the connection for good when the application exits: the timer stops, no reconnect
     * follows, and a reconnect waiting for its next attempt ends.
     */
    public final synchronized void close(){
        // closed is set before notifyAll, so any woken reconnect wait sees it and stops.
        this.closed = true;
        this.timer.cancel();
        this.notifyAll();
        this.disconnect();
    }

    /**
     * Marks every loaded account with state 2 and closes the socket; connectionState 3 makes
     * isDisconnected true for the reconnect loops and checkTriggerConnections.
     */
    public final synchronized void disconnect(){
        this.running = false;

        this.connectionState = 3;
        this.connectedSince = -1;

        IntObjectMap accounts = relayRegistry.loadAccounts(false);
        for(int i=0; i<accounts.size; i++){
                ((Account)(accounts.getValue(i))).setConnectionState((byte) 2);
        }
        this.closeStreams();

        Z7Socrates.repaintCurrent();


    }

    /**
     * Waits 3 s, releasing this object's lock meanwhile so that close() is not held up.
     */
    private synchronized void reconnectAfterDelay(){

        this.log.debug("Re-connecting in 3 sec");
			try
			{
				this.wait(3 * 1000);
			}
			catch (InterruptedException e) { e.printStackTrace(); }
        // close() may have run during the wait; returning here keeps a closed manager from opening
        // a socket.
        if(this.closed)
            return;
        try{
            // Uses connect() with error dialogs. On success each account with a service session is
            // pinged; any exception is logged and, if a CommandCanvas is on screen, shown as a
            // dialog.
            if(!this.connect())
                return;
            Account item;
                ElementIterator iterator = Z7Socrates.getInstance().appState.getAccounts().iterator();
                while(iterator.hasMore()){
                   item = (Account)iterator.next();
                   if(item.serviceSession != null)
                        item.pingEndpoint();
                }
        }catch(Exception e){
          this.log.error("Reconnect Failed " +e.getMessage());
          if(Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas)
              CommandCanvas.showDialog( new MessageDialog(Localizer.getString("connectionFailure"),1024));
        }

    }

    /**
     * Each close is guarded separately so one failure does not skip the rest; nulling socket lets
     * the next connect open a fresh one.
     */
    private synchronized void closeStreams()
    {
        try {
            if(this.input != null) { this.input.close(); }
        }catch(Exception e) { this.log.trace(null, e); }
        this.input = null;
        try {
            if(this.output != null) { this.output.close(); }
        }catch(Exception e) { this.log.trace(null, e); }
        this.output = null;
        try {
            if(this.socket != null) { this.socket.close(); }
        }catch(Exception e) { this.log.trace(null, e); }
        this.socket = null;
    }


    /**
     * ReceiverThread calls this when its read loop ends, and any reconnect runs on that same
     * thread. Returns true only if a reconnect succeeded; between waits the monitor stays held.
     */
    public final synchronized boolean handleConnectionLost(TagConstant reason)
    {
        this.log.debug("Connection to " + this.socketUrl + " lost. Reason = " + reason);
        this.closeStreams();

        // registration was pending
        if(this.registrationPending){
            // Fails a connect() still waiting for registration, so it returns false instead of
            // blocking.
            this.completeRegistration(new ClientException(StatusCode.codeHundredTwo, reason,"failed "));
        }
        this.connectionState = 3;

        // Reconnects if one of the two listed reasons arrives while running is set, if the task
        // scheduler holds retries, or if the link is not idle (which includes having any trigger
        // connection).
        if((this.running && (reason == TagConstant.category4Sub8 || reason == TagConstant.category5Sub1))
        || TaskScheduler.getInstance().hasRetries() || !this.isInactive()){
            boolean success = false;
                int attempts = 1;
                int reconnectTimeoutMs = 3000;
                // The loop also stops once the state leaves 3, for example after a connect from
                // another thread.
                while(!success && this.isDisconnected() && !this.closed){
                    try{
                        try {
                            // wait, not sleep: the lock is free meanwhile, so exit can close
                            this.wait(reconnectTimeoutMs);
                        } catch (InterruptedException e) { e.printStackTrace(); }
                        if(this.closed)
                            break;
                        this.log.debug("Re-connecting...");
                         // connect(false) suppresses dialogs and returns false on open or
                         // registration failure; an exception goes to the catch below and leaves
                         // the wait unchanged.
                         if(this.connect(false)){
                             // update push if trying to re-connect
                             Account item;
                             ElementIterator iterator = Z7Socrates.getInstance().appState.getAccounts().iterator();
                             while(iterator.hasMore()){
                                 item = (Account)iterator.next();
                                 if(item.serviceSession != null)
                                      item.pingEndpoint();
                             }
                             // Retries queued in the scheduler are resent once the link and pushes
                             // are restored.
                             TaskScheduler.getInstance().resendRetries(0);
                             success =true;
                         }else{
                            // try up to 5 times with incremental increase of retransmission time
                            // than try once per 600 seconds
                            if(attempts >= 5)
                                reconnectTimeoutMs = 600 * 1000;
                            else{
                                // Waits between attempts are 3 s, then 9 s, 36 s, 180 s and 1080 s
                                // as attempts goes from 2 to 5 (each new wait is the old one times
                                // attempts+1), then 600 s for every later try.
                                attempts++;
                                reconnectTimeoutMs = reconnectTimeoutMs + attempts*reconnectTimeoutMs;
                            }
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    } catch (ClientException e) {
                        e.printStackTrace();
                    }
            }
            return success;
        }
        this.log.debug("No need to reconnect");
        return false;

    }

    /**
     * Records the registration result (null means success) and wakes the connect() waiting on it.
     */
    public final void completeRegistration(ClientException error)
    {
        synchronized(this)
        {
                this.registrationError = error;
                this.registrationPending = false;
            this.notifyAll();
        }
    }

    /**
     * Recomputes hasTriggerConnections from the accounts' keepOnServer setting, then reconnects
     * after a 3 s wait if the link is down; the flag also keeps isInactive from dropping the link.
     */
    public final synchronized void checkTriggerConnections(){
        this.hasTriggerConnections = false;
                Account account;
                ElementIterator iter = Z7Socrates.getInstance().appState.getAccounts().iterator();
                while(iter.hasMore()){
                    account = (Account)iter.next();
                    if(account.settings.keepOnServer && this.triggerEnabled == 0)
                        this.hasTriggerConnections = true;
                }
        if(hasTriggerConnections && this.isDisconnected()){
            this.reconnectAfterDelay();
        }
    }

    public final synchronized boolean isDisconnected()
{
        if (connectionState == 3)
            return true;
        return false;
    }

    /**
     * Idle means no trigger connections and more than the inactivity timeout since the session's
     * last update; with the 180000 ms default, an update 200 s ago counts as idle and one 100 s
     * ago does not.
     */
    private boolean isInactive(){
        long now = System.currentTimeMillis();
        this.lastActivity = this.transport.getLastUpdated();

        if(!this.hasTriggerConnections && now - this.lastActivity > this.inactivityTimeoutMs){
            return true;
        }
        return false;
    }


    /**
     * Drops the link when it is idle; because disconnect sets state 3, the keepalive test below is
     * skipped in that same call.
     */
    public final synchronized void monitorConnection()
{
        long now = System.currentTimeMillis();
        this.lastActivity = this.transport.getLastUpdated();

        if(this.isInactive() && !this.isDisconnected()){
                    this.log.info("Disabling connection due to socket inactivity");
                    this.disconnect();

        }

        // send "keepalive" if needed
        if(this.keepaliveIntervalMs > 0 && this.connectionState == 2
        && now - this.lastActivity > this.keepaliveIntervalMs
        && now - this.lastKeepalive > this.keepaliveIntervalMs ) {
            // Sent only in state 2 when both the last traffic and the last keepalive are older
            // than the interval. With 60 s, traffic 70 s ago and a keepalive 65 s ago trigger one,
            // after which lastKeepalive holds off the next for another 60 s.
            this.transport.sendKeepalive();

            this.lastKeepalive = now;
            if(LogCanvas.isTraceEnabled())
                log.info("calling sendLinkKeepalive()");
        }
    }

    /**
     * Logs the socket's option values after connect; any Throwable is only printed, so logging
     * cannot fail the connect.
     */
    private void logSocketOptions(){
        if(this.socket != null){

            try{
                log.info("KEEPALIVE " + socket.getSocketOption(SocketConnection.KEEPALIVE));
                log.info("LINGER " + socket.getSocketOption(SocketConnection.LINGER));
                log.info("SNDBUF " + socket.getSocketOption(SocketConnection.SNDBUF));
                log.info("RCVBUF " + socket.getSocketOption(SocketConnection.RCVBUF));
                log.info("DELAY " + socket.getSocketOption(SocketConnection.DELAY));
                    log.info("Input stream mark supported " + this.input.markSupported());
                log.info("------------------- X ----------------\n");
            }catch(Throwable e){  e.printStackTrace(); }
        }
    }
}
