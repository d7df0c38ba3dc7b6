package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedules mail sync sends. pendingSync is non-null while a send job is queued or running.
 */
public final class ClientMailSyncServiceInfo extends RequestBase implements Task {
	private LogCanvas log;
	private short serviceId;
	public MailSyncHandler sender;
	private boolean forceSend;
    private int retryCount = 0;
    public Timer retryTimer;

    public StateHolder pendingSync;
    // set when a change is logged while perform is sending, so that perform sends again
    private boolean changedWhileSending;

	public ClientMailSyncServiceInfo(PacketProtocol sessionHandler, CompositeId channel, byte status, ReadStatus contentStore, ResponseCallback responseHandler, MailStore requestStore, MailStore responseStore, short serviceId) {
		super(sessionHandler, channel, status, contentStore, responseHandler, requestStore, responseStore);
		this.log = LogCanvas.getShared();
		this.forceSend = false;
	    this.pendingSync = null;
	    this.serviceId = serviceId;
	}

	public final SyncMap createJob() {
		return new SyncMap(this.serviceId, this, true, true);
	}

	/**
	 * Records whether the send may go ahead without a connection, then queues a job if none is
	 * pending.
	 */
	public final TagConstant finish(boolean force) {
		this.forceSend = force;
		log.info(new StringBuffer().append("Z7ClientMailSyncServiceInfo.scheduleSend(), force = ").append(force).toString());
		ensurePending();
		return TagConstant.zeroValue;
	}

	public final TagConstant complete(TagConstant tagConstant) {
		this.log.info(new StringBuffer().append("Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = ").append(tagConstant.value).toString());

		// Reason codes containing all bits of category5Sub65280 take the delayed retry path. Every
		// other reason is resent at once.
		if((tagConstant.value & TagConstant.category5Sub65280.value) == TagConstant.category5Sub65280.value) {
			try {
		        Z7Socrates.getInstance().sessionManager.connect(false);
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
		    // A negative retry count from the mail store means no retry is scheduled.
		    this.retryCount = Z7Socrates.getInstance().appState.dataStore.getAccountById(this.type).getMailStore().retryCount;
		    if (this.retryCount >= 0) {
			    this.log.debug(new StringBuffer().append("DO RESEND!!!!!!! After NACK retry:").append(this.retryCount).toString());
			    if (retryTimer != null) {
			        retryTimer.cancel();
			    }
			    retryTimer = new Timer();
			    // the wait grows with the square of the retry count
			    long delay = (1L + this.retryCount * this.retryCount) * 10000L;
			    this.log.debug(new StringBuffer().append("Waiting ").append(delay).append(" seconds to retry").toString());
			    retryTimer.schedule(new TimerTask() {
			    	public void run() {
			    		ClientMailSyncServiceInfo.ensurePendingFor(ClientMailSyncServiceInfo.this);
			    	}
			    }, delay);			    
		    }
			return TagConstant.zeroValue;
		}

		ensurePending();
		return TagConstant.zeroValue;
	}

	/**
	 * Only the first call while nothing is pending queues a job, so repeated requests collapse
	 * into one. A call while the job is sending makes it run once more.
	 */
	private synchronized void ensurePending() {
		if(this.pendingSync == null) {
			this.pendingSync = new StateHolder();
			this.pendingSync.token = Z7Socrates.nextId();

			TaskScheduler.getInstance().schedule(this);
		} else if (this.pendingSync.state == 1) {
			this.changedWhileSending = true;
		}
	}

	public final boolean hasPending() {
		return this.pendingSync != null;
	}

	public final void cancel() {
	}

	public final void handle(Object task) {
	    this.pendingSync = null;
	}

	public final StateHolder getResult() {
		return this.pendingSync;
	}

	public final int getStatus() {
		return this.type; 
	}

	/**
	 * Without a connection the send is skipped unless forced. Exceptions from the check are
	 * printed and the send goes ahead.
	 */
	public final void perform() {
	    try {
	        if(!Z7Socrates.getInstance().sessionManager.connect(false)) {
	            if(!this.forceSend) {
	                synchronized (this) {
	                    this.pendingSync = null;
	                }
	                return;
	            }
	        }
	    } catch(IOException e) {
	        e.printStackTrace();
	    } catch(ClientException e) {
	        e.printStackTrace();
	    }

		this.pendingSync.state = 1;
		boolean more = this.sender.requestSync(this.forceSend);
		// true means more changes remain, so the job queues itself again, as it does when a change
		// was logged during the send. Otherwise everything was sent, so the pending marker and retry
		// state are reset. The lock keeps ensurePending from setting the flag between the two.
		synchronized (this) {
			if(more || this.changedWhileSending) {
				this.changedWhileSending = false;
				this.pendingSync.state = 0;
				TaskScheduler.getInstance().schedule(this);
			} else {
	            this.log.debug("All Changes sent");
				this.pendingSync = null;
	            this.retryCount = 0;
	            if (this.retryTimer != null) {
	                this.retryTimer.cancel();
	                this.retryTimer = null;
	            }
			}
		}
	}
	
	public final void setTarget(CompositeId channel) {
		this.channel = channel;
	}

    /**
     * Lets the timer task, which runs on the Timer thread, reach the private ensurePending.
     */
    public static void ensurePendingFor(ClientMailSyncServiceInfo service) {
        service.ensurePending();
    }
}
