/*
 * Logs the outcome of send attempts and, for failures while a CommandCanvas is on screen, shows a
 * localized error dialog. onResultWithCode maps the failure code to a message key and fills {0}
 * with the name of the account matching the instance id; success and timeout are only logged.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

public final class SendStatusListener implements ResponseCallback {
    /**
     * The failure is always logged, but the account lookup, the state change and any dialog happen
     * only when the current displayable is a CommandCanvas.
     */
    public final void onResultWithCode(CompositeId instanceId, Object sendData, byte resultCode) {
    	LogCanvas.getShared().info(new StringBuffer().append(">> Send failed for ").append(sendData).toString());
    	if(Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
    		String errorMessage = null;
    		Account account = Z7Socrates.getInstance().getStore().findAccountByAddress(instanceId);
    		// Without a matching account params stays empty, so the formatted message gets no
    		// value for {0}.
    		Hashtable params = new Hashtable();
    		if (account != null) {
    			params.put("{0}", account.accountName);
    		}
    		
	    	switch(resultCode) {
	    	// Code 16 sets the account's connection state to 2 before deciding whether a dialog is
	    	// shown.
	    	case 16:
	    		if (account != null) {
	    			account.setConnectionState((byte) 2); 
	    		}
	    		// The dialog appears only when no account matches or its retry count is negative.
	    		// Otherwise the failure is just logged while retries continue.
	    		if (account == null || account.getMailStore().retryCount < 0) {
	                LogCanvas.getShared().warn("Destination host not connected");
                    errorMessage = Localizer.getFormatted("connectorUnavailable", params);
	    		} else {
	                LogCanvas.getShared().warn(new StringBuffer().append("Destination host not connected. Retries count: ").append(account.getMailStore().retryCount).toString());
	    		}
	    		break;
	        case 26:
	            LogCanvas.getShared().warn("Destination host not found");
                errorMessage = Localizer.getFormatted("connectorNotFound", params);
	    		break;
	        // Codes 67 and 68 differ only in the log text; both show the 507_text message.
	        case 67:
	            LogCanvas.getShared().warn("Routing is not allowed to the destination. Likely reson is invalid subscription.");
                errorMessage = Localizer.getFormatted("507_text", params);
                break;
	        case 68:
	            LogCanvas.getShared().warn("Routing (of ack) is not allowed to the destination. Likely reson is invalid subscription.");
                errorMessage = Localizer.getFormatted("507_text", params);
	    		break;
	        default:
	        	// Any other code shows the netWorkError text followed by a colon and the numeric
	        	// code, for example code 42 gives that text then ": 42".
	        	LogCanvas.getShared().warn(new StringBuffer().append("Data delivery failed with reason code: ").append(resultCode).toString());
	            errorMessage = new StringBuffer().append(Localizer.getString("netWorkError")).append(": ").append(resultCode).toString();
	    		break;
	    	}
	    	// Null only when code 16 took the retry branch, so no dialog appears in that case.
	    	if(null != errorMessage) {
	            CommandCanvas.showDialog(new MessageDialog(errorMessage, 1024));
	    		
	    	}
    	}
    }

    public final void onResult(CompositeId source, Object envId) {
    	LogCanvas.getShared().info(new StringBuffer().append(">> Send Succeeded for ").append(envId).toString());
    }

    public final void onError(CompositeId source, Object event) {
    	LogCanvas.getShared().info(new StringBuffer().append(">> Send TIMEDOUT for ").append(event).toString());
    }
}
