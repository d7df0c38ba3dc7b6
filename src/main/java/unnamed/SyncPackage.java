package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One sync package. An outgoing one is filled by prepareSend and written by serialize. A received
 * one is read by deserialize and then worked through by repeated receive calls.
 */
public final class SyncPackage {
	// Logging interface singleton
	private static final LogCanvas log = LogCanvas.getInstance();

	private short version;
	
	public short packageType;
	
	private short packageFlags = 0;
	
	private short sessionId = 0;
	
	private int transactionId = 0;

	private int dataStoreChangeCount = 0;

	private MailSyncHandler contentHandler = null;

	public ObjectList itemList = new ObjectList();
	/**
	 * Zero means not yet measured. addPendingChanges then measures the header once and adds each
	 * accepted item's serialized size.
	 */
	public int serializedSize;
	public boolean reachedThresholdSize;
	/**
	 * Index of the next received item to process; it advances by one per receive call.
	 */
	private int m_curItemIndex;
	/**
	 * Written into the header. Zero once markComplete runs; otherwise at least 1 after
	 * addPendingChanges.
	 */
	private int remainingItemCount = 0;

	private IntObjectMap packageData = new IntObjectMap();
	/**
	 * Set when the server's change count is not newer than ours. Received items are then only
	 * acknowledged, not applied.
	 */
	private boolean m_outdatedData = false;
	public ObjectList m_resultItems = null;

	// If true, then we've already parsed out most of the values from the package and are just iterating through items in the itemList
	private boolean m_bPackageParsed = false;
	
	public int syncToken = 0;

	public Object context = null;


	
	/**
	 * The version stays 0 until prepareSend sets it to 1.
	 */
	public SyncPackage(MailSyncHandler contentHandler, short packageType,
			int syncToken, int dataStoreChangeCount) {
		this.version = 0;
		this.packageType = packageType;
		this.packageFlags = 0;
		this.sessionId = 0;
		this.transactionId = 0;
		this.dataStoreChangeCount = dataStoreChangeCount;
		
		this.contentHandler = contentHandler;
			
		this.serializedSize = 0;
		this.reachedThresholdSize = false;
		
		this.syncToken = syncToken;	
		
		this.context = null;
		
		this.m_curItemIndex = 0;
		
		// With a null handler the raw token is kept until processReceivedData adopts a handler and
		// resolves it.
		resolveSyncToken();
	}

	private void resolveSyncToken() {
		if (contentHandler != null) {
			syncToken = contentHandler.getTransport().resolveLevel(
					this.syncToken);
		}
	}

