/*
 * Unchecked exception that carries a message and its underlying cause.
 */
package app.fileio;

public class SampleException extends RuntimeException {

    public SampleException(String message, Throwable cause) {
        super(message, cause);
    }
}
