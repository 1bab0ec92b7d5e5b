/*
 * Reads the header of a RIFF/WAVE or AIFF/AIFC stream into an AudioFormat2 holding rate, channels,
 * bit depth, byte order, data length, float flag and optional loop and instrument metadata, and
 * leaves the stream at the first sample byte. It can also write a plain WAVE header (fmt, optional
 * smpl and inst, then data) and follow it with either a raw copy of the samples or a copy whose
 * samples are rescaled per channel. readHeader checks the four-byte id and hands over to the WAVE
 * or AIFF reader. Both readers find a position again by resetting the stream and skipping to a
 * byte count previously taken from available(). convert and copy write the header themselves,
 * report progress through onStart once per percent, and close both streams when done.
 */
package audio.meter;

import app.collections.IntIntMap;
import app.ui.StatusListener;
import app.util.ResettableInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AudioFileIo {

	/**
	 * Writes the WAVE header, then processes dataLength bytes of samples: each sample is decoded
	 * to a float, multiplied by 1/max[channel], clamped and encoded back at the same depth. max
	 * needs at least one entry per channel and is overwritten when normalize is set. The input
	 * must be positioned at the first sample byte, as readHeader leaves it.
	 */
	public static void convert(DataInputStream in, DataOutputStream out, AudioFormat2 inFormat, float[] max, boolean normalize, StatusListener listener) throws IOException {

		float progress = 0;
		float inSize = inFormat.dataLength;

		int ibs = inFormat.getFrameSize();
		writeHeader(out, inFormat);
		// The buffer is trimmed to whole frames so a frame never starts in one block and ends in
		// the next; 24-bit stereo has 6-byte frames, so 8192 becomes 8190.
		int bufferSize = 1024*8;
		if ((bufferSize % ibs) != 0) {
			bufferSize = bufferSize - (bufferSize % ibs);
		}
		byte[] ib = new byte[bufferSize];

		// convert
		int sbi = inFormat.bitDepth;
		if (sbi > 32) {
			throw new RuntimeException("ERROR: The bit rate:"+sbi+" is not supported! The max supported bit rate is 32");
		}
		int channels = inFormat.channels;
		boolean bigEndian = inFormat.bigEndian;
		// Output is always RIFF with little-endian samples, and samples are re-encoded in place
		// without swapping bytes, so big-endian input is refused here.
		if (bigEndian) {
			throw new RuntimeException("ERROR: Big Endian not allowed for RIFF wav!");
		}
		boolean signed = inFormat.signed;
		boolean isFloat = inFormat.isFloat;
		// Bytes per sample within one frame, e.g. a 6-byte stereo frame gives 3.
		int inBytesPerChannel = ibs/channels;

		// Every channel gets the loudest channel's peak, so all channels receive the same gain and
		// their balance is kept.
		if (normalize) {
			float maxIn = 0;
			for (int i=0; i<channels; i++) {
				if (max[i] > maxIn) maxIn = max[i];
			}
			for (int i=0; i<channels; i++) {
				max[i] = maxIn;
			}
		}

		float[] boosts = new float[max.length];
		for (int i=0; i<channels; i++) {
			// Peaks under this threshold, silence included, keep unit gain, which also avoids
			// dividing by zero. Gains under 1.001 also become 1: a peak of 0.5 gives 2, and a peak
			// of 0.9995 gives about 1.0005 and so 1. Peaks above 1 end at 1 too, so no channel is
			// attenuated.
			if (max[i] < 0.00061035156f) {
				boosts[i] = 1f;
			}
			else {
				boosts[i] = 1/max[i];
				if (boosts[i]<1.001f) {
					boosts[i]=1f;
				}
			}
		}

		// Counts down the data-chunk bytes still to process; processing stops once they are used
		// up.
		int toRead = inFormat.dataLength;
		int read;
		int offset;
		// Passes continue while bytes remain and the last pass either filled the buffer or the
		// stream still has data, so a short read with nothing available ends the conversion.
		do {
			if (toRead >= bufferSize) {
				read = bufferSize;
			}
			else {
				read = toRead;
			}
			offset = 0;
			// One read may return fewer bytes than asked, so reads repeat until the request is met
			// or available() reports nothing.
			do {
				offset+=in.read(ib, offset, read-offset);
			} while(offset<read && in.available()>0);
			toRead -= offset;


			// by steps from frame start to frame start; i is the channel's sample within that
			// frame, e.g. frame 12, channel 1, 3 bytes per channel gives 15.
			for (int by=0; by<offset; by+=ibs) {
				for (int ch=0; ch<channels; ch++) {
					int i = by+ch*inBytesPerChannel;

					try {
						float s;
						switch (sbi) {
						case 8:
							s = SampleDecoder.decode8(ib[i], signed);
							break;
						// 12-bit samples occupy two bytes and 20-bit ones three, so they share the
						// 16- and 24-bit decoders and encoders.
						case 12:
							s = SampleDecoder.decode16(ib[i], ib[i+1], bigEndian);
							break;
						case 16:
							s = SampleDecoder.decode16(ib[i], ib[i+1], bigEndian);
							break;
						case 20:
							s = SampleDecoder.decode24(ib[i], ib[i+1], ib[i+2], bigEndian);
							break;
						case 24:
							s = SampleDecoder.decode24(ib[i], ib[i+1], ib[i+2], bigEndian);
							break;
						case 32: {
							s = SampleDecoder.decode32(ib[i], ib[i+1], ib[i+2], ib[i+3], bigEndian, isFloat);
							break;
						}
						// Unlisted depths leave s at 0 and match no case in the encoding switch,
						// so their bytes go out unchanged.
						default:
							s = 0;
							break;
						}

						s *= boosts[ch];

						// Clamping keeps the boosted value inside the [-1,1] range the encoders
						// take.
						if (s>1) {
							s=1;
						}
						else if (s<-1){
							s=-1;
						}

						// The result overwrites the sample's own bytes in ib, so the buffer holds
						// the converted block when it is written.
						switch (sbi) {
						case 8:
							SampleDecoder.encode8(s, ib, i);
							break;
						case 12:
							SampleDecoder.encode16(s, ib, i);
							break;
						case 16:
							SampleDecoder.encode16(s, ib, i);
							break;
						case 20:
							SampleDecoder.encode24(s, ib, i);
							break;
						case 24:
							SampleDecoder.encode24(s, ib, i);
							break;
						case 32: {
							SampleDecoder.encode32(s, isFloat, ib, i);
							break;
						}
						}

					} catch (Exception e) {
						throw new RuntimeException("ERROR: by:"+by+""+ch, e);
					}
				}
			}

			out.write(ib, 0, offset);

			// Progress is the bytes written through out so far, header included, as a percent of
			// dataLength; onStart fires once per whole percent crossed, e.g. moving from 1.8% to
			// 4.2% fires it three times.
			if (listener!=null) {
				int written = out.size();
				float progress2 = (written*100f)/(inSize); //progress of output file
				int diff2 = (int)progress2 - (int)progress;
				if (diff2>0) {
					for (int i=0; i<diff2; i++) {
						listener.onStart();
					}
				}
				progress=progress2;
			}

		} while (toRead > 0 && (offset >= bufferSize || in.available()>0));

		// Both streams are closed here, so callers cannot append to or reuse them.
		in.close();
		out.close();

	}

	/**
	 * Writes the WAVE header and copies the input as is in 8 KiB blocks until end of stream or a
	 * short read with nothing available, then closes both streams. Unlike convert it does not stop
	 * at dataLength, so bytes after the sample data are copied too. Progress is reported the same
	 * way as in convert.
	 */
	public static void copy(DataInputStream in, DataOutputStream out, AudioFormat2 inFormat, StatusListener listener) throws IOException {

		float progress = 0;
		float inSize = inFormat.dataLength;
		writeHeader(out, inFormat);
		byte[] b = new byte[1024*8];
		int r;
		do {
			r = in.read(b);
			if (r!=-1) {
				out.write(b, 0, r);
	
				if (listener!=null) {
					int written = out.size();
					float progress2 = (written*100f)/(inSize); //progress of output file
					int diff2 = (int)progress2 - (int)progress;
					if (diff2>0) {
						for (int i=0; i<diff2; i++) {
							listener.onStart();
						}
					}
					progress=progress2;
				}
			
			}
		} while (r!=-1 && (r >= b.length || in.available()>0));
		in.close();
		out.close();
	}



	/**
	 * Scans for a four-character chunk id with a sliding four-byte window, shifting one byte per
	 * step, and stops at a match, at end of stream or when the countdown from maxBytes-4 runs out.
	 * On a match the stream sits just after the id, at the chunk's size field. Bytes read past a
	 * non-match are not pushed back.
	 */
	private static boolean findChunk(DataInputStream s, char c0, char c1, char c2, char c3, int maxBytes) throws IOException {
		if (maxBytes<4) {
			return false;
		}
		char[] last = new char[4];
		try {
			last[0] = (char) s.readByte();
			last[1] = (char) s.readByte();
			last[2] = (char) s.readByte();
			last[3] = (char) s.readByte();
			int i = maxBytes-4;
			do {
				if (last[0]==c0 && last[1]==c1 && last[2]==c2 && last[3]==c3) {
					return true;
				}
				last[0] = last[1];
				last[1] = last[2];
				last[2] = last[3];
				// readByte throws EOFException at end of stream; the catch below turns that into a
				// false result.
				last[3] = (char) s.readByte();
			} while (--i > 0);
		}
		catch(EOFException e) {}
		return false;
	}

	/**
	 * Turns a WAVE format tag into text; in this code it is only used to build error messages.
	 */
	private static String formatName(int formatId) {
		switch (formatId) {
		case 0x0000: return "Unspecified";
		case 0x0001: return "PCM/uncompressed";
		case 0x0002: return "Microsoft ADPCM";
		case 0x0003: return "IEEE float";
		case 0x0006: return ""; // a-law
		case 0x0007: return ""; // µ-law
		case 0x0011: return ""; // IMA ADPCM
		case 0x0014: return ""; // ITU G.723 ADPCM (Yamaha)
		case 0x0031: return ""; // GSM 6.10
		case 0x0040: return ""; // ITU G.721 ADPCM
		case 0x0050: return "MPEG"; // MPEG
		case -2: return "EXTENDED"; // 0xFFFE read as a signed short
		default: return "Unknown Format ("+formatId+")";
		}

	}

	/** checks whether the stream starts with a RIFF or FORM chunk id */
	public static boolean isRiffOrFormHeader(ResettableInputStream in) throws IOException {
		// The four id bytes are consumed and the stream is not rewound.
		String c = ""+(char) in.readByte()+(char) in.readByte()+(char) in.readByte()+(char) in.readByte();
		if ("RIFF".equals(c)) {
			return true;
		}
		else if ("FORM".equals(c)) {
			return true;
		}
		return false;
	}

	/**
	 * Expects the FORM id to have been consumed already, as readHeader does. It walks the chunks,
	 * reading COMM, INST, MARK and SSND, until all four have been seen or the stream ends, and
	 * skips any other chunk.
	 */
	public static AudioFormat2 readAiffHeader(ResettableInputStream in) throws IOException {

		readIntBigEndian(in); // FORM chunk size
		String formType ="" + (char) in.readByte() + (char) in.readByte() + (char) in.readByte() + (char) in.readByte();
		if (!("AIFF".equals(formType)||"AIFC".equals(formType))) {
			throw new RuntimeException("ERROR: Corrupt AIFF Header, unsupported FORM type: " + formType);
		}

		float sr = -1;
		short channels = -1;
		short bits = -1;
		boolean littleEndian = false;
		boolean isFloat = false;
		int llen = 0;

		short markerLoopBeginId = -1;
		short markerLoopEndId = -1;

		boolean soundRead = false;
		boolean commRead = false;
		boolean instRead = false;
		boolean markRead = false;
		int soundStart = -1;
		SampleMetadata smpl = null;
		IntIntMap markers = null;
		short markerCount = -1;

		do {
			try {
				String sectionType = "" + (char) in.readByte() + (char) in.readByte() + (char) in.readByte() + (char) in.readByte();


				// The chunk size excludes the id and size fields; each branch counts what it reads
				// in bytenr so skipChunkRemainder can land on the next chunk.
				int chunkSize = readIntBigEndian(in);

				if ("COMM".equals(sectionType)) {
					channels = readShortBigEndian(in);
					if(channels<=0) {
						throw new RuntimeException("ERROR: not an AIFF file: number of channels must be positive");
					}
					readIntBigEndian(in); // frames
					bits = readShortBigEndian(in);

					// The rate is an 80-bit extended float; see readExtendedDouble.
					sr = (float) readExtendedDouble(in);
					if(sr<=0) {
						throw new RuntimeException("ERROR: not an AIFF file: sample rate must be positive");	
					}
					String type;
					int bytenr;
					// The fields above take 18 bytes. A larger chunk carries a 4-byte compression
					// type, so bytenr becomes 22, and a plain 18-byte chunk counts as type NONE.
					// Any compression name after the type is skipped as remainder.
					if(chunkSize>18) { 
						type = "" +(char) in.readByte() + (char) in.readByte() + (char) in.readByte() + (char) in.readByte();
						bytenr = 22;
					}
					else {
						type = "NONE";
						bytenr = 18;
					}
					// Only the fl32 and fl64 checks use this lowercased copy, so those match in
					// any case while NONE and sowt must match exactly.
					String format = type.toLowerCase(Locale.ENGLISH);

					// Integer depths up to 24 need uncompressed AIFF or AIFC sowt, which stores
					// little-endian samples. 32 bits also allows AIFC fl32 as float, and 64 bits
					// only allows AIFC fl64.
					if (bits==8 || bits==12 || bits==16 || bits==20 || bits==24) {
						if ("AIFF".equals(formType) && "NONE".equals(type)) {
							isFloat = false;
						}
						else if ("AIFC".equals(formType) && "sowt".equals(type)) {
							isFloat = false;
							littleEndian = true;
						}
						else {
							throw new RuntimeException("ERROR: Unsupported audio format for bitRate: "+bits + " (" + formType+"/"+type +")");
						}
					}
					else if (bits==32) {
						if ("AIFC".equals(formType) && "fl32".equals(format)) {
							isFloat = true;
						}
						else if ("AIFC".equals(formType) && "sowt".equals(type)) {
							isFloat = false;
							littleEndian = true;
						}
						else if ("AIFF".equals(formType) && "NONE".equals(type)) {
							isFloat = false;
						}
						else {
							throw new RuntimeException("ERROR: Unsupported audio format for bitRate: "+bits + " (" + formType + "/" + type +")");
						}
					}
					else if (bits==64) {
						if ("AIFC".equals(formType) && "fl64".equals(format)) {
							isFloat = true;
						}
						else {
							throw new RuntimeException("ERROR: Unsupported audio format for bitRate: "+bits + " (" + formType + "/" + type +")");
						}
					}
					else {
						throw new RuntimeException("ERROR: Unsupported audio bitRate: "+bits+" (Supported bit rates: 8,12,16,20,24,32,64)");
					}

					skipChunkRemainder(in, chunkSize, bytenr);
					commRead = true;
				}
				else if ("INST".equals(sectionType)) {
					smpl = new SampleMetadata();
					int baseNote = 0;
					int detune = 0;
					int bytenr = 0;
					if(chunkSize>bytenr) {
						baseNote = in.readByte();
						bytenr++;
						detune = in.readByte();
						bytenr++;
						// Detune beyond 50 moves the note up one and shifts detune down by 100,
						// e.g. note 60 detune 70 becomes note 61 detune -30.
						if (detune>50) {
							baseNote++;
							detune-=100;
						}
						else if (detune<-50) {
							baseNote--;
							detune+=50;
						}
						smpl.baseNote = (byte) baseNote;
						smpl.detune = (byte) detune;
						smpl.lowNote = in.readByte();
						bytenr++;
						smpl.highNote = in.readByte();
						bytenr++;
						smpl.lowVelocity = in.readByte();
						bytenr++;
						smpl.highVelocity = in.readByte();
						bytenr++;
						smpl.gain = (byte) readShortBigEndian(in);
						bytenr+=2;
						int playMode = readShortBigEndian(in);
						bytenr+=2;
						// Play mode 0 maps to loopMode -1, play mode 2 to loopMode 1, and every
						// other value to 0.
						if (playMode==0) {
							smpl.loopMode = -1;
						}
						else if (playMode==2) {
							smpl.loopMode = 1;
						}
						else {
							smpl.loopMode = 0;
						}
						// Only marker ids are known here; they become sample positions after the
						// chunk loop, because MARK may come before or after INST.
						markerLoopBeginId = readShortBigEndian(in);
						bytenr+=2;
						markerLoopEndId = readShortBigEndian(in);
						bytenr+=2;
						// remaining loop fields are skipped
						readShortBigEndian(in);
						bytenr+=2;
						readShortBigEndian(in);
						bytenr+=2;
						readShortBigEndian(in);
						bytenr+=2;
					}
					skipChunkRemainder(in, chunkSize, bytenr);
					instRead = true;
				}
				else if ("MARK".equals(sectionType)) {
					markers = new IntIntMap();
					int bytenr = 0;
					if(chunkSize>0) {
						// Each marker is a 2-byte id, a 4-byte position and a length-prefixed name
						// padded to an even count. For example, with a 4-character name bytenr
						// reaches 2+6+1+4=13, so one pad byte makes it 14.
						markerCount = readShortBigEndian(in);
						bytenr+=2;
						
						for (int i=0; i<markerCount; i++) {
							short markerId = readShortBigEndian(in);
							bytenr+=2;
							int markerPos = readIntBigEndian(in);
							bytenr+=4;
							markers.put(markerId, markerPos);
							
							int stringLength = in.readUnsignedByte();
							bytenr++;
							readString(in, stringLength); // marker name
							bytenr+=stringLength;
							
							if (bytenr%2!=0) {
								in.readByte();
								bytenr++;
							}
						}						
					}
					skipChunkRemainder(in, chunkSize, bytenr);
					markRead = true;
				}
				else if ("SSND".equals(sectionType)) { //sound data chunk
					// The data length is the chunk size minus the offset and block-size fields
					// minus the leading offset bytes, e.g. size 1008 with offset 0 gives 1000.
					int offset = readIntBigEndian(in);
					readIntBigEndian(in); // block size
					int soundSize = chunkSize-8;
					llen = soundSize-offset;
					
					skipFully(in, offset);

					// Positions are kept as bytes left according to available(), so the sample
					// start can be found again after reset(). The data is then skipped to reach
					// later chunks.
					if (!commRead || !instRead || !markRead) { //header not complete yet: remember the sound start and skip the sound data
						soundStart = in.available();
						skipFully(in, llen);	 
					}
					soundRead = true;

				}
				else { //skip this type of chunk
					skipChunkRemainder(in, chunkSize, 0);
				}
			}
			catch (EOFException e) {
				break;
			}

		} while (!(soundRead && commRead && instRead && markRead));
		
		// Loop points are read only when all four chunks were seen, which also guarantees that
		// smpl and markers exist. A marker id that is not found leaves its loop field as it is.
		if (soundRead && commRead && instRead && markRead) {
			if (markers.size>0 && markerLoopBeginId!=-1 && markerLoopEndId!=-1) {
				int loopBeginSamplePos = markers.get(markerLoopBeginId, -1);
				if (loopBeginSamplePos!=-1) {
					smpl.loopStart = loopBeginSamplePos;
				}
				int loopEndSamplePos = markers.get(markerLoopEndId, -1);
				if (loopEndSamplePos!=-1) {
					// The stored end is one less than the marker position, e.g. marker 1000 gives
					// loopEnd 999.
					smpl.loopEnd = loopEndSamplePos-1;
				}
			}
		}

		// AIFF samples above 8 bits are big-endian unless sowt was given; single-byte samples have
		// no byte order.
		boolean bigEndian = littleEndian ? false : bits > 8;

		//reset stream
		if (soundStart!=-1) {
			// reset() followed by skipping the difference in bytes left returns to the first
			// sample byte.
			in.reset();
			int toSkip = in.available()-soundStart;
			skipFully(in, toSkip);
		}

		// The rate is cut to an int, e.g. 22050.5 becomes 22050.
		return new AudioFormat2((int) sr, channels, bits, bigEndian, llen, true, isFloat, smpl);
	}
	
	/**
	 * Each read gives 0 to 255 or -1 at end of stream, so OR-ing the four values is negative only
	 * if one of them hit the end.
	 */
	private static int readIntBigEndian(InputStream in) throws IOException {
		int ch1;
		int ch2;
		int ch3;
		int ch4;
		ch1 = in.read();
		ch2 = in.read();
		ch3 = in.read();
		ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	private static short readShortBigEndian(InputStream in) throws IOException {
		int ch1;
		int ch2;
		ch1 = in.read();
		ch2 = in.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public static AudioFormat2 readHeader(ResettableInputStream in) throws IOException {

		String c = ""+(char) in.readByte()+(char) in.readByte()+(char) in.readByte()+(char) in.readByte();
		if ("RIFF".equals(c)) {
			return readWaveHeader(in);
		}
		else if ("FORM".equals(c)) {
			return readAiffHeader(in);
		}
		else {
			throw new RuntimeException("ERROR: Corrupt Header, RIFF/FORM Chunk not found!");
		}
	}

	/**
	 * Reads a 16-bit exponent and a 64-bit mantissa, split into two 32-bit halves that are scaled
	 * separately. For 44100 the exponent is 16398 and hi is 44100<<16, so hi*2^(16398-16383-31) =
	 * 44100, and lo adds 0.
	 */
	private static double readExtendedDouble(DataInputStream in) throws IOException {

	    int exp = in.readUnsignedShort();
	    long hi = (((long)in.readUnsignedShort())<<16) | in.readUnsignedShort();
	    long lo = (((long)in.readUnsignedShort())<<16) | in.readUnsignedShort();
	    if (exp==0 && hi==0 && lo==0) {
	        return 0;
	    }

	    if (exp==0x7fff) { /*Infinity or NaN*/
	        return Float.MAX_VALUE;
	    }

	    double f;
	    f  = hi*Math.pow(2, exp-16383-31);
	    f += lo*Math.pow(2, exp-16383-63);
	    return f;
	}

	/**
	 * Same as readIntBigEndian, but the first byte read is the lowest.
	 */
	private static int readIntLittleEndian(InputStream in) throws IOException {
		int ch1;
		int ch2;
		int ch3;
		int ch4;
		ch1 = in.read();
		ch2 = in.read();
		ch3 = in.read();
		ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
	}

	private static short readShortLittleEndian(InputStream in) throws IOException {
		int ch1;
		int ch2;
		ch1 = in.read();
		ch2 = in.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		return (short) ((ch2 << 8) + (ch1 << 0));
	}

	/**
	 * The bytes are decoded with the platform default charset.
	 */
	private static String readString(DataInputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		for (int i=0; i<length; i++) {
			b[i] = (byte) in.read();
		}
		return new String(b);
	}

	/**
	 * Expects the RIFF id to have been consumed. It finds the fmt and data chunks by pattern
	 * search, then the optional smpl and inst chunks, and returns with the stream at the first
	 * sample byte.
	 */
	public static AudioFormat2 readWaveHeader(ResettableInputStream s) throws IOException {

		int size = readIntLittleEndian(s); //size may be negative if unknown
		
		//offset of data end marker, 0 if the size is unknown
		int offsetChange = s.available();
		// The bytes left after the end of the RIFF chunk; searches below stop before them. With
		// 1000 bytes available and a size of 900 this is 100. A negative size gives 0, so searches
		// may run to the end of the stream.
		int dataEndMarker = offsetChange - (size<0 ? offsetChange : size);

		String riffType ="" + (char) s.readByte() + (char) s.readByte() + (char) s.readByte() + (char) s.readByte();
		if (!"WAVE".equals(riffType)) {
			throw new RuntimeException("ERROR: Corrupt WAVE Header, unsupported RIFF type: " + riffType);
		}

		int fmtChunkSize = -1;

		while (true) {
			// A fmt id followed by a size outside 1 to 200 is taken as a false match, and the scan
			// goes on from there, up to 8000 bytes per try.
			if (!(fmtChunkSize>0 && fmtChunkSize<=200)) {
				int patternLookAhead = Math.min(s.available()-dataEndMarker, 8000);
				boolean readFmt = findChunk(s, 'f','m','t',' ', patternLookAhead);
				if (!readFmt) {
					throw new RuntimeException("ERROR: Corrupt WAVE Header, fmt Chunk not found after "+patternLookAhead+" bytes!");
				}
				fmtChunkSize = readIntLittleEndian(s);
			}
			else {
				break;
			}
		}



		int formatId = readShortLittleEndian(s);
		// Accepts PCM, float, or the extensible tag (read as -2) when its fmt chunk has room for
		// the extension.
		if (formatId != 0x0001 && formatId != 0x0003 && !(formatId==-2&&fmtChunkSize>=40)) {
			throw new RuntimeException("ERROR: Unsupported audio format: " + formatName(formatId));
		}

		short channels = readShortLittleEndian(s);
		if (channels<=0) {
			throw new RuntimeException("ERROR: The nr of channels must be positive!");
		}
		if (channels>2) {
			throw new RuntimeException("ERROR: The maximum nr of channels is 2!");
		}
		int sampleRate = readIntLittleEndian(s);
		if (sampleRate<=0) {
			throw new RuntimeException("ERROR: The sampleRate must be positive!");
		}
		readIntLittleEndian(s); //byte rate
		readShortLittleEndian(s); //block align
		short bitRate = readShortLittleEndian(s);


		// The valid-bits field replaces the container depth, and only a subformat whose first four
		// bytes read as 1 is accepted, as PCM. The rest of the fmt chunk is passed over by the
		// data-chunk search.
		if (formatId == -2) { //EXTENSIBLE format (0xFFFE read as a signed short)
			readShortLittleEndian(s); //cbSize 2 bytes
			bitRate = readShortLittleEndian(s); //wValidBitsPerSample 2 bytes
			readShortLittleEndian(s); //dwChannelMask 4 bytes
			readShortLittleEndian(s); //dwChannelMask 4 bytes
			int subType = readIntLittleEndian(s);
			readShortLittleEndian(s);
			if (subType==1) { //PCM
				formatId = 0x0001;
			}
			else {
				throw new RuntimeException("ERROR: Unsupported audio sub format: "+subType);
			}

		}


		//set format
		boolean bigEndian = false;
		boolean isFloat = false;
		// Depths up to 24 must be PCM. 32 may be float or PCM, and 64 must be float.
		if (bitRate==8 || bitRate==12 || bitRate==16 || bitRate==20 || bitRate==24) {
			if (formatId==0x0001) {
				isFloat = false;
			}
			else {
				throw new RuntimeException("ERROR: Unsupported audio format for bitRate: "+bitRate + " (" + formatName(formatId) + ")");
			}
		}
		else if (bitRate==32 || bitRate==64) {
			if (formatId==0x0003) {
				isFloat = true;
			}
			else if (formatId==0x0001 && bitRate==32) {
				isFloat = false;
			}
			else {
				throw new RuntimeException("ERROR: Unsupported audio format for bitRate: "+bitRate + " (" + formatName(formatId) + ")");
			}
		}
		else {
			throw new RuntimeException("ERROR: Unsupported audio bitRate: "+bitRate+" (Supported bit rates: 8,12,16,20,24,32,64)");
		}

		//find data chunk
		int llen = 0;
		int soundLenMarker = -1;
		while(true) {
			// A data id with zero length is taken as a false match and the search continues, up to
			// 16000 bytes per try.
			if (llen==0) {
				int patternLookAhead = Math.min(s.available()-dataEndMarker, 8000*2);
				boolean readData = findChunk(s, 'd','a','t','a', patternLookAhead);
				if (!readData) {
					throw new RuntimeException("ERROR: Corrupt WAVE Header, data Chunk not found after "+patternLookAhead+" bytes!");
				}
				llen = readIntLittleEndian(s);
				// The bytes left at the first sample byte; the final repositioning returns here.
				soundLenMarker = s.available();
				//a negative length means unknown, use the rest of the stream
				if (llen<0) {
					llen = soundLenMarker;
				}

				// The data is skipped so that smpl and inst chunks after it can be searched.
				skipFully(s, llen);
			}
			else {
				break;
			}
		}

		SampleMetadata smpl = null;
		int lookForAhead = 8000;
		boolean isSampleRead = false;
		boolean readSample = findChunk(s, 's','m','p','l', Math.min(s.available()-dataEndMarker, lookForAhead));
		if (readSample) {
			isSampleRead = true;
		}
		else {
			//reset stream to find additional chunks (smpl)
			s.reset();
			// When smpl is not found after the data, the search starts again just after the RIFF
			// size field, which finds a smpl chunk placed before the data.
			int toSkip = s.available()-offsetChange;
			
			skipFully(s, toSkip);
			//find sample chunk
			readSample = findChunk(s, 's','m','p','l', Math.min(s.available()-dataEndMarker, lookForAhead));
			isSampleRead = readSample;
		}


		if (isSampleRead) {
			smpl = new SampleMetadata();
			// Reads the chunk size and the seven fixed fields before the loop count; none of them
			// is kept.
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			readIntLittleEndian(s);
			
			int loopCount = readIntLittleEndian(s); //sample loops
			readIntLittleEndian(s); //sampler data

			//only the first loop is used
			for (int i=0; i<loopCount; i++) {
				readIntLittleEndian(s); //loop id
				int loopType = readIntLittleEndian(s);
				int loopStart = readIntLittleEndian(s);
				int loopEnd = readIntLittleEndian(s);
				readIntLittleEndian(s); //fraction
				readIntLittleEndian(s); //play count
				if (i==0) {
					// Loop type 1 becomes loopMode 1 and any other type becomes 0; writeHeader
					// maps loopMode 1 back to type 1.
					if (loopType!=1) { //not forward
						smpl.loopMode = 0;
					}
					else {
						smpl.loopMode = 1;
					}
					smpl.loopStart = loopStart;
					smpl.loopEnd = loopEnd;
				}
			}
		}

		//look for inst chunk, rescan from the start if not found
		boolean hasInst = findChunk(s, 'i','n','s','t', Math.min(s.available()-dataEndMarker, lookForAhead));
		// The inst search starts where the smpl handling stopped and, if nothing is found, starts
		// again after the RIFF size field.
		if (!hasInst) {
			s.reset();
			int toSkip = s.available() - offsetChange;
			
			skipFully(s, toSkip);

			hasInst = findChunk(s, 'i','n','s','t', Math.min(s.available()-dataEndMarker, lookForAhead));
		}
		if (hasInst) {
			if (smpl==null) {
				smpl = new SampleMetadata();
			}

			// After the size come seven one-byte fields in the order read below, then a pad byte.
			readIntLittleEndian(s); //chunk size
			int baseNote = s.readByte();
			int detune = s.readByte();

			if (detune>50) {
				baseNote++;
				detune-=100;
			}
			else if (detune<-50) {
				baseNote--;
				detune+=50;
			}
			smpl.baseNote = (byte) baseNote;
			smpl.detune = (byte) detune;
			smpl.gain = s.readByte();
			smpl.lowNote = s.readByte();
			smpl.highNote = s.readByte();
			smpl.lowVelocity = s.readByte();
			smpl.highVelocity = s.readByte();

			s.readByte();

		}

		//reset stream
		s.reset();
		// Returns to the first sample byte whatever the searches consumed.
		int toSkip = s.available()-soundLenMarker;
		
		
		skipFully(s, toSkip);

		// RIFF samples are little-endian here, so bigEndian stays false.
		return new AudioFormat2(sampleRate, channels, bitRate, bigEndian, llen, false, isFloat, smpl);
	}

	/**
	 * skip may move fewer bytes than asked, so it is repeated. When it moves none, one byte is
	 * read to tell end of stream, which throws, apart from a stall.
	 */
	public static void skipFully(DataInputStream s, long bytes) throws IOException {
		while (bytes>0) {
			long skipped = s.skip(bytes);
			if (skipped<=0) {
				if (s.read()<0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			bytes-=skipped;
		}
	}

	/** skips the unread rest of a chunk, including the pad byte of an odd remainder */
	private static void skipChunkRemainder(DataInputStream s, int chunkSize, int bytenr) throws IOException {
		// An odd remainder gets one pad byte, e.g. chunk size 23 with 18 bytes read skips 6.
		int remainder = chunkSize-bytenr;
		if (remainder>0) {
			skipFully(s, remainder+remainder%2);
		}
	}

	/**
	 * Writes the lowest byte first; the unsigned shift and mask keep each byte in 0 to 255.
	 */
	private static void writeIntLittleEndian(int val, DataOutputStream s) throws IOException {
		int ch1;
		int ch2;
		int ch3;
		int ch4;
		ch1 = (val >>> 0) & 0xFF;
		ch2 = (val >>> 8) & 0xFF;
		ch3 = (val >>> 16) & 0xFF;
		ch4 = (val >>> 24) & 0xFF;
		byte[] b = {(byte)ch1,(byte)ch2,(byte)ch3,(byte)ch4};
		s.write(b, 0, 4);
	}

	private static void writeShortLittleEndian(short val, DataOutputStream s) throws IOException {
		int ch1;
		int ch2;
		ch1 = (val >>> 0) & 0xFF;
		ch2 = (val >>> 8) & 0xFF;
		byte[] b = {(byte)ch1,(byte)ch2};
		s.write(b, 0, 2);
	}

	/**
	 * Each char becomes its low 8 bits.
	 */
	private static void writeAscii(String txt, DataOutputStream s) throws IOException {
		for (int i=0, len=txt.length(); i<len;i++) {
			s.writeByte((byte) txt.charAt(i));
		}
	}

	/**
	 * Writes everything up to and including the data chunk's size field; the caller writes the
	 * sample bytes right after it.
	 */
	public static void writeHeader(DataOutputStream o, AudioFormat2 f) throws IOException {

		writeAscii("RIFF", o);
		int sampleChunkSize = 0;
		SampleMetadata smpl = f.metadata;
		int inst = 0;
		int loopCount = 0;
		if (smpl!=null) {
			if (smpl.hasLoop()) {
				loopCount = 1;
				sampleChunkSize = 36 + loopCount*24;
			}
			else {
				sampleChunkSize = 36;
			}
			inst = smpl.hasInstrumentInfo()?16:0;
		}
		// 36 covers WAVE, the fmt header and body, and the data header. A smpl chunk adds 8 plus
		// its size and inst adds 16, e.g. 1000 data bytes with one loop and instrument info give
		// 36+1000+68+16 = 1120.
		writeIntLittleEndian(36+f.dataLength+(smpl!=null?8+sampleChunkSize:0)+inst, o);
		writeAscii("WAVE", o);
		writeAscii("fmt ", o);
		// The fmt chunk is always plain PCM or float, so extensible input is written out as plain
		// PCM.
		writeIntLittleEndian(16, o); //fmtSize 16 if not EXTENSIBLE FORMAT
		writeShortLittleEndian(f.isFloat?(short)0x0003:(short)0x0001, o); //audio format 2 bytes
		writeShortLittleEndian((short)f.channels, o); //nr of channels
		writeIntLittleEndian(f.sampleRate, o); //sample per second
		writeIntLittleEndian(f.byteRate(), o); //byte per second
		// The frame size fills the block-align field.
		writeShortLittleEndian((short)f.getFrameSize(), o); //bytes per sample
		writeShortLittleEndian((short) f.bitDepth, o); //bits per sample 

		//SMPL
		if (smpl!=null) {
			writeAscii("smpl", o);
			writeIntLittleEndian(sampleChunkSize, o);
			writeIntLittleEndian(0, o); //manufacturer. (MMA Vendor ID)
			writeIntLittleEndian(0, o); //product ID. (specific to manufacturer)
			writeIntLittleEndian(f.samplePeriod(), o); //sample period
			writeIntLittleEndian((int)smpl.baseNote, o); //base note
			writeIntLittleEndian(0, o);
			writeIntLittleEndian(0, o);
			writeIntLittleEndian(0, o);
			// At most one loop is written.
			writeIntLittleEndian(loopCount, o);
			writeIntLittleEndian(0, o);

			for (int i=0; i<loopCount; i++) {
				writeIntLittleEndian(i, o); //loop0 id
				int loopType = 0; 
				// loopMode 1 writes type 1; every other mode writes type 0.
				if (smpl.loopMode==1) {
					loopType = 1;
				}
				writeIntLittleEndian(loopType, o); //loop0 type
				writeIntLittleEndian(smpl.loopStart, o); //loop0 start
				writeIntLittleEndian(smpl.loopEnd, o); //loop0 end
				writeIntLittleEndian(0, o); //loop0 fraction
				writeIntLittleEndian(0, o); //loop0 play count (0.infinite)
			}
			//INST
			if (smpl.hasInstrumentInfo()) {
				writeAscii("inst", o);
				// Seven fields plus a pad byte make 8.
				writeIntLittleEndian(8, o);
				o.writeByte(smpl.baseNote);
				o.writeByte(smpl.detune);
				o.writeByte(smpl.gain);
				if (smpl.hasNoteRange()) {
					o.writeByte(smpl.lowNote);
					o.writeByte(smpl.highNote);
				}
				else {
					// Absent ranges are written as notes 0 to 127 and velocities 1 to 127.
					o.writeByte(0);
					o.writeByte(127);
				}
				if (smpl.hasVelocityRange()) {
					o.writeByte(smpl.lowVelocity);
					o.writeByte(smpl.highVelocity);
				}
				else {
					o.writeByte(1);
					o.writeByte(127);
				}
				o.writeByte(0);

			}

		}


		writeAscii("data", o);
		int dataSize = f.dataLength;
		// Same value as used for the RIFF size above, so the two sizes agree.
		writeIntLittleEndian(dataSize, o); //databytes

	}

}
