/*
 * Wraps TransactionLog's save and clear with MailStore lifecycle hooks. afterSave runs only when
 * isPlain accepts the saved result, and beforeClear runs before clearing. An exception from either
 * hook becomes category7Sub1 instead of propagating.
 */
package unnamed;

public final class ManagedOperation extends TransactionLog {
	private MailStore lifecycle;
	
    public ManagedOperation(final MailStore lifecycle, final SimpleMap base, final ChangeMerger merger) {
        super(base, merger);
        
        this.lifecycle = lifecycle;
    }

    public final TagConstant save() {
    	
    	TagConstant result;
    	if(TagConstant.isPlain(result = super.save())) {
            try {
                lifecycle.afterSave();
            } catch (Exception ke) {
                return TagConstant.category7Sub1;
            }
        }
                            
        return result;
    }

    public final TagConstant clear() {
        try {
            lifecycle.beforeClear();
        } catch (Exception ke) {
            // A failing beforeClear also skips super.clear entirely.
            return TagConstant.category7Sub1;
        }

        return super.clear();
    }
}
