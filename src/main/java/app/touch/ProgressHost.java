package app.touch;

/**
 * Marks a view that tracks progress from its own touch events. ViewTouchDispatcher forwards the
 * touches to it instead of pressing and clicking it.
 */
public interface ProgressHost {
}
