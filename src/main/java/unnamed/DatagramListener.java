/*
 * Receives UDP push datagrams on a port and turns each into an SvTrigger; a trigger reporting
 * command zero or one makes the TaskScheduler drop the client's executing task. The constructor
 * only records the port in the shared static URL. start opens the connection and, if that worked,
 * runs run on a new thread, which keeps receiving into one reused 512-byte datagram until an
 * exception ends it. stop closes and clears the connection.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramListener implements Runnable
{
	private ClientSettingsManager messageHandler = null;
	private Z7Socrates client = null;
	private SvTrigger trigger = null;

	/**
	 * Static, so the port of the most recently constructed listener is the one start opens.
	 */
	private static String listenUrl = null;
	private DatagramConnection connection = null;
	private Datagram datagram =  null;
	/**
	 * Backing array for the single datagram reused by every receive.
	 */
	private byte[] buffer = new byte[512];

	private boolean stopped  = false;

        private LogCanvas log = LogCanvas.getInstance();
	/**
	 * Initialize message handler and datagram settings.
	 */
	public DatagramListener(Z7Socrates client, ClientSettingsManager messageHandler, int port)
	{
                    log.trace("Creating DatagramHandler");
		this.client = client;
		this.messageHandler = messageHandler;
		listenUrl = "datagram://:"+port;
	}


	/**
	 * Handle incoming notifications.
	 */
	private synchronized void handleDatagram(Datagram datagram)  throws Exception {

            byte[] data = datagram.getData();
            // Decodes only the received bytes, using the platform default charset.
            trigger = new SvTrigger(new String(data, datagram.getOffset(), datagram.getLength()), messageHandler);
            log.trace("NEW trigger created");
            if(trigger.isCommandZero() ||
                trigger.isCommandOne()){
                TaskScheduler.getInstance().removeExecuting(client);
            }
	}


	/**
	 * Open the datagram connection used for push notifications.
	 */
	private void openConnection(String url)
	{
            try
            {
                if(connection == null)
                {
                    // Errors are printed and leave connection null, so start then starts no
                    // thread.
                    connection = (DatagramConnection) Connector.open(url);
                    datagram = connection.newDatagram(buffer, buffer.length);
                }
            }
            catch (Throwable e) 	{
                e.printStackTrace();
            }
	}


	public final void run()
	{
		try {
                    while(!stopped)
                    {
                        // receive shrinks the datagram's length to each packet's size, so the
                        // length is reset to the full buffer before every receive.
                        datagram.setLength( buffer.length);
                        connection.receive(datagram);
                        handleDatagram(datagram);
                    }
		}
		catch(Exception e) { e.printStackTrace(); }
	}
        public final void start()
	{
            log.trace("Registering for datagram push");
            if(connection == null)
            {
                openConnection(listenUrl);
                if(connection != null)
                {
                    Thread datagramThread = new Thread(this);
                    datagramThread.start();
                }
            }
	}


	public final void stop()
	{
		// Resetting to null lets a later start open a new connection and thread.
		try { if(connection != null) { connection.close(); connection = null; } }
		catch(Throwable e) { }
	}

}
