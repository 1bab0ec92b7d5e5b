/*
 * Declares a BasePanel subclass that adds no members of its own.
 */
package app.ui2;

@SuppressWarnings("ucd")
public class EmptyPanel extends BasePanel
{

}
