/*
 * Declares a panel type that adds nothing to what BasePanel provides.
 */
package app.ui2;

public class BlankPanel extends BasePanel {
}
