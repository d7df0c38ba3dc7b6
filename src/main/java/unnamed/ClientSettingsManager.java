/*
 * Holds the client's relay and endpoint settings in memory and writes them through to the data
 * store. It also builds the client description. The constructor loads the relay address, relay
 * profile and known endpoints from the store. setRelayInfo, setEndpointInfo and removeEndpoint
 * update the in-memory copies and then save a freshly loaded config that carries them.
 * getEndpointInfo looks first at the relay profile, then at the matching account, then at the
 * known-endpoint list. Relay hints live only in memory and are guarded by synchronizing on their
 * list.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class ClientSettingsManager
{
	public static final String buildLabel =
		Localizer.getString("build-label");

	// relay hints keyed by address
	public KeyValueList relayHints;
	/**
	 * Starts at 1; getNullId and getZeroId both return 0.
	 */
	private short nextSequence;
	private Profile relayInfo;
	public KeyValueList knownEndpoints;
	public CompositeId relayAddress;
	private DataStore store;
	private LogCanvas log = LogCanvas.getInstance();
	public ClientInfo clientInfo;

	public ClientSettingsManager(DataStore storeToUse)
	{
		relayHints = new KeyValueList();
		nextSequence = 1;
		{
			store = storeToUse;
			ClientConfig config = store.loadSettings();

			relayAddress = config.settings;
			relayInfo = config.storedData;
			// A store without saved endpoints gives an empty list, so later lookups and removals
			// have a list to work on.
			knownEndpoints = (config.counters != null ? config.counters : new KeyValueList());
		}

	}

	public final CompositeId getRelayAddress()
	{
		// With no stored relay address, a new default id is built on each call and is not kept.
		if (relayAddress == null)
		{
			return new CompositeId(Z7Socrates.maxRetries, 0, (byte) 0);
		}
		else
		{
			return relayAddress;
		}
	}

	public final void setRelayInfo(CompositeId address, Profile info)
	{
		log.debug("setRelayInfo():" + address + "," + info);
		{
			// The config is reloaded before saving, so fields other than these two are saved as
			// loaded.
			ClientConfig config = store.loadSettings();

			relayAddress = address;
			relayInfo = info;

			config.settings = relayAddress;
			config.storedData = relayInfo;

			store.saveSettings(config);

			log
				.debug("SDTransportSettings.setRelayInfo. "
					+ "Saved relayinfo and client address");
		}
		return;
	}

	public final void removeEndpoint(byte localInstance, CompositeId address)
	{

		// Endpoint keys are the type, a space, the serial, "X" and the instance; for example, type
		// 3, serial 42 and instance 1 give "3 42X1", the same form setEndpointInfo and
		// getEndpointInfo use.
		String id =
			address.getType() + " " + address.serial + "X"
					+ localInstance;
		knownEndpoints.remove(id);
		{
			ClientConfig config = store.loadSettings();
			config.counters = knownEndpoints;
			store.saveSettings(config);
		}
		log.debug("ENDPOINT REMOVED:" + address);
	}

	// store persistent endpoint info
	public final void setEndpointInfo(byte localInstance,
			CompositeId address, boolean isNewUser, Profile endpointInfo)
	{
		ClientConfig config = store.loadSettings();

		String id =
			address.getType() + " " + address.serial + "X"
					+ localInstance;
		knownEndpoints.put(id, endpointInfo);

		log.debug("SDTransportSettings.setEndpointInfo");
		log.debug("new user " + isNewUser);
		log.debug("local instance ID " + localInstance);
		log.debug("address" + address);
		log.debug("endpointInfo " + endpointInfo);

		config.counters = knownEndpoints;
		store.saveSettings(config);

		// Besides the list, the account with this local instance id gets the address and profile,
		// and getEndpointInfo checks the account before the list.
		Account acc = store.getAccountById(localInstance);
		if (acc != null)
		{
			log.debug("Account address set");
			acc.pingSender = address;
			acc.serviceHandler = endpointInfo;
		}

	}

	// obtain stored permanent endpoint info
	public final Profile getEndpointInfo(byte localInstance,
			CompositeId address)
	{
		log.debug("SDTransportSettings.getEndpointInfo() for " + address + " localInstance:" + localInstance);

		// Addresses accepted by ResourceCodes.isSupportedMessage are answered with the relay
		// profile. Others try the account's profile, then the endpoint list, and give null if
		// neither has one.
		if (ResourceCodes.isSupportedMessage(address)) {
			log.debug("Using relayInfo");
			return relayInfo; // lookup for the Relay
		} else {
			Account acc = store.getAccountById(localInstance);
			if (acc != null && acc.serviceHandler != null)
			{
				log.debug("Endpoint found from Account:" + acc.accountName + " ID:" + acc.accountId + " info:" + acc.serviceHandler);
				return acc.serviceHandler;
			}
			
			String id;
			Profile retval;
			id = address.getType() + " " + address.serial + "X"
					+ localInstance;
			retval = (Profile) knownEndpoints.get(id);
			if (retval != null) {
				log.debug("Endpoint found from KnowndEndpoints:");
				return retval;
			} else {
				log.debug("Endpoint not found, knownEndpoints:" + knownEndpoints);
				return null;
			}
		}
	}

	// obtain Session Key from persistent storage
	public final byte[] getSessionKey()
	{
		ClientConfig config = store.loadSettings();
		return config.sessionKey;
	}

	// obtain Public Key from persistent storage
	public final byte[] getPublicKey()
	{
		ClientConfig config = store.loadSettings();
		return config.publicKey;
	}

	public final void initClientInfo()
	{
		// Two page sizes, 32 and 64, are offered in the client info.
		ObjectList pageSizes = new ObjectList(2);
		{
			pageSizes.add(new Short((short)32));
			pageSizes.add(new Short((short)64));
		}
		
		// get persistent data
		ClientConfig config = store.loadSettings();
		
		String model = System.getProperty("microedition.platform");
		// Falls back to a localized default when the platform property is absent; the same value
		// fills three model fields.
		if (model == null) model = Localizer.getString("defaultModel");
		
		this.clientInfo =ClientInfo.create("J2ME client",
                        buildLabel,
                        pageSizes,
                        config.serverUrl,
                        "MIDP2.0",
                        model,
                        model,
			model,
			Z7Socrates.getInstance().getHardwareId(),
			Z7Socrates.appConfig.buildBrand,
			((MIDlet)Z7Socrates.getInstance()).getAppProperty("locales"),
			null,
			null,
			null,
			Z7Socrates.getRegisteredPort());
		
		// use the device trigger type only when push is enabled by default and triggering is enabled
		if ("1".equals(Localizer.getString("client.enable_push_by_default")) &&
		    "1".equals(Localizer.getString("push.enable_trigger"))) {
			int triggerType = Z7Socrates.getInstance().triggerType;
			// Property 109 holds the device trigger type only when both localized flags are "1";
			// otherwise it holds 0.
			clientInfo.setProperty((short)109, new Integer(triggerType));
		} else {
			clientInfo.setProperty((short)109, new Integer(0));
		}

		return;
	}

	public final ClientInfo getClientInfo()
	{
		// Built on first use.
		if (clientInfo == null) {
			initClientInfo();
		}
		return this.clientInfo;
	}

	public final void deleteAccount(CompositeId address)
	{
		DataStore dm = Z7Socrates.getInstance().getStore();
		Account acc;
		acc = dm.getAccountById(address.getCode());
		dm.deleteAccount(acc);
		AccountsScreen as = new AccountsScreen(dm, Z7Socrates.getInstance());
		// After the last account is removed, the screen is switched to mode 0 with no list before
		// it is rebuilt.
		if (dm.getAccounts().size() == 0)
		{
			as.setMode(0,
					(ObjectList) null);
		}
		as.rebuild();
		Z7Socrates.showDisplayable(as);
		Hashtable toReplace = new Hashtable();
		// The account name replaces {0} in the localized removal message.
		toReplace.put("{0}", acc.accountName);
		CommandCanvas.showDialog(new MessageDialog(Localizer.getFormatted(
				"accountRemoved", toReplace), 256));
		((Canvas) as).repaint();
	}

	// set relay hint for an address
	public final void setRelayHint(CompositeId address, byte hint)
	{
		log.debug("RelayHint set to:" + hint + " Address:" + address);
		synchronized (relayHints)
		{
			// KeyValueList matches keys by equals, so a new hint replaces an earlier one for an
			// equal address.
			relayHints.put(address, new Byte(hint));
		}
	}

	public final byte getRelayHint(CompositeId address)
	{
		synchronized (relayHints)
		{
			Byte hint = (Byte) relayHints.get(address);
			// Addresses with no hint give 0.
			if (hint == null)
				return 0;
			else
				return hint.byteValue();
		}
	}

	public final short allocateId()
	{
		// Returns the current value and then advances it; after 32767 the short wraps to -32768.
		return nextSequence++;
	}

	public final short getNullId()
	{
		return 0;
	}

	public final short getZeroId()
	{
		return 0;
	}

}
