package audio.buffers;

/**
 * Fills the ring from audio: readInto measures each band of one block and writes the levels at the
 * current position, then moves on. A band's level is the magnitude of the Hann-windowed block at
 * the band's centre frequency (Goertzel), scaled so that a full-scale sine reads 512 whatever the
 * block length.
 */
public class RingBuffer extends SmoothedRingBuffer {
	private float[] window = new float[0];

	public RingBuffer(int blockSize, int sampleRate) {
		super(blockSize, sampleRate);
	}

	public void readInto(float[] block) {
		int n = block.length;
		if (window.length != n) {
			window = new float[n];
			for (int i = 0; i < n; i++) {
				window[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / n));
			}
		}
		float[] frame = frames[position];
		float scale = 2048f / n;
		for (int band = 0; band < frame.length; band++) {
			double w = 2.0 * Math.PI * valueAt(band) / sampleRate;
			double coeff = 2.0 * Math.cos(w);
			double s1 = 0.0;
			double s2 = 0.0;
			for (int i = 0; i < n; i++) {
				double s0 = block[i] * window[i] + coeff * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
			frame[band] = (float) Math.sqrt(power > 0.0 ? power : 0.0) * scale;
		}
		advance();
	}
}
