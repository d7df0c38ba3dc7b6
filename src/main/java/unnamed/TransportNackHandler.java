/*
 * Reacts to transport negative acknowledgements, connection notices and keepalive timeouts for the
 * account named by the header's destination code. handleNack first handles causes 25, 67 and 49 on
 * their own. Cause 25 starts a relogin and cause 67 marks an expired subscription, and both return
 * at once. Cause 49 drops the stored endpoint and logs in again, then falls through. The
 * status-based part then maps further causes to marking the connection down for accounts in status
 * 3, and returns accounts in status 6 to status 3 on most opcodes.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

public final class TransportNackHandler {
    private LogCanvas log;

    public TransportNackHandler() {
        getClass().getName();
        log = LogCanvas.getInstance();
    }

    public final void handleNack(TransportHeader header, byte causeCode) {
        Z7Socrates owner = Z7Socrates.getInstance();
        ClientSettingsManager settings;

        DataStore store = owner.getStore();

        // Unknown accounts are ignored, and nothing is logged for them.
        Account account = store.getAccountById(header.destination.getCode());

        if (account == null) {
            return;
        }

        switch (causeCode) {
            case 25: {
                    // relogin required
                    if (account.pingSender == null || account.enabled) {
                        log.error("Error, account "+account.accountName+" with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
                        return;
                    }
                    log.warn("Client account " + account.accountName + " relogin required, unable to route data");
                    log.debug("From:" + header.source + " current:" + account.pingSender);
                    account.enabled = true;
                    // Outside status 4 a login starts at once; in status 4 the setup screen is
                    // shown so the login runs from there.
                    if (account.status != 4) {
                        AccountSetupScreen scrn = new AccountSetupScreen(header.source, account);                        
                        scrn.startLogin(false, true);
                    } else {
                        AccountSetupScreen scrn = new AccountSetupScreen(header.source, account);
                        Z7Socrates.showDisplayable(scrn);
                    }
                    // The ping service, if any, is pointed at a copy of pingSender whose code is
                    // set to 0.
                    CompositeId adr1 = new CompositeId(account.pingSender);
                    adr1.setCode((byte)0);
                    if (account.getPingService() != null) {
                        account.getPingService().setTarget(adr1);
                    }
                    return;
                }
            case 67: {
                    // the subscription has expired
                    log.warn("Client account " + account.accountName + " subscription has expired, unable to route data");
                    account.setStatus((byte) 6);
                    // offline records the expired subscription; SyncContentHandler sets it back to
                    // false when sync data arrives again.
                    account.offline = true;
                    account.setConnected(false, true);
                    return;
                }
            case 49: {
                    settings = Z7Socrates.getInstance().settings;
                    //delete the address from client settings and log in again
                    settings.removeEndpoint((byte)account.accountId, account.pingSender);
                    AccountSetupScreen scrn = new AccountSetupScreen(header.source, account);                    
                    scrn.startLogin(false, true);
                    // Unlike causes 25 and 67, this breaks instead of returning. The status switch
                    // below therefore also runs, and for status 3 it marks the connection down
                    // while keeping pending data.
                    break;
                }
        }
        byte accountStatus = account.status;
        switch (accountStatus) {
            case 3:
                // The second setConnected argument picks, as the log text says, between keeping
                // pending data (false) and timing it out (true); causes not listed fall through
                // without a change.
                switch (causeCode) {
                    case 16:
                    case 48:                      
                    case 49:                        
                    case 50:                      
                        log.info("Received nack: " + causeCode + " for packet, flagging account " + account.accountName +
                              " connection as down, leaving pending data as is");
                        account.setConnected(false, false);
                        return;
                    case 18:
                    case 19:
                    case 23:
                    case 26:                        
                    case 66:
                    case 68:
                        log.info("Received nack: " + causeCode + " for packet, flagging account " + account.accountName +
                              " connection as down and timing out all pending data");
                        account.setConnected(false, true);
                        return;
                }
                break;
            case 6:
                // In status 6, opcodes 2, 3 and 6 leave the account as is; any other opcode puts
                // it back in status 3 and marks it connected.
                switch (header.opcode) {
                    case 2:
                    case 3:
                    case 6:
                        break;
                    default:
                        account.setStatus((byte) 3);
                        account.setConnected(true, false);
                        break;
                }
                break;
        }
        // Reached only when neither switch returned, and opcode 2 is just logged.
        if (header.opcode == 2) {
            log.info("Received nack: " + causeCode + " for packet for account " +
                        account.accountName + ", ignoring for now");
        }
    }
    
    /**
     * An account in connection state 2 requests a sync and moves to state 1; other states and
     * unknown accounts are left alone.
     */
    public final void handleConnected(TransportHeader header) {
        DataStore store = Z7Socrates.getInstance().getStore();
        Account ac = store.getAccountById(header.destination.getCode());        
        if (ac == null) {
            return;
        }
        if(ac.connectionState == 2) {
            //it should sync after connection established
            ac.connection.requestSync(true);
            ac.updateConnectionState((byte) 1);
        }
    }

    /**
     * Ends the shared session through its session manager rather than acting on any single
     * account.
     */
    public final void onKeepaliveTimeout() {
        log.warn("Keepalive timed out, forcing disconnection");
        Z7Socrates owner = Z7Socrates.getInstance();
        owner.sessionManager.disconnect();
    }
}
