/*
 * One-method source of a DataInputStream, opened by each implementation.
 */
package app.ui;

import java.io.DataInputStream;

public interface InputStreamProvider {
    DataInputStream openInputStream();
}
