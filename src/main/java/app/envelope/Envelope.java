package app.envelope;

/**
 * The modulation envelope of a sample source: trigger starts it over the voice's length, and each
 * computeLevel moves it on by the frames played and returns the level, which falls from 1 to 0
 * across that length. With loopEnabled it starts over at the end; with holdEnabled it stays where
 * it is.
 */
public class Envelope {
	public boolean loopEnabled = false;
	public boolean holdEnabled = false;

	private int length = 1;
	/** Frames played since the trigger; -1 before the first. */
	private float position = -1f;

	public void trigger(int length) {
		this.length = length > 0 ? length : 1;
		this.position = 0f;
	}

	/**
	 * The level at the current position, before moving on by frames.
	 */
	public float computeLevel(int frames) {
		if (position < 0f) {
			return 0f;
		}
		float level = position >= length ? 0f : 1f - position / length;
		if (!holdEnabled) {
			position += frames;
			if (loopEnabled && position >= length) {
				position %= length;
			}
		}
		return level;
	}
}
