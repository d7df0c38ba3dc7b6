package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

public final class ConnectionManagementTask extends TimerTask {
	
    private int type = -1;
    private LogCanvas log = LogCanvas.getShared();

    public ConnectionManagementTask(int type) {
	this.type = type;
    }

    /**
     * Repaint and the upgrade check run on every tick whatever the type. Type 1, unless
     * disconnected, times out pending packets and runs the inactivity and keepalive checks.
     */
    public final void run() {
		Z7Socrates t = Z7Socrates.getInstance();
		
		Z7Socrates.repaintCurrent();

		Z7Socrates.getInstance().checkForUpgrades();
		
		switch(type) {
	    case 1:
			if(!t.sessionManager.isDisconnected()) {
			    t.messageBus.checkTimeouts();
			    t.sessionManager.monitorConnection();
			}
			break;
	
	    default:
			if(LogCanvas.isDebugEnabled())
			    log.debug("Invalid Z7ConnectionManagementTask Type = " + type);
	    	break;
		}
    }
}