	/** Adds the content handler's pending changes to itemList and sets bOutMoreToSend[0] when changes remain.
	* returns any error, or zeroValue
	*/
	private TagConstant addPendingChanges(boolean[] bOutMoreToSend /*out*/){
		// Each pass takes the first pending change. Every path must either remove it, move it to
		// sync state 2, or leave the loop; otherwise the same change is found again forever.
		SyncMap syncMap = contentHandler.getSyncMap();
		TransactionLog txLog = contentHandler.getChangeLog();

		boolean canSendAll = true;
		TagConstant retval = TagConstant.zeroValue;
		TagConstant getLocalIdResult=TagConstant.zeroValue;
		int[] localIdMap = new int[1];
		localIdMap[0] = 0;
		while (canSendAll) {
			retval=TagConstant.zeroValue;
			getLocalIdResult=TagConstant.zeroValue;

			Change firstChange;
			
			// retrieve the first pending change in the transaction log.
			if ((firstChange = txLog.findChange((short) 0, 1, localIdMap)) == null) {
				//A NULL change from getfirstChange means that there are no changes in the log that have a status of SYNC_STATE_PENDING
				if (txLog.hasChangeWithState((short) 0, 1)) {
					log.error("ERROR: getFirstChange returned null for the first item in a SYNC_STATE_PENDING yet we had items in a pending state.  This is a critical issue and needs immediate attention");
				}
				break;
			}
			SyncItemData curItem = (SyncItemData) firstChange.getItemData();
			// adds without flagged data and updates without data are loaded from the data store
			if ((firstChange.getType() == 1 && (curItem == null || !curItem.isSyncFlagSet()))
					|| (firstChange.getType() == 2 && curItem == null)) {
				Versioned[] itemKeyReturn=new Versioned[1];
				getLocalIdResult=syncMap.getItemKey(firstChange.getItemId(), itemKeyReturn);
				if(TagConstant.isFlagged(getLocalIdResult))
				{
					//In case the map item was deleted remove the change from the log
					log.error("Missing local id map for item add, removing from change log");
					txLog.removeChange((short) 0, firstChange, localIdMap[0]);
					retval=TagConstant.zeroValue;
					continue;
				}
				else
				{
					Versioned itemKey=itemKeyReturn[0];

					// container items are loaded as folders
					if(itemKey.getType()==1)
					{
						FolderEntry[] retFolder=new FolderEntry[1];
						getLocalIdResult=contentHandler.getDataStore().loadFolder(itemKey, retFolder);
						curItem=retFolder[0];
					}
					else
					{
						BaseTask[] parentFolder=new BaseTask[1];
						SyncItemData[] retSyncData=new SyncItemData[1];
						getLocalIdResult=syncMap.getCategoryKey(firstChange.getCategoryId(),parentFolder);
						if(!TagConstant.isFlagged(getLocalIdResult))
						{
							getLocalIdResult=contentHandler.getDataStore().fetchItem(parentFolder[0],itemKey,retSyncData);
						}
						curItem=(SyncItemData)retSyncData[0];
					}
				}
				// A missing item, or category1Sub5, only drops this change. Any other error
				// returns at once and leaves the change pending.
				if((TagConstant.isFlagged(getLocalIdResult)==true) || (curItem==null))
				{
					if(getLocalIdResult ==TagConstant.category1Sub5
							 || getLocalIdResult==TagConstant.zeroValue)
					{
						if (getLocalIdResult !=TagConstant.zeroValue) 
						{
							if (LogCanvas.isDebugEnabled()) 
							{
								log.debug("Item that was reported as changed / new was no longer present. Ignoring.");
							}
						} 
						else 
						{
							log.error("Missing data for item add, removing from change log");
						}
						
						// in either of these cases, we remove the change and go on to the next change.
						txLog.removeChange((short) 0, firstChange, localIdMap[0]);
						// The map entry takes the dropped change's local and remote counts.
						syncMap.updateItemFlags(firstChange.getItemId(),firstChange.getLocalChangeCount(),firstChange.getRemoteChangeCount());
						retval=TagConstant.zeroValue;
						continue;
					}
					else
					{
						log.error("Failed to retrieve item data: "+ getLocalIdResult);
						return getLocalIdResult;
					}
				}
				else
				{
					// attach the loaded data to a copy of the change
					Object tempMap=firstChange.toMap();
					Change cloneChange=new Change((IntObjectMap) tempMap);
					cloneChange.setItemData(curItem);				
					firstChange=cloneChange;
					retval=getLocalIdResult;
				}
			}
			int itemSize = 0;
			// Measured once per package, so the running total includes the header as well as the
			// items.
			if (serializedSize == 0) {
				CountingOutputStream lengthCounter = new CountingOutputStream();
				this.serialize(lengthCounter);
				this.serializedSize = lengthCounter.count;				
			}
			CountingOutputStream bentShim = new CountingOutputStream();
			try {
				Marshaller.serialize(firstChange, bentShim);
			} catch (IOException e) {
				// The change stays pending, and the caller's out flag keeps whatever value it had
				// on entry.
				return TagConstant.category1Sub4;
			} 
			itemSize = bentShim.count;

			// A single item over the limit can never be sent. It is dropped, and canSendAll
			// becomes false so the caller is told more remains.
			if(itemSize > 65536)
			{
				retval=TagConstant.category6Sub3;
				log.error("Error: Single serialized sync item in package would be "
				+ itemSize
				+ " bytes which is larger than destination limit of: " + 65536 +" bytes");

				//If the data is larger than what we can handle there is no reason to keep the item in the change log
				//and we should just discard the item
				txLog.removeChange((short) 0, firstChange, localIdMap[0]);
				
				//Exit the update loop
				canSendAll=false;
			}
			else {
				itemList.add(firstChange);
				txLog.setChangeSyncState((short) 0, firstChange,
						2, localIdMap[0]);
				serializedSize += itemSize;
				contentHandler.reduceBatch(1);
				// The check comes after adding, so a package can pass 65536 bytes by up to one
				// item. Example: 65000 + 2000 gives 67000, and the loop stops.
				if (serializedSize >= 65536) {
					reachedThresholdSize = true;
					break;
				}
			} 
			// Caps a package at 40 items even when their total size is well under the byte limit.
			if (itemList.size() >= 40)
			{
				reachedThresholdSize = true;
				break;
			}
		} // while (canSendAll)
		boolean bMoreDBChanges = txLog.hasChangeWithState((short) 0,
				1);
		// True after an oversized item, or while changes are still in the pending state.
		bOutMoreToSend[0] = !canSendAll || bMoreDBChanges;
		if (LogCanvas.isDebugEnabled()){
			log.debug( "addPendingChanges, bOutMoreToSend[0]=" + bOutMoreToSend[0] + " canSendAll=" + canSendAll + " txLog.hasChanges=" + bMoreDBChanges);
		}
		if (!bOutMoreToSend[0] && !contentHandler.hasPending()) {
			this.markComplete();
		} else {
			int itemCountGuesstimate = txLog.countChanges((short) 0,
					1);
			// The larger of the log count and the handler's pending batch. Example: log 0 and
			// batch 3 gives 3; both 0 gives 1.
			itemCountGuesstimate=itemCountGuesstimate<contentHandler.getPendingBatch()?contentHandler.getPendingBatch():itemCountGuesstimate;
			if (itemCountGuesstimate == 0)
				itemCountGuesstimate = 1; // report at least one remaining item
			this.remainingItemCount = itemCountGuesstimate;

		}

		return retval;
	}

