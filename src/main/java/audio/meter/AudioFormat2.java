package audio.meter;

/**
 * Format of a PCM sample stream as read from a WAV or AIFF header: rate, channels, bit depth, byte
 * order, signedness of 8-bit data, float encoding, byte length of the sound data and the optional
 * smpl/inst metadata.
 */
public class AudioFormat2 {

	public int sampleRate;
	public int channels;
	public int bitDepth;
	public boolean bigEndian;
	/** length of the sound data in bytes */
	public int dataLength;
	/** only 8-bit data depends on it: AIFF stores it signed, WAV unsigned */
	public boolean signed;
	public boolean isFloat;
	public SampleMetadata metadata;

	public AudioFormat2(int sampleRate, int channels, int bitDepth, boolean bigEndian, int dataLength, boolean signed, boolean isFloat, SampleMetadata metadata) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitDepth = bitDepth;
		this.bigEndian = bigEndian;
		this.dataLength = dataLength;
		this.signed = signed;
		this.isFloat = isFloat;
		this.metadata = metadata;
	}

	public AudioFormat2(int sampleRate, int channels, int bitDepth, boolean bigEndian, int dataLength, boolean signed, boolean isFloat) {
		this(sampleRate, channels, bitDepth, bigEndian, dataLength, signed, isFloat, null);
	}

	public static AudioFormat2 copyOf(AudioFormat2 f, boolean withMetadata) {
		SampleMetadata m = null;
		if (withMetadata && f.metadata != null) {
			m = new SampleMetadata();
			m.copyFrom(f.metadata);
		}
		return new AudioFormat2(f.sampleRate, f.channels, f.bitDepth, f.bigEndian, f.dataLength, f.signed, f.isFloat, m);
	}

	/** bytes per frame of all channels; 12-bit and 20-bit data take 2 and 3 bytes */
	public int getFrameSize() {
		return (bitDepth + 7) / 8 * channels;
	}

	public int getFrameCount() {
		return dataLength / getFrameSize();
	}

	public int byteRate() {
		return sampleRate * getFrameSize();
	}

	/** duration of one frame in nanoseconds, as the smpl chunk stores it */
	public int samplePeriod() {
		return (int) (1000000000L / sampleRate);
	}

	/** sets the data length to the given number of frames */
	public void setLength(int frames) {
		dataLength = frames * getFrameSize();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioFormat2)) {
			return false;
		}
		AudioFormat2 f = (AudioFormat2) o;
		return sampleRate == f.sampleRate && channels == f.channels && bitDepth == f.bitDepth && bigEndian == f.bigEndian
				&& dataLength == f.dataLength && signed == f.signed && isFloat == f.isFloat;
	}

	@Override
	public int hashCode() {
		return ((sampleRate * 31 + channels) * 31 + bitDepth) * 31 + dataLength;
	}
}
