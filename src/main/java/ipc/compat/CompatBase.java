/*
 * Final subclass of BaseComponent that adds no members of its own.
 */
package ipc.compat;

import base.BaseComponent;

public final class CompatBase extends BaseComponent {
}
