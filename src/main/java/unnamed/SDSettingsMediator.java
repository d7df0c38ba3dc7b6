package unnamed;

/**
 * The settings exchange of one account: a SettingsSynchronizer whose mediators, the root one and
 * each service's, store what the server sets in the client settings and the account.
 */
public final class SDSettingsMediator extends SettingsSynchronizer {

    private SettingsStorageHandler storageHandler;

    public SDSettingsMediator(byte sessionId, CompositeId peer, int accountId, DataStore store, Account account) {
        super(sessionId, peer);
        storageHandler = new SettingsStorageHandler(store, account);
        // The root mediator was added while the synchronizer was built, before the handler existed.
        rootMediator.addMediator(storageHandler);
    }

    public final void onMediatorAdded(ServiceContent mediator) {
        if (storageHandler != null) {
            mediator.addMediator(storageHandler);
        }
    }
}