	/**
	 * A null change is rejected with category2Sub1 and the list is left unchanged.
	 */
	public final TagConstant addItem(Change pItem) {
		if (pItem == null) {
			return TagConstant.category2Sub1;
		}
		itemList.add(pItem);
		return TagConstant.zeroValue;
	}

	
	/**
	 * Only type 2 gathers items. The out flag is cleared first, so every other type reports
	 * nothing more to send, and an unknown type returns category1Sub4.
	 */
	public final TagConstant prepareSend(boolean[] pOutMoreToSend /*out*/)
	{
		this.version = 1;
		
		pOutMoreToSend[0]=false;
		
		switch (this.packageType)
		{
		case 1: // get updates
			return TagConstant.zeroValue;
		case 2: // updates
			// Either filling in itemList, or saving a reference to my pending changes list,
			return addPendingChanges(pOutMoreToSend);
		case 3: // start full item refresh
			// No need to do anything
			return TagConstant.zeroValue;
		case 4: // full item refresh
		case 5: // results
			return TagConstant.zeroValue;
		case 6: // get item data
		case 7: // item data
			return TagConstant.zeroValue;
		case 8: // check for updates
			return TagConstant.zeroValue;
		case 9: // get inconsistent items
			return TagConstant.zeroValue;
		case 10: // inconsistent items
			return TagConstant.zeroValue;
		default:
			log.error("Package type " + packageType + " unknown.");
			return TagConstant.category1Sub4;
		}
	};
	
