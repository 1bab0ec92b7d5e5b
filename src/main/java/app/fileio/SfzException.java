/*
 * Unchecked exception that keeps both a message and the throwable that caused it.
 */
package app.fileio;

public class SfzException extends RuntimeException {

	public SfzException(String message, Throwable e) {
		super(message, e);
	}

}
