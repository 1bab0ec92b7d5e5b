package app.ui2;

public abstract class BasePanel
{
    /**
     * Package-private, so only classes in app.ui2 can extend BasePanel.
     */
    BasePanel() {}
}
