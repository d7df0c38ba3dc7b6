package unnamed;

/**
 * The settings mediator of one service: reads and writes its settings through the
 * SettingsStorageHandlers added to it.
 */
public abstract class ServiceContent {

    /** Service ID for which this mediator is responsible. */
    public short serviceId;

    /** List of all settings mediators defined for this service. */
    public ObjectList mediators = new ObjectList();

    public abstract Object getValue(int context, int property);

    public abstract TagConstant setValue(int context, int property, Object value);

    public abstract void addMediator(SettingsStorageHandler mediator);
}
