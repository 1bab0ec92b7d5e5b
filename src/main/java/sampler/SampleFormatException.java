/*
 * Unchecked exception that carries only a message.
 */
package sampler;

public class SampleFormatException extends RuntimeException {
    public SampleFormatException(String message) {
        super(message);
    }
}