	/*
	Serialize syncPackage to a byte stream
	Args: 	pByteStream - stream to serialize package to
	*/
	public final TagConstant serialize(OutputStream pByteStream ){
		// Header fields are always written. The item list is written only for the item-carrying
		// types, and validatePackage on the receiving side expects exactly these value types.
		IntObjectMap syncPackage = new IntObjectMap();
		syncPackage.put(ResourceCodes.gammaCode28, new Short(version));
		syncPackage.put(ResourceCodes.gammaCode9, new Short(packageType));
		syncPackage.put(ResourceCodes.gammaCode10, new Short(packageFlags));
		syncPackage.put(ResourceCodes.gammaCode11, new Short(sessionId));
		syncPackage.put(ResourceCodes.gammaCode12, new Integer(transactionId));
		syncPackage.put(ResourceCodes.gammaCode33, new Integer(dataStoreChangeCount));
		syncPackage.put(ResourceCodes.gammaCode32, new Integer(remainingItemCount));

		if (LogCanvas.isTraceEnabled()) {
			log.trace("Z7SyncPackage::serialize type=" + packageType);
		}
		
		switch (this.packageType)
		{
		case 1: // get updates
		case 3: // start full item refresh
		case 8: // check for updates
			break;
		case 2: // updates
		case 4: // full item refresh
		case 5: // results
		case 6: // get item data
		case 7: // item data
		case 9: // get inconsistent items
		case 10: // inconsistent items
			syncPackage.put(ResourceCodes.gammaCode13, itemList);
			break;
		// An unknown type is only logged, and the header alone is still written with zeroValue
		// returned.
		default:
			log.error("Package type " + packageType + " unknown.");
			break;
		}
	
		try {
			Marshaller.serialize(syncPackage, pByteStream);
		} catch (IOException e) {
			return TagConstant.category1Sub4;
		}

		return TagConstant.zeroValue;
	};


	/**
	 * Only stores the decoded map. Validation and header parsing wait for the first receive call.
	 */
	public final TagConstant deserialize(InputStream pByteStream)
	{
		TagConstant result=TagConstant.zeroValue;
		
		try {
			packageData=(IntObjectMap)Marshaller.deserialize(pByteStream);
		} catch (IOException e) {
			result = TagConstant.category2Sub4;
			return result;
		} 

			
		return result;
	};

	/**
	 * Processes the content of the received sync package with the given
	 * content handler, which becomes the package's handler if none was set.
	 * Item list packages are processed one item per call.
	 * 
	 * Returns true while items remain to be processed, or when processing
	 * was aborted by a temporary error.
	 */
	public final boolean receive(MailSyncHandler handler,
			TagConstant[] outStatus, ObjectList[] outResultItems) {

		return processReceivedData(handler, outStatus, outResultItems, false);
	}

