package app.touch;

/**
 * A control with a popup or tooltip of its own. BaseScreen releases it when the view leaves the
 * screen, so the control drops what it shows outside its own bounds.
 */
public interface KnobControl {
    void release();
}
