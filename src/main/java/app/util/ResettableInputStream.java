/*
 * Wraps a stream obtained from an InputStreamProvider. It can replace the underlying stream with a
 * new one from the same provider, so reading then continues with whatever that new stream
 * delivers.
 */
package app.util;

import app.ui.InputStreamProvider;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Ein DataInputStream, der über seine Quelle neu geöffnet werden kann.
 *
 */
public class ResettableInputStream extends DataInputStream {
	
	private InputStreamProvider source;
	
	public ResettableInputStream(InputStreamProvider source) {
		super(source.openInputStream());
		this.source = source;
	}	
	
	
	/**
	 * Errors on close are swallowed here, while reset lets them propagate as IOException.
	 */
	public synchronized void reopen() {
		if (source != null) {
			try {
				in.close();
			}
			catch(IOException e) {
				// Fehler beim Schließen werden ignoriert.
			}
			in = source.openInputStream();
		}
		else {
			throw new RuntimeException(
						"Re-Open Stream is not supported in this case!");
		}
	}	


	public synchronized void reset() throws IOException {
		
		if (source != null) {
			in.close();
			in = source.openInputStream();
		}
		else {
			throw new RuntimeException(
						"Reset Stream is not supported in this case!");
		}
	}
}
