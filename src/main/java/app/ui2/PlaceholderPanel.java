/*
 * Declares a BasePanel subtype that adds no fields or behaviour of its own.
 */
package app.ui2;

public class PlaceholderPanel extends BasePanel {}
