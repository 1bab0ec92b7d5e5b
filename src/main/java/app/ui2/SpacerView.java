/*
 * Adds no members of its own; all behavior comes from BasePanel.
 */
package app.ui2;

public class SpacerView extends BasePanel {
}
