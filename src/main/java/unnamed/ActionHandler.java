package unnamed;

/**
 * notification interface used for actionDefinition responses.
 *
 */
public interface ActionHandler
{
    /**
     * Called with the outcome of an action definition.
     */
    TagConstant onAccept();
    TagConstant onReject();
    TagConstant onCancel();
} //ActionHandler