	/**
	 * When checkForRescheduleErrors is true, a temporary item error returns true without
	 * advancing, so the next call retries the same item inside the still-open transaction. receive
	 * always passes false.
	 */
	private boolean processReceivedData(
			MailSyncHandler handler, TagConstant[] outStatus,
			ObjectList[] outChangedItems, boolean checkForRescheduleErrors) {
		if (LogCanvas.isTraceEnabled()) {
			log.trace("Z7SyncPackage::processReceivedData");
		}

		if (contentHandler == null) {
			if (handler == null) {
				log
						.error("Error, trying to process received sync data with a null content handler");
				return false;
			}
			contentHandler = handler;
			resolveSyncToken();
		} else if (contentHandler != handler) {
			log
					.warn("Warning, trying to change sync content handler during the processing of a single sync package");
		}

		outStatus[0] = TagConstant.zeroValue;
		// Null after a failed validation, so every later call returns false at once.
		if (packageData == null) {
			return false;
		}

		// on first use, validate the package and read its header values
		if (!m_bPackageParsed) {
			if (!validatePackage(packageData)) {
				log
						.error("The received sync package contains invalid entries. "
								+ packageData);
				packageData = null;
				return false;
			}

			this.version = packageData.getShort(ResourceCodes.gammaCode28, (short)0);
			this.packageType = packageData.getShort(ResourceCodes.gammaCode9, (short)0);
			this.packageFlags = packageData.getShort(ResourceCodes.gammaCode10, (short)0);
			this.sessionId = packageData.getShort(ResourceCodes.gammaCode11, (short)0);
			this.transactionId = packageData.getInt(ResourceCodes.gammaCode12, 0);
			this.dataStoreChangeCount = packageData.getInt(ResourceCodes.gammaCode33, 0);
			this.remainingItemCount = packageData.getInt(ResourceCodes.gammaCode32, 0);
			// Clearing itemList makes the item branch below load the received list from
			// packageData.
			this.itemList = null;
			m_resultItems = null;

			if (LogCanvas.isInfoEnabled()) {
				log.info( "<=== Received sync package, content id "
						+ PacketProtocol.describeService(contentHandler.getTransport().handler.getFormatId()));
			}
			logPackage(contentHandler.getTransport());

			// compare the change counts; a changed server store means the
			// local stores and maps must be reset
			int ourValue = contentHandler.getSyncMap().getCount();
			// Example: ours 5 and server 3 marks the package outdated. Ours 3 and server 5, or
			// ours 5 and server 0, resets the local stores and maps.
			if (contentHandler.getSyncType() == SyncType.WINDOWS_MOBILE
					&& ourValue != dataStoreChangeCount) {
				if (ourValue >= dataStoreChangeCount && dataStoreChangeCount != 0) {
					this.m_outdatedData = true;
				} else {
					log
							.info( "Server data store version changed from: "
									+ ourValue
									+ " to "
									+ dataStoreChangeCount
									+ "  need to reset client data stores and maps in preparation for new server data");
					contentHandler.getSyncMap().checkItem(dataStoreChangeCount);

					contentHandler.getSyncMap().resetSync();
					contentHandler.getDataStore().resetStore();
				}
			}

			if ((m_outdatedData == false)) {
				contentHandler.drainResponses(this);
			}
			

			m_bPackageParsed = true;
		}

		switch (packageType) {
		case 1: // get updates
		case 3: // start full item refresh
			outStatus[0] = contentHandler.reset();
			return false;

		case 2: // updates
		case 4: // full item refresh
		case 6: // get item data
		case 7: // item data
			// If the package holds no list, nothing is processed and no transaction is begun.
			if (itemList == null) {
				itemList = (ObjectList) packageData
						.get(ResourceCodes.gammaCode13);
				if (itemList != null) {
					m_curItemIndex = 0;
					contentHandler.beginSyncTransaction(-1);
					m_resultItems = new ObjectList(itemList.size());
				}
			}

			if (itemList != null) {
				if (m_curItemIndex < itemList.size()) {
					Change curItem = new Change((IntObjectMap) itemList.get(m_curItemIndex));
					
					// An outdated package keeps this zeroValue result, so each item is still
					// answered.
					SyncItemResult result = new SyncItemResult(TagConstant.zeroValue);
					if (this.m_outdatedData == false) {
						result = contentHandler.processReceivedItem(context,
								curItem);
					} else {
						log.warn("Received outdated package, ignoring changes for item " + curItem.getItemId());
					}

					if (result != null) {

						if (checkForRescheduleErrors
								&& TagConstant.isCategory5OrSpecial(result
										.getResultCode())) {
							// stop processing as soon as there is a temporary error.
							log
									.warn("Temporary error processing sync package item, aborting processing for now");
							outStatus[0] = TagConstant.category1Sub17;
							return true;
						}
						
						// make sure this status includes info from the
						// original item
						result.copyFrom(curItem);
						m_resultItems.add(result);
						if (TagConstant.isFlagged(result
								.getResultCode())) {
							log
									.warn("processReceivedItem call failed, result: "
											.concat(String
													.valueOf(result
															.getResultCode())));
						}
					} else {
						log
								.warn("processReceivedItem did not return result for item"
										.concat(String.valueOf(curItem
												.getItemId())));
					}
				}
				if (++m_curItemIndex < itemList.size()) {
					return true;
				}
				// With an empty list the index becomes 1 while the size is 0. The size check lets
				// this case through, so the transaction ends with an empty result list.
				if (m_curItemIndex != itemList.size()
						&& itemList.size() != 0) {
					log.error("Error, m_curItemIndex=" + m_curItemIndex
							+ " and m_itemList.size()=" + itemList.size());
					return false;
				}
				// Ownership of the results passes to the caller, and the field is cleared.
				outChangedItems[0] = m_resultItems;
				m_resultItems = null;
				contentHandler.endSyncTransaction();
			} // if (itemList != null)
			return false;

		case 5: // results
			// The results list is read from the package only on the first call; the handler gets
			// this package to read it.
			if (m_resultItems == null)
				if ((m_resultItems = packageData
						.getObjectList(ResourceCodes.gammaCode13)) != null)
					m_curItemIndex = 0;
			contentHandler.processAck(this.context, this);
			return false;

		case 8: // check for updates
			outStatus[0] = contentHandler.flushStore();
			return false;
		case 9: // get inconsistent items
		case 10: // inconsistent items
			return false;

		default:
			outStatus[0] = TagConstant.category1Sub3;
			log.error("Package type " + packageType + " unknown.");
			break;
		}

		return false;
	}

