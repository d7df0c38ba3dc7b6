package unnamed;

// A boolean that converts to and from 1 (true) and any other int (false).
public final class BoolFlag {
    public boolean value = true;
    
    public BoolFlag(final boolean newValue) {
        this.value = newValue;
    }
    public BoolFlag(final int intValue) {
        // Only 1 maps to true, so 2 or -1 come back from toInt as 0.
        this.value = (intValue == 1);
    }
    
    public final int toInt() {
        return this.value ? 1 : 0;
    }
    
    /**
     * Compares the flag only; null gives false.
     */
    public final boolean sameAs(final BoolFlag o) {
        return o != null && ((BoolFlag)o).value == this.value;
    }
    
    public final int hashCode() {
        return this.value ? 1 : 0;
    }
}
