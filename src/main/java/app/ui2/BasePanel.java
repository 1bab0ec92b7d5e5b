package app.ui2;

/**
 * Has no fields or methods and extends only Object, so panels are not Views themselves.
 */
@SuppressWarnings("ucd")
public abstract class BasePanel
{
    /**
     * Package-private, so only classes in app.ui2 can extend BasePanel.
     */
    BasePanel() {}
}