	/**
	 * Bits accumulate; no method here clears one.
	 */
	public final void addFlags(short pValue) {
		packageFlags |= pValue;
	};

	/**
	 * Tests bit 1 only; the bit 2 set by markComplete is not seen here.
	 */
	public final boolean isFlagSet(){
		if (((packageFlags) & 1) != 0) {
			return true;
		}
		return false;
	};
	
	/**
	 * Tells the receiver nothing more follows: flag bit 2 is set and the remaining count is 0.
	 */
	private void markComplete()
	{
		addFlags((short) 2);
		remainingItemCount = 0;
	}
	

	public final void logPackage(RequestBase pTransport) {
		String typeDesc="unknown ("+packageType+")";
		switch(packageType) {
			case 1: typeDesc="get updates"; break;
			case 2: typeDesc="updates"; break;
			case 3: typeDesc="start full item refresh"; break;
			case 4: typeDesc="full item refresh"; break;
			case 5: typeDesc="results"; break;
			case 6: typeDesc="get item data"; break;
			case 7: typeDesc="item data"; break;
			case 8: typeDesc="check for updates"; break;
			case 9: typeDesc="get inconsistent items"; break;
			case 10: typeDesc="inconsistent items"; break;
		}
		
		//Items of an outgoing package are in itemList, those of a received package in packageData.
		//The code below will pull those items from the right place depending on the situation.
		Object itemData = packageData.get(ResourceCodes.gammaCode13);
		// A non-empty itemList wins. Otherwise the received list is used when present, and if
		// there is none, itemList is used as is, even when null.
		ObjectList items = (ObjectList) itemList;
		if(itemData instanceof ObjectList) {
			if(itemList!=null && itemList.size() >0)
				items = itemList;
			else items= (ObjectList) itemData;
		}

		if (LogCanvas.isDebugEnabled()){
			log.debug( "    version " + version
				+ ", type '" + typeDesc
				+ "', flags " + packageFlags
				+ ", session id " + sessionId
				+ ", transaction id " + transactionId
				+ ", data store change count " + dataStoreChangeCount
				+ ", " + (items == null ? 0 : items.size()) + " items in package");
		}

		if(items != null && items.size() > 0) {
			
			for(int i=0; i<items.size(); i++) {
				Change item = new Change((IntObjectMap) items.get(i));
				
				String typeText = "unknown";
				if(item.getType() == 2) typeText = "update";
				else if(item.getType() == 1) typeText="add";
				else if(item.getType() == 3) typeText="delete";
				else if(item.getType() == 5) typeText="item response";
				else if(item.getType() == 4) typeText="item request";
				else if(item.getType() == 6) typeText="prune";
				else if(item.getType() == 7) typeText="status";
				
				SyncItemData data = (SyncItemData) item.getItemData(); 
				// A null description selects the shorter log line below.
				String itemText = data == null? "<null>" : pTransport.handler.getStatusText(data, item.getDataType());
				 
				String dataTypeText = "unknown ("+item.getDataType()+")";
				if(item.getDataType() == 1) dataTypeText = "Folder";
				else if(item.getDataType() == 101) dataTypeText = "Message/Calendar Appointment/Contact";
				
				
				if(itemText == null) {
					if (LogCanvas.isDebugEnabled()){
						log.debug(  "    item id " + item.getItemId()
							+ ", data type " + dataTypeText
							+ ", lc " + item.getLocalChangeCount()
							+ ", rc " + item.getRemoteChangeCount()
							+ ", type '" + typeText + "'");
					}
				} else {
					if (LogCanvas.isDebugEnabled()){
						log.debug( "    item id " + item.getItemId()
						+ ", data type " + dataTypeText
						+ ", lc " + item.getLocalChangeCount()
						+ ", rc " + item.getRemoteChangeCount()
						+ ", type '" + typeText + "': " + itemText);
					}
				}
			}
		} // end if
	
	}
	
