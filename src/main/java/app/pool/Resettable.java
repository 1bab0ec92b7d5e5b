package app.pool;

/**
 * An object kept in a {@link ParamPool}. The pool hands it out while hasMoreData() is false and
 * takes it back, at its next compact(), once hasMoreData() has turned false again.
 */
public abstract class Resettable {

    /** Back to the unused state. */
    public abstract void reset();

    /** Still in use: the pool must not hand it out again. */
    public abstract boolean hasMoreData();

    /** Lets go of the object; the pool reclaims it once hasMoreData() is false. */
    public abstract void recycle();
}
