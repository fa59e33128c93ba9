package app.observer;

/**
 * Told that the item at a position of an observed list changed.
 */
public interface ListObserver {
    void onChanged(int pos);
}
