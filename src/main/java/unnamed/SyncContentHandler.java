/*
 * Routes incoming sync payloads for fetch, store and update commands to the receiving account's
 * mail sync handler. The three public entry points all call processSyncData, each with its own
 * callType. It finds the account from the header's destination code and runs the payload inside a
 * begin/receive/end sync transaction. It then acks the outcome through the ConnectionSession given
 * at construction and updates the account's status, sync time, notifications and connection state.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.InputStream;

public final class SyncContentHandler implements StreamHandler {
    /**
     * Session used for acks: a positive ack is addressed to the header source, a negative one
     * carries the context.
     */
    private ConnectionSession handler;
    private LogCanvas log = LogCanvas.getShared();

    public SyncContentHandler(final ConnectionSession conn) {
        handler = conn;
    }

    /**
     * Shared by fetch (`callType` 1), store (2) and update (3). When the account or its connection
     * handler is missing, it returns `category1Sub4` without an ack; when processing threw, it
     * returns `category1Sub4` after a negative ack. Otherwise it returns `zeroValue`.
     */
    private TagConstant processSyncData(Object context, TransportHeader header, short serviceId, short commandId, InputStream in, int callType) {
        log.debug("SDSyncContentHandler received " + PacketProtocol.describeService(serviceId) + ", commandId: " + commandId + " from " + header.source + " callType:" + callType);
        //get account who receives a sync content
        byte account_id = (byte) header.destination.getCode();
        Z7Socrates owner = Z7Socrates.getInstance();
        DataStore store = owner.getStore();
        Account account = store.getAccountById(account_id);
        
        if (account == null) {
            log.warn("The account doesn't exist for this ID!");
            return TagConstant.category1Sub4;
        }
        log.trace("Account " +account.accountName +" got new mail");

        final MailSyncHandler accountMailSyncHandler;
        if ((accountMailSyncHandler = account.connection) == null) {
            log.error("SYNC processSyncData() FAILED, accountMailSyncHandler is NULL.");
            return TagConstant.category1Sub4;
        }

        // set status to sync
        account.setStatus((byte) 7);
        try {
            accountMailSyncHandler.beginSyncTransaction(1);
            accountMailSyncHandler.receiveData(context, in, callType);
        } catch (Exception ex) {
            log.errorWithCause("Error in processing Sync package for " + account.accountName, ex);
            handler.sendAck(account_id, context, false, (byte) -1);
            account.setStatus((byte) 3);
            return TagConstant.category1Sub4;
        } finally {
            accountMailSyncHandler.endSyncTransaction();
        }
        
        handler.sendAck(account_id, header.source, context);
        
        log.trace("Sync package processing DONE for " + account.accountName);
        
        // mail sync complete, mark the sync time
        if (serviceId == 256) {
            account.lastSyncTime = System.currentTimeMillis();
            if (account.pendingPing != null) {
                account.handle(new Boolean(true));
            }
        }
        
        // Notifications fire only when the account reports new mail, and the flag is consumed so
        // they fire once per batch.
        if (account.consumeNewMailFlag()) {
            Notifier.applyNotifications(account.settings);
        }

        account.offline = false; // served again: its subscription no longer counts as expired
        account.setStatus((byte) 3);
        account.updateConnectionState((byte) 1);
        System.gc();
        return TagConstant.zeroValue;
    }

    public final TagConstant handleFetch(Object context, TransportHeader header, short serviceId, short commandId, InputStream in) {
        return processSyncData(context, header, serviceId, commandId, in, 1);
    }

    public final TagConstant handleStore(Object context, TransportHeader header, short serviceId, short commandId, InputStream in) {
        return processSyncData(context, header, serviceId, commandId, in, 2);
    }

    public final TagConstant handleUpdate(Object context, TransportHeader header, short serviceId, short commandId, InputStream in) {
        return processSyncData(context, header, serviceId, commandId, in, 3);
    }
}
