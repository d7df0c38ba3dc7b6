package unnamed;

/**
 * Receives what a Widget does: event is the game action the widget got (8 = FIRE selects it).
 */
public interface Listener {
    void onEvent(Widget source, int event);
}
