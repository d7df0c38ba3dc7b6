package unnamed;

/** The result of synching a data object. */
public final class SyncItemResult extends Change {
	/**
	 * The result code is stored as an Integer under gammaCode30. validate rejects any other type.
	 */
	private static final LogCanvas log = LogCanvas.getInstance();

	public SyncItemResult(TagConstant code) {
		put(Z7Constants.gammaCode30, new Integer(code.value));
	}

	public SyncItemResult(TagConstant code, Change payload) {
		put(Z7Constants.gammaCode30, new Integer(code.value));
		put(Z7Constants.gammaCode31, payload);
	}


	public SyncItemResult(IntObjectMap base) {
		super(base);
	}
	
	/** Copies owner, timestamp, attachment (if any), flags and note from the given change. */
	public final void copyFrom(Change c) {
		setOwner(c.getOwner());
		setTimestamp(c.getTimestamp());
		// The attachment is copied only when the source has a payload. Otherwise the current
		// attachment is kept.
		if (c.hasPayload()) {
			setAttachment(c.getAttachment());
		}
		setFlags(c.getFlags());
		setNote(c.getNote());
	}
	
	/** Result of the synchronization, should be a {@link TagConstant} */
	public final TagConstant getResultCode() {
		// A missing code falls back to TagConstant.zeroValue.
		return new TagConstant(getInt(Z7Constants.gammaCode30, TagConstant.zeroValue.value));
	}

	/** The change stored with this result, if any. */
	public final Change getPayload() {
		return (Change) get(Z7Constants.gammaCode31);
	}
	
	public final boolean validate(ReadStatus s) {
		// The parent's checks run first, so a failure there skips the type check.
		if (!super.validate(s)) {
			return false;
		}
		
		Object value = get(Z7Constants.gammaCode30);
		if (!(value instanceof Integer)) {
			log.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
			return false;
		}	
		
		return true;
	}
}
