package audio.engine;

/**
 * Thrown when an AudioTrack or AudioRecord stays uninitialized after all retries.
 */
public class AudioInitException2 extends RuntimeException {
	public AudioInitException2(String message) {
		super(message);
	}
}
