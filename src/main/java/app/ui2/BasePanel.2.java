package app.ui2;

/**
 * Has no members and extends only Object, so panels are not Views themselves.
 */
@SuppressWarnings("ucd")
public class BasePanel
{
}
