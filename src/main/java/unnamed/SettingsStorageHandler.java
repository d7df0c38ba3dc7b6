/*
 * Buffers setting values keyed by SyncSetting and applies them on commit. putSetting stores each
 * value as pending and getSetting reads it back. commitChanges walks every stored key: it applies
 * client settings (content 0) to the saved client config and account settings (content 256) to the
 * handler's account, then clears the pending mark. Account changes are persisted once at the end,
 * and only if some account branch marked them dirty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SettingsStorageHandler
{
	private DataStore store;
	private Account account;
	private Hashtable settingValues;
	private LogCanvas log;

	/**
	 * One buffered value. A flags value of 1 sets the matching account-setting flag on commit, and
	 * the pending mark is set on creation and cleared by commitChanges.
	 */
	private static final class SettingValue
	{
		public Object value;
		public short flags;
		public boolean pending;

		SettingValue(Object obj, short flg)
		{
			flags = flg;
			value = obj;
			pending = true;
		}

		public final String toString()
		{
			return value + " flag:" + flags;
		}
	}

	public SettingsStorageHandler(DataStore impl, Account acc)
	{
		settingValues = new Hashtable();
		log = LogCanvas.getShared();

		store = impl;
		account = acc;
	}

	// apply the pending setting values to the client settings and the account
	public final TagConstant commitChanges()
	{
		log.debug("Committing settings changes");
		// Works on a snapshot of the keys; Hashtable key order is unspecified, so settings are
		// applied in no fixed order.
		Object[] _keys = getKeys();
		boolean dirty = false;
		for (int i = 0; i < _keys.length; i++)
		{
			SyncSetting key = (SyncSetting) _keys[i];
			SettingValue settingVal = (SettingValue) settingValues.get(key);
			switch (key.content)
			{
				case 0: // client settings
					// The client config is loaded for each key and saved only when the exclusive
					// setting changes.
					ClientConfig clientConf = store.loadSettings();
					switch (key.property)
					{
						case 0: // exclusive account
							log.debug("Exclusive change received");

							// Values that are neither Integer nor Boolean leave this false.
							boolean exclafter = false;

							// the value may come as Integer or as Boolean
							if (settingVal.value instanceof Integer)
							{
								log.info("Using Integer settingVal.m_value");
								exclafter = ((Integer) settingVal.value).intValue() != 0;
							}
							else if (settingVal.value instanceof Boolean)
							{
								log.info("Using Boolean settingVal.m_value");
								exclafter = ((Boolean) settingVal.value).booleanValue();
							}
							else
							{
								log.info("No idea what type settingVal.m_value ("
										+ settingVal.value + ") - defaulting "
										+ exclafter);
							}
							// Kept in the config's dirty field; nothing happens when the value
							// already matches.
							if (clientConf.dirty != exclafter)
							{
								clientConf.dirty = exclafter;
								store.saveSettings(clientConf);
								if (exclafter)
								{
									log
										.info("Exclusive account enabled, deleting other accounts");
									CommandCanvas.showDialog(new MessageDialog(Localizer
										.getString("exclusive_account.exclusive_enabled"),
										256));
									ObjectList accounts = store.getAccounts();
									for (int j = 0; j < accounts.size(); j++)
									{
										Account deleting = (Account) accounts.get(j);
										// Every account except this handler's own gets an
										// AccountSettingsDisplay whose task is started with true.
										if (!account.equals(deleting))
										{
											AccountSettingsDisplay main =
												new AccountSettingsDisplay(store, deleting);
											main.beginTask(true);
										}
									}
								}
								else
								{
									log
										.info("Exclusive account disabled, extra accounts enabled");
									CommandCanvas.showDialog(new MessageDialog(Localizer
										.getString("exclusive_account.exclusive_disabled"),
										256));
								}
							}
							break;
						default:
							log
								.debug("No handling for property ( " + key.property
										+ ") for client settings");
							break;
					}
					break;
				case 256: // account settings
					AccountSettings accountServerSettings = account.settings;
					switch (key.property)
					{
						case 6: // signature
							// Applied when a pending value differs from the current signature, or
							// when flag 8 disagrees with whether flags is 1.
							if (((settingVal != null) && settingVal.pending &&
								!accountServerSettings.signature.equals((String) settingVal.value))
								|| (accountServerSettings.hasFlag(8) != (settingVal.flags == 1)))
							{
								accountServerSettings.signature = (String) settingVal.value;
								accountServerSettings.setFlag(
										8,
										settingVal.flags == 1);
								dirty = true;
							}
							break;
						case 7: // signature state
						{
							if ((settingVal != null) && settingVal.pending)
							{
								boolean sigstate;
								// Integer 0 or Boolean false disables the signature; any other
								// value, including null, enables it.
								if ((settingVal.value instanceof Integer
										&& ((Integer) settingVal.value).intValue() == 0)
										|| (settingVal.value instanceof Boolean
											&& !((Boolean) settingVal.value).booleanValue()))
									sigstate = false;
								else
									sigstate = true;
								accountServerSettings.signatureEnabled = sigstate;
								accountServerSettings.setFlag(
										4,
										settingVal.flags == 1);
								dirty = true;
							}
						}
							break;
						case 1: // max retries
							if (((settingVal != null) && settingVal.pending &&
								(accountServerSettings.maxRetries != ((Integer) settingVal.value)
									.byteValue()))
								|| (accountServerSettings
									.hasFlag(1) != (settingVal.flags == 1)))
							{
								log.debug("persisting SETTING: " + key.toString()
										+ " value " + settingVal);

								// For example, lowering from 5 to 3 syncs the mail store and
								// raising from 3 to 5 restarts the ping; an equal value with only
								// a flag change does neither.
								int oldMaxRetries = accountServerSettings.maxRetries;
								accountServerSettings.maxRetries = ((Integer) settingVal.value)
									.byteValue();
								accountServerSettings.setFlag(
										1,
										settingVal.flags == 1);
								dirty = true;
								if (oldMaxRetries > accountServerSettings.maxRetries)
								{
									// if max retries lowered then sync mail
									account.syncMailStore();
								}
								else if (oldMaxRetries < accountServerSettings.maxRetries)
								{
									// if max retries increased then restart PING
									account.restartPing(true);
								}
							}
							break;
						case 2: // mail sync mode
							if (((settingVal != null) && settingVal.pending &&
								accountServerSettings.syncMode != ((Integer) settingVal.value)
									.byteValue())
								|| (accountServerSettings
									.hasFlag(2) != (settingVal.flags == 1)))
							{
								accountServerSettings.syncMode = ((Integer) settingVal.value)
									.byteValue();
								accountServerSettings.setFlag(
										2,
										settingVal.flags == 1);
								dirty = true;
							}
							break;
						case 3: // account name
							// The account name has no flag; only a pending value that differs is
							// applied.
							if (((settingVal != null) && settingVal.pending &&
								!account.detail.equals(((String) settingVal.value))))
							{
								account.detail = (String) settingVal.value;
								dirty = true;
							}
							break;
						default:
							log.debug("No handling for property ( " + key.property
									+ ") for mail");
							break;
					}
					break;
				default:
					log.debug("No handling for content type ("
							+ key.content
							+ ") "
							+ PacketProtocol
								.describeService(((SyncSetting) _keys[i]).content));
			}
			// A value is no longer pending after one commit, so a later commit re-applies it only
			// through the flag comparisons above.
			if (settingVal != null)
			{
				settingVal.pending = false; // clear pending flags for all saved
								// settings
			}
		}
		// One updateAccountData call covers all account changes made in this pass.
		if (dirty)
		{
			store.updateAccountData(account);
		}
		else
		{
			log.debug("No changes");
		}
		return TagConstant.zeroValue;
	}

	// keys of all stored setting values
	public final Object[] getKeys()
	{
		// Returns a new array on each call, so later putSetting calls do not change it.
		Enumeration mKeys = settingValues.keys();
		ObjectList keys = new ObjectList();

		while (mKeys.hasMoreElements())
			keys.add(mKeys.nextElement());

		Object[] arrKeys = keys.toArray();
		return arrKeys;
	}

	public final TagConstant acknowledge()
	{
		return TagConstant.zeroValue;
	}

	/**
	 * The answer goes out through value[0]. A key never stored with putSetting gives
	 * plainCategory1Sub1, so the next mediator is asked.
	 */
	public final TagConstant getSetting(SyncSetting key, Object[] value)
	{
		SettingValue settingValue = ((SettingValue) settingValues.get(key));
		if (settingValue == null) {
			return TagConstant.plainCategory1Sub1;
		}

		value[0] = settingValue.value;

		return TagConstant.zeroValue;
	}

	public final TagConstant logRemoteSettings(SyncSetting key, Object value,
			Object flags)
	{
		// Only logs; nothing is stored.
		log.debug("SDServiceSettingsStorageHandler.setRemoteSettings " + key
				+ "low = " + value + " high = " + flags);
		return TagConstant.zeroValue;
	}

	public final TagConstant putSetting(SyncSetting key, Object value, short flags)
	{
		// Replaces any earlier value for an equal key and marks it pending again.
		settingValues.put(key, new SettingValue(value, flags));
		return TagConstant.zeroValue;
	}

}
