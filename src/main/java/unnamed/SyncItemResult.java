package unnamed;

/** The result of synching a data object. */
public final class SyncItemResult extends Change {
	/**
	 * The result code is stored as an Integer under gammaCode30. validate rejects any other type.
	 */
	private static final LogCanvas log = LogCanvas.getInstance();

	public SyncItemResult(TagConstant code) {
		put(ResourceCodes.gammaCode30, new Integer(code.value));
	}

	public SyncItemResult(TagConstant code, Change payload) {
		put(ResourceCodes.gammaCode30, new Integer(code.value));
		put(ResourceCodes.gammaCode31, payload);
	}


	public SyncItemResult(IntObjectMap base) {
		super(base);
	}
	
	/** Echoes the ids, both counts, the data type and the flags of the given change, not its data. */
	public final void copyFrom(Change c) {
		copyIds(c);
	}
	
	/** Result of the synchronization, should be a {@link TagConstant} */
	public final TagConstant getResultCode() {
		// A missing code falls back to TagConstant.zeroValue.
		return new TagConstant(getInt(ResourceCodes.gammaCode30, TagConstant.zeroValue.value));
	}

	/** The change stored with this result, if any. */
	public final Change getPayload() {
		IntObjectMap payload = getMap(ResourceCodes.gammaCode31);
		return payload == null ? null : new Change(payload);
	}
	
	public final boolean validate(ReadStatus s) {
		// The parent's checks run first, so a failure there skips the type check.
		if (!super.validate(s)) {
			return false;
		}
		
		Object value = get(ResourceCodes.gammaCode30);
		if (!(value instanceof Integer)) {
			log.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
			return false;
		}	
		
		return true;
	}
}
