/*
 * Reads from the session on its own thread, calling processMultiplex repeatedly until it returns a
 * reason other than zeroValue, and passes that reason to the ConnectionManager's
 * handleConnectionLost. Any reconnect runs inside that call, so the final log line tells whether a
 * new connection with its own receiver came up or this receiver simply ended.
 */
package unnamed;

import java.io.DataInputStream;

public final class ReceiverThread implements Runnable
{
        private ConnectionSession transport;
        private ConnectionManager owner;

        public LogCanvas log = LogCanvas.getInstance();



	public ReceiverThread(DataInputStream streamToRead,
		ConnectionSession transport, ConnectionManager owner) {

		this.transport = transport;
		this.owner = owner;
	}

	/**
	 * Runs in a separate thread to read incoming responses
	 * until the connection goes down.
	 */
	public final void run()
	{
                        this.log.trace("Z7Socrates Reveiver STARTED");
			TagConstant reason = TagConstant.zeroValue;

			do{
                            reason = transport.processMultiplex();
			}
			while(reason == TagConstant.zeroValue);
                        String message;
                        if(!handleDisconnect(reason))
                            message = "Z7Socrates Receiver DOWN ";
                        else
                            message =  "New connection established, new receiver STARTED";
                        this.log.trace(message);

	}


        private boolean handleDisconnect(TagConstant reason){
            log.trace("Reveiver GOING DOWN, reason : " + reason);
            return owner.handleConnectionLost(reason);
        }
}
