/*
 * Unchecked exception; SamplePool throws it when it refuses to load a sample.
 */
package sampler;

public class SampleLoadException extends RuntimeException {
    public SampleLoadException(String message) {
        super(message);
    }
}
