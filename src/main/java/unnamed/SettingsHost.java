package unnamed;

/**
 * The options a sync content handler is created with. None are read yet; the handlers are given
 * null.
 */
public interface SettingsHost {
}
