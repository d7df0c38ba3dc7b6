package unnamed;

/**
 * Value class for message flags
 *
 */
public final class MessageFlags {

    public boolean unread = false;
	public boolean replied = false;
    public boolean repliedAll = false;
    public boolean forwarded = false;
	/**
	 * Default importance is 5, matching the no-argument constructor.
	 */
	public short importance = 5;

    private MessageFlags(boolean unread, boolean replied, boolean repliedAll, boolean forwarded, short importance) {
        this.unread = unread;
		this.replied = replied;
        this.repliedAll = repliedAll;
        this.forwarded = forwarded;
		this.importance = importance;
    }

    /**
     * Create default MessageFlags with all booleans false
     * and an importance of 5
     */
    public MessageFlags() {
        this(false, false, false, false, (short) 5);
    }

    /**
     * Calculates hashcode as a weighted sum of the properties
     */
    public final int hashCode() {
        // Uses the same fields as equals, so equal flags always give equal hashes. Collisions are
        // possible: unread with importance 4 and all false with importance 5 both give 5.
        int hash = (unread ? 1 : 0) +
			(replied ? 13 : 0) + 
            (repliedAll ? 31 : 0) +
            (forwarded ? 43 : 0) +
			importance;
        return hash;
    }


    /**
     * Equals
     * The supplied object must be a instance of MessageFlags and have all the flags equal
     * @param other
     */
    public final boolean equals(Object other) {
        // A null argument fails the instanceof test and returns false.
        if (!(other instanceof MessageFlags)) {
            return false;
        }else { // check each flag value
            final MessageFlags otherFlags = (MessageFlags) other;
            return (this.unread == otherFlags.unread &&
                this.replied == otherFlags.replied &&
                this.repliedAll == otherFlags.repliedAll &&
				this.forwarded == otherFlags.forwarded && 
				this.importance == otherFlags.importance);
        } //end if-else
    } //end equals


    /**
     * ToString
     */
    public final String toString() {
        return new StringBuffer()
        .append("Flags: ")
        .append("UNREAD[").append(unread ? "1]" : "0]")
        .append(" REPLIED[").append(replied ? "1]" : "0]")
        .append(" REPLIEDALL[").append(repliedAll ? "1]" : "0]")
        .append(" FORWARDED[").append(forwarded ? "1]" : "0]")
		.append(" IMPORTANCE[").append(importance).append("]")
        .toString();
    }

} //end class