	/**
	 * This function returns a printable version of all the data members in the
	 * class.
	 * 
	 * @return String - printable version of the data members
	 */
	public final String toString() {
		// Fields are appended without separators, and the flags are shown in hex.
		StringBuffer st = new StringBuffer();

		st.append("Sync version:").append(version);
		st.append("Package Type:").append(packageType);
		st.append("Package Flags:").append("0x"+Integer.toHexString(packageFlags));

		st.append("Session id:").append(sessionId);
		st.append("Transaction Id:").append(transactionId);
		st.append("Data Store change count:").append(dataStoreChangeCount);
		st.append("Serialized Size:").append(this.serializedSize);
		st.append("Reached Threshold Size:").append(this.reachedThresholdSize);
		

		return st.toString();
	}

	//Validates the Package object and all of its contents
	private boolean validatePackage(Object sPackageData) {

		if (!(sPackageData instanceof IntObjectMap)) {
			log.error("Sync package type is incorrect");
			return false;
		}

		// Verify Package components
		IntObjectMap sPackageMap = (IntObjectMap) sPackageData;
		Object version = sPackageMap.get(ResourceCodes.gammaCode28);
		if (!(version instanceof Short)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_VERSION) type is incorrect");
			return false;
		}
		Object type = sPackageMap.get(ResourceCodes.gammaCode9);
		if (!(type instanceof Short)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE) type is incorrect");
			return false;
		}
		Object flags = sPackageMap.get(ResourceCodes.gammaCode10);
		if (!(flags instanceof Short)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS) type is incorrect");
			return false;
		}
		Object session = sPackageMap.get(ResourceCodes.gammaCode11);
		if (!(session instanceof Short)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_SESSION_ID) type is incorrect");
			return false;
		}
		Object transID = sPackageMap.get(ResourceCodes.gammaCode12);
		if (!(transID instanceof Integer)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID) type is incorrect");
			return false;
		}
		Object count = sPackageMap.get(ResourceCodes.gammaCode33);
		if (!(count instanceof Integer)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT) type is incorrect");
			return false;
		}
		Object remCount = sPackageMap.get(ResourceCodes.gammaCode32);
		if (!(remCount instanceof Integer)) {
			log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT) type is incorrect");
			return false;
		}

		// Verify array of items in the package
		if (sPackageMap.getShort(ResourceCodes.gammaCode9, (short) 0) == 5) {
			Object items = sPackageMap.get(ResourceCodes.gammaCode13);
			if (!(items instanceof ObjectList)) {
				log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
				return false;
			}
			ObjectList itemList = (ObjectList) sPackageMap
					.get(ResourceCodes.gammaCode13);

			// Iterate over every item
			if (itemList != null) {
				for (int i = 0, n = itemList.size(); i < n; i++) {
					if (!(itemList.get(i) instanceof IntObjectMap)) {
						log.error("syncPackage itemList entry type is incorrect");
						return false;
					}
					IntObjectMap item = (IntObjectMap) (itemList.get(i));
					if (item == null)
						return false;
					SyncItemResult pItem = new SyncItemResult(item);
					if (!pItem.validate(this.contentHandler.getTransport().handler))
						return false;
				}
			}
		} else {
			// Verify array of items in the package
			Object items = sPackageMap.get(ResourceCodes.gammaCode13);
			if (items != null && !(items instanceof ObjectList)) {
				log.error("syncPackage.get(Z7Constants.Z7_KEY_SYNC_ITEM_LIST) type is incorrect");
				return false;
			}
			ObjectList itemList = (ObjectList) sPackageMap
					.get(ResourceCodes.gammaCode13);

			// Iterate over every item
			if (itemList != null) {
				for (int i = 0, n = itemList.size(); i < n; i++) {
					if (!(itemList.get(i) instanceof IntObjectMap)) {
						log.error("syncPackage itemList entry type is incorrect");
						return false;
					}
					IntObjectMap item = (IntObjectMap) itemList.get(i);
					if (item == null)
						return false;
					Change pItem = new Change(item);
					if (!pItem.validate(this.contentHandler.getTransport().handler))
						return false;
				}
			}
		}

		return true;
	}
}
