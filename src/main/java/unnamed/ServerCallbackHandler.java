/*
 * Receives results of asynchronous server requests and hands each one to the task waiting on that
 * request's token. Most callbacks pass a log tag, the token and the error or result to finishTask,
 * which looks up the executing task through TaskScheduler and calls its handle method.
 * Registration errors go to the ConnectionManager instead. The wipe path in onAck() stores the
 * account list in pendingQueue, which onResult then shrinks as sends succeed. Relogin requests
 * enable the account and either mark its status or start a login screen.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

public final class ServerCallbackHandler extends ProvisioningContentHandler
implements ResponseCallback {
    private ConnectionManager dispatcher;

    public ObjectList pendingQueue;

    public ServerCallbackHandler(ConnectionSession connectionSession, ClientSettingsManager configManager, int loginType,
            ConnectionManager connectionManager) {
        super(connectionSession, configManager, loginType);
        dispatcher = connectionManager;
    }

    public final void reportError(ClientException e) {
        dispatcher.completeRegistration(e);
    }

    public final void handleRejected(ClientException e) {
        dispatcher.completeRegistration(e);
    }

    // Completes the executing task registered under the token with either the error or the result
    private void finishTask(String tag, Object token, ClientException error, Object result, Object passthroughValue) {
        // A null here means no task is waiting on this token, for example one already finished;
        // the response is then only logged.
        Task task = TaskScheduler.getInstance().removeExecuting(token);

        if (task != null) {
            // The value is set before handle() runs, so the task can read it while handling
            // either the result or the error.
            if (passthroughValue != null) {
                task.getResult().value = passthroughValue;
            }

            if (error == null) {
                if (LogCanvas.isTraceEnabled()) {
                    LogCanvas tempLOG2;
                    StringBuffer tempStringBuffer2;

                    // Array results are joined element by element, since an array's own toString
                    // does not show its contents.
                    if (result instanceof Object[]) {
                        Object tempObject1 = result;

                        Object[] tempObjObj = (Object[]) tempObject1;
                        StringBuffer tempSB = new StringBuffer();
                        tempSB.append(tag).append(": Task with token: ").append(token).append(" done with result [");

                        for (int i = 0; i < tempObjObj.length; i++) {
                            if (i != 0) {
                                tempSB.append(',');
                            }

                            tempSB.append(tempObjObj[i]);
                        }

                        tempSB.append(']');
                        tempLOG2 = this.log;
                        tempStringBuffer2 = tempSB;
                    } else {
                        tempLOG2 = this.log;
                        tempStringBuffer2 = new StringBuffer().append(tag).append(": Task with token: ").append(token)
                                .append(" done with result ").append(result);
                    }

                    tempLOG2.trace(tempStringBuffer2.toString());
                }

                task.handle(result);
            } else {
                if (LogCanvas.isDebugEnabled()) {
                    this.log
                            .debug(
                                    new StringBuffer().append(tag).append(": Task with token: ").append(token)
                                            .append(" returned error ").append(error).toString());
                }

                task.handle(error);
            }
        } else {
            this.log
                    .warn(
                            new StringBuffer().append(tag).append(": Finished task not found with token: ").append(token)
                                    .append(" error: ").append(error).append(" and result: ").append(result).toString());
        }
    }

    public final void onDataWithParams(Object token, ClientException error, IntObjectMap data) {
        finishTask("getAvailableConnectorsCallback", token, error, data, null);
    }

    public final void onDataWithAddress(Object token, ClientException error, CompositeId data) {
        // The passthrough is the data on success and the error on failure, so the task's result
        // value always holds the outcome.
        finishTask("lookupServiceCallback", token, error, data, error == null ? (Object) data : error);
    }

    public final void sendResponse(Object token, ClientException error) {
        // This response carries no payload, so TRUE_VALUE stands in as the result.
        finishTask("registerEndpointCallback", token, error, Task.TRUE_VALUE, null);
    }

    public final void onSendWithList(Object token, CompositeId source, ClientException error, ObjectList data,
            boolean foo) {
        // The result is a two-element array: the flag as TRUE_VALUE or FALSE_VALUE, then the list;
        // source travels as the passthrough value.
        finishTask("loginStatusCallback", token, error, new Object[] { foo ? Task.TRUE_VALUE : Task.FALSE_VALUE, data }, source);
    }

    public final void onAck(Object token, ClientException error) {
        finishTask("sendMarketingMailCallback", token, error, Task.TRUE_VALUE, null);
    }

    public final void onReloginRequired(CompositeId fromMDN, CompositeId toMDN, boolean explicitLogin) {
        this.log.debug(new StringBuffer().append("Relogin ").append(fromMDN).append("->").append(toMDN).append(
                " silent:").append(explicitLogin).toString());

        Account account = Z7Socrates.getInstance().getStore().getAccountById(toMDN.getCode());

        // Work is done only for a disabled account or a non-explicit relogin, and never while an
        // AccountSetupScreen is showing. An enabled account with an explicit login is treated as
        // already in progress.
        if ((!account.enabled || !explicitLogin)
                && !(Z7Socrates.getCurrentDisplayable() instanceof AccountSetupScreen)) {
            account.enabled = true;

            if (!explicitLogin) {
                // A non-explicit relogin only enables the account and sets status 4 without
                // opening a screen.
                account.setStatus((byte) 4);
            } else {
                AccountSetupScreen screen = new AccountSetupScreen(fromMDN, account);
                screen.startLogin(false, explicitLogin);
            }
        } else {
            this.log.debug("Already processing relogin");
        }
    }

    public LogCanvas log = LogCanvas.getShared();

    public final void resetChallenge() {
        this.log.error("relayChallengeInvalidCallback");
        // An invalid challenge ends the session through the session manager.
        Z7Socrates.getInstance().sessionManager.disconnect();
    }

    public final void onAckWithParams(Object token, ClientException error, IntObjectMap data) {
        finishTask("addIspServerCallback", token, error, data, null);
    }

    public final void onDataWithString(Object token, ClientException error, String data) {
        finishTask("validateURLCallback", token, error, data, null);
    }

    public final void onAck() {
        this.log.info("Wiping device");
        // The account list is kept in pendingQueue before the store is emptied, so there is a list
        // to send replies for and for onResult to track.
        this.pendingQueue = Z7Socrates.getInstance().getStore().getAccounts();
        Z7Socrates.getInstance().getStore().removeAllAccounts();

        for (ElementIterator it = this.pendingQueue.iterator(); it.hasMore();) {
            Account account = (Account) it.next();

            // One reply is sent per removed account, each with a fresh id, to that account's
            // pingSender.
            sendReply((byte) account.accountId, this, Z7Socrates.nextId(), account.pingSender);
        }

        Z7Socrates.getInstance().sessionManager.disconnect();
        Z7Socrates.getInstance().shutDownApplication();
    }

    public final void onResult(CompositeId source, Object token) {
        // A null pendingQueue means no wipe has run, so a successful send is only logged.
        if (this.pendingQueue == null) {
            this.log.debug(new StringBuffer().append("Send succeeded source:").append(source).append(" token:")
                    .append(token).toString());
        } else {
            // During a wipe, an empty queue means every account's send was confirmed and the
            // application shuts down.
            if (this.pendingQueue.size() == 0) {
                Z7Socrates.getInstance().shutDownApplication();
            }

            for (ElementIterator it = this.pendingQueue.iterator(); it.hasMore();) {
                Account account = (Account) it.next();

                // Accounts are matched to the confirming source by pingSender.
                if (account.pingSender.equals(source)) {
                    this.pendingQueue.remove(account);
                }
            }
        }
    }

    public final void onResultWithCode(CompositeId source, Object token, byte code) {
        this.log.warn("Send Failed");

        // A null token cannot identify a waiting task, so the failure is only logged.
        if (token != null) {
            finishTask("sendFailed", token, new ClientException(StatusCode.codeHundredFour), null, null);
        }
    }

    public final void onError(CompositeId source, Object token) {
        this.log.warn("Send TimeOut");

        if (token != null) {
            // A timeout reaches the task as a ClientException with codeHundredFive, while a send
            // failure uses codeHundredFour.
            finishTask("sendTimedOut", token, new ClientException(StatusCode.codeHundredFive), null, null);
        }
    }
}
