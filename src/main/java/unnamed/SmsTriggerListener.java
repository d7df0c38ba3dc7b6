package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listens on one SMS port. Each arrival starts a thread that receives a single message and turns
 * its text or binary payload into an SvTrigger.
 */
public final class SmsTriggerListener implements MessageListener, Runnable {
    private ClientSettingsManager triggerSink = null;

    public Z7Socrates client = null;

    public SvTrigger trigger = null;

    private static String url = null;

    private MessageConnection connection = null;

    private LogCanvas log = LogCanvas.getInstance();

    public SmsTriggerListener(Z7Socrates client, ClientSettingsManager triggerSink, int port) {
        log.trace("Creating Message Handler");
        this.client = client;
        this.triggerSink = triggerSink;
        url = new StringBuffer().append("sms://:").append(port).toString();
    }

    /**
     * Reads the payload of an incoming SMS and turns it into a trigger.
     * Synchronized so that two messages are not processed at the same time.
     * 
     * @param message the received message
     */

    private synchronized void processMessage(Message message) throws Exception {
        String payLoad = null;
        if (message instanceof BinaryMessage) {
            try {
                BinaryMessage binaryMessage = (BinaryMessage) message;
                byte[] bin = binaryMessage.getPayloadData();
                // The bytes are decoded with the platform default charset.
                payLoad = new String(bin);
            } catch (Throwable t) {
                log.debug("Failed to get payload " +
                        t.getMessage() + " " + t.toString());
            }
        } else if (message instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message;
            payLoad = textMessage.getPayloadText();
        }

        log.trace("PayLoad : " + payLoad);

        if (payLoad != null) {
            // Each message replaces trigger, so only the latest one is kept.
            trigger = new SvTrigger(payLoad, triggerSink);

            log.trace("NEW trigger created");
            if (trigger.isCommandZero() || trigger.isCommandOne()) {
                // The client's own task connects and syncs every account.
                TaskScheduler.getInstance().schedule(client);
            }
        }
    }

    public final void run() {
        try {
            // receive blocks until a message is available. Any failure, including a closed
            // connection, is logged and ends this thread, and nothing is processed.
            Message message = connection.receive();
            processMessage(message);
        } catch (Exception e) {
            log.debug("Failed to process SMS trigger " +
                    e.getMessage() + " " + e.toString());
            e.printStackTrace();
            return;
        }
    }

    private void openConnection(String url) {

        try {
            if (connection == null) {
                // If open fails, connection stays null, so a later startListening tries again.
                connection = (MessageConnection) Connector.open(url);
                connection.setMessageListener(this);
            }
            
        } catch (Throwable t) {
            log.debug("FAILED to register for push " + url);
            t.printStackTrace();
        }
    }


    public final void startListening() {
        try {
            if (connection == null) {
                openConnection(url);
            }
        } catch (Throwable t) {
        }
    }

    public final void stopListening() {
        try {
            if (connection != null) {
                ((Connection) connection).close();
                // Cleared after closing so that startListening can open a fresh connection.
                connection = null;
            }
        } catch (Throwable t) {    
        }
    }

    /**
     * Notification that an incoming message to the MessageConnection has
     * arrived. The message is read and processed on a separate thread.
     *
     * @param con MessageConnection with incoming message
     */

    public final void notifyIncomingMessage(MessageConnection con) {
        try {
            // The platform expects this callback to return quickly, so receive is left to the new
            // thread.
            log.debug("SMS trigger arrived");

            // Push the handler to a separate thread to process the recieved message
            Thread t = new Thread(this);
            t.start(); 
        } catch (Exception e) {
        }
    }
}
