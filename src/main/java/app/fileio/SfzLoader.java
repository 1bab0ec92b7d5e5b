/*
 * Loads an SFZ-style text instrument into a TrackEditor in two passes over the same stream. The
 * first pass collects sample paths that SamplePool has not loaded yet, and the second builds the
 * entries. parse reads each line character by character, splitting it into section headers and
 * key=value opcodes, and stores each opcode in the OpcodeMaps map for the current section. At
 * every header and at end of input, it writes the amplitude envelope into the synth baseline and,
 * if a region was open, turns that region into an entry through applyRegion. Each lookup resolves
 * an opcode from the region map down to the global map.
 */
package app.fileio;

import app.audio.SynthAudioSource;
import app.sequencer.Frame;
import app.sequencer.TrackEditor;
import app.ui.StatusListener;
import app.util.ResettableInputStream;
import audio.meter.SampleMetadata;
import synth.VoiceSettings;
import synth2.MidiUtil;
import sampler.SampleFormatException;
import sampler.SamplePool;
import plugin.Annotation;
import plugin.PluginFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SfzLoader {
	/**
	 * Holds one opcode map per section type, plus appliedKeys, which records the envelope opcodes
	 * already written. A new instance is made for each parse, so appliedKeys lasts for one pass.
	 */
	static class OpcodeMaps {
		HashSet<String> appliedKeys = new HashSet<String>();
		HashMap<String, String> globalOpcodes = new HashMap<String, String>();
		HashMap<String, String> controlOpcodes = new HashMap<String, String>();
		HashMap<String, String> groupOpcodes = new HashMap<String, String>();
		HashMap<String, String> regionOpcodes = new HashMap<String, String>();
		HashMap<String, String> curveOpcodes = new HashMap<String, String>();
		HashMap<String, String> effectOpcodes = new HashMap<String, String>();
	}

	private static boolean isAudioFile(String s) {
		String lower = s.toLowerCase(Locale.ENGLISH);
		return lower.indexOf(".wav") != -1 || lower.indexOf(".aif") != -1 ||
			lower.indexOf(".aiff") != -1 || lower.indexOf(".ogg") != -1;
	}

	/**
	 * Returns the default when the opcode is missing (parseByte(null) throws) or falls outside
	 * -128..127; for example "200" yields defaultValue.
	 */
	private static byte getByte(String key, byte defaultValue, OpcodeMaps maps) {
		String defaultPath = getOpcode(key, maps);
		try {
			return Byte.parseByte(defaultPath);
		} catch (Exception e) {}
		return defaultValue;
	}

	/**
	 * Tries a decimal number first, for example "36" gives 36, and then a note name through
	 * MidiUtil, casting the result to byte. If both fail, including when the opcode is absent, it
	 * returns defaultValue.
	 */
	private static byte getByteOrNote(String key, byte defaultValue, OpcodeMaps maps) {
		String keyCenter = getOpcode(key, maps);
		byte value = defaultValue;
		try {
			value = Byte.parseByte(keyCenter);
		} catch (Exception e) {
			try {
				value = (byte)MidiUtil.noteNameToNumber(keyCenter);
			} catch (Exception unused) {
				return defaultValue;
			}
		}
		return value;
	}

	// most specific section wins: region, group, control, global
	private static String getOpcode(String key, OpcodeMaps maps) {
		// Returns null when none of the four maps has the key; the curve and effect maps are never
		// consulted.
		String value = maps.regionOpcodes.get(key);
		if (value == null) {
			value = maps.groupOpcodes.get(key);
		}
		if (value == null) {
			value = maps.controlOpcodes.get(key);
		}
		if (value == null) {
			value = maps.globalOpcodes.get(key);
		}
		return value;
	}

	private static boolean isFirstTrigger(OpcodeMaps maps) {
		String trigger = getOpcode("trigger", maps);
		// A missing trigger, "attack" or "first" counts as first; any other value makes
		// applyRegion skip the region.
		boolean first = trigger == null || trigger.equals("attack") || trigger.equals("first");
		return first;
	}

	/**
	 * The first parse only records sample ids, because the holder is enabled. The second parse,
	 * run after disable(), creates the entries. parse closes the stream in its finally block, so
	 * reopen() is required before the second pass.
	 */
	public static void load(ResettableInputStream in, SfzState mem, String path, boolean trimTrunc, StatusListener status) {
		SampleIdHolder holder = new SampleIdHolder();
		parse(in, mem, path, trimTrunc, status, holder);
		if (holder.removeMarkedAndCheckMany()) {
			if (status != null) {
				status.onProgress(holder.sampleIdCount());
			}
		}
		System.out.println(holder.toString());
		holder.disable();
		in.reopen();
		parse(in, mem, path, trimTrunc, status, holder);
	}

	private static void parse(ResettableInputStream in, SfzState mem, String path, boolean trimTrunc, StatusListener status, SampleIdHolder holder) {
		TrackEditor synth = mem.synth;
		BufferedReader reader = null;
		try {
			synth.extra[26] = 0;
			synth.extra[63] = 1;
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuffer buffer = new StringBuffer();
			String line;
			String path_base = SampleFileHelper.getParentPath(path);
			OpcodeMaps maps = new OpcodeMaps();
			// Mode -1 means no header has been seen yet; the switch below has no case for it, so
			// opcodes before the first header are dropped.
			int mode = -1;
			// state=0 default
			int state = 0;
			String key = null;
			for (line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				// Everything after "//" is cut, including any "//" that appears inside a value.
				int ix = line.indexOf("//");
				if (ix != -1) {
					line = line.substring(0, ix);
				}
				int nLength = line.length();
				if (nLength == 0) {
					continue;
				}
				// Only the buffer is reset per line; key survives, so after "lokey=" at a line end
				// the value is read from the next line.
				clearBuffer(buffer);
				for (int k = 0; k < nLength; k++) {
					char c = line.charAt(k);
					buffer.append(c);
					boolean lastChar = (k == nLength - 1);
					if (state == 0) {
						if (key == null) {
							// state=0 ... default
							if (c == '<') {
								// switch to reading new param state by detecting header
								state = 1;
							}
							else if (c == '=') {
								// switch to reading new param value by detecting key
								key = buffer.substring(0, buffer.length() - 1).trim();
								clearBuffer(buffer);
							}
						} else {
							boolean sample = "sample".equals(key);
							boolean defPath = "default_path".equals(key);
							if (sample) {
								// reading sample
								if (!lastChar && !Character.isWhitespace(c)) { continue; }
								if (!isAudioFile(buffer.toString())) { continue; }
							}
							else if (defPath) {
								// reading default path
								if (lastChar) {
									char last = buffer.charAt(buffer.length() - 1);
									if (last != '\\' && last != '/') { continue; }
								} else {
									if (!Character.isWhitespace(c) || buffer.length() < 2) { continue; }
									char last = buffer.charAt(buffer.length() - 2);
									if (last != '\\' && last != '/') { continue; }
								}
							}
							else {
								// reading any other key-value pairs
								if (!lastChar && !Character.isWhitespace(c)) { continue; }
							}
							// process mapping
							String value = buffer.toString().trim();
							if (sample) {
								// default_path is looked up from the most specific section and
								// prefixed to the sample name. Backslashes then become '/', and
								// the result is joined to the SFZ file's parent path; for example
								// "samples\" plus "a.wav" becomes "samples/a.wav" under that
								// parent.
								String default_path = getOpcode("default_path", maps);
								if (default_path != null) {
									value = default_path + value;
								}
								value = SampleFileHelper.joinPath(path_base, value.replaceAll("\\\\", "/"));
							}
							switch (mode) {
								case 0: maps.globalOpcodes.put(key, value); break;
								case 1: maps.controlOpcodes.put(key, value); break;
								case 2: maps.groupOpcodes.put(key, value); break;
								case 3: maps.regionOpcodes.put(key, value); break;
								case 4: maps.curveOpcodes.put(key, value); break;
								case 5: maps.effectOpcodes.put(key, value); break;
							}
							clearBuffer(buffer);
							key = null;
						}
					}
					else if (state != 0) {
						// The header text runs from '<' to '>' and is trimmed and compared
						// exactly, so "<Region>" is rejected as unsupported.
						if (c == '>') {
							// reading a new header
							String header = buffer.toString().trim();
							if ("<global>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								maps.globalOpcodes.clear();
								// The region map is cleared at every header so that a region's
								// opcodes never leak into the next section.
								maps.regionOpcodes.clear();
								mode = 0;
							}
							else if ("<control>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								maps.controlOpcodes.clear();
								maps.regionOpcodes.clear();
								mode = 1;
							}
							else if ("<group>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								maps.groupOpcodes.clear();
								maps.regionOpcodes.clear();
								mode = 2;
							}
							else if ("<region>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								// Group, control and global opcodes are kept here, so consecutive
								// regions inherit them.
								maps.regionOpcodes.clear();
								mode = 3;
							}
							else if ("<curve>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								maps.curveOpcodes.clear();
								maps.regionOpcodes.clear();
								mode = 4;
							}
							else if ("<effect>".equals(header)) {
								// create region
								applyEnvelope(maps, mem);
								if (mode == 3) {
									applyRegion(maps, mem, status, holder);
								}
								maps.effectOpcodes.clear();
								maps.regionOpcodes.clear();
								mode = 5;
							}
							else {
								// An unknown header aborts the pass; the finally block still
								// closes both streams.
								throw new RuntimeException("ERROR: Unsupported Header : " + header);
							}
							clearBuffer(buffer);
							// state=0 ... default
							state = 0;
						}
					}
				}
			}
			// create region
			applyEnvelope(maps, mem);
			if (mode == 3) {
				applyRegion(maps, mem, status, holder);
			}
		} catch (SampleException e) {
			// A sample failure clears all synth entries before rethrowing, so no partial
			// instrument remains.
			synth.clearAll();
			System.gc();
			System.gc();
			throw e;
		} catch (IOException e) {
			// wrapException throws for itself, so the IOException surfaces as a RuntimeException
			// with the same message and cause.
			throw wrapException(e);
		}
		finally {
			if (reader != null) {
				try {reader.close();} catch (IOException e) {}
			}
			try {in.close();} catch (IOException e) {}
		}
	}

	private static void clearBuffer(StringBuffer buffer) {
		buffer.delete(0, buffer.length());
	}

	private static RuntimeException wrapException(IOException e) {
		throw new RuntimeException(e.getMessage(), e);
	}

	private static void applyRegion(OpcodeMaps maps, SfzState mem, StatusListener status, SampleIdHolder holder) {
		// A region with no opcodes, such as "<region>" directly followed by another header,
		// produces nothing.
		if (maps.regionOpcodes.isEmpty()) { return; }
		if (!isFirstTrigger(maps)) { return; }
		TrackEditor synth = mem.synth;
		String sample = getOpcode("sample", maps);
		if (!SampleFileHelper.matchesFolderType(sample, 5)) {
			String extension = SampleFileHelper.getExtension(sample);
			throw new SampleFormatException("Unsupported Sample Format: " + extension);
		}
		boolean useKeyGroup = true;
		boolean loadFailed;
		Annotation p;
		// If the sample cannot be turned into an annotation, a default one is used and loadFailed
		// is set.
		try {
			p = PluginFactory.fromPath(sample);
			loadFailed = false;
		} catch (RuntimeException e) {
			p = PluginFactory.createDefault();
			loadFailed = true;
		}
		// In the collecting pass, only unloaded paths are recorded and no entry is created.
		if (holder.isEnabled()) {
			if (!SamplePool.isLoaded(p.path)) {
				holder.addSampleId(p.path);
			}
			return;
		}
		Frame entry = synth.createEntry(0);
		entry.currentValue = p;
		try {
			entry.setValue(p);
			// useKeyGroup stays true for placeholders. Otherwise it is true only when loading
			// failed, so a successfully loaded sample takes the full pitch, pan and loop branch.
			if (!p.placeholder) useKeyGroup = loadFailed;
			// A path recorded in the first pass is marked for removal here, and the status
			// listener is told a load started.
			if (holder.containsSampleId(p.path)) {
				holder.markForRemoval(p.path);
				if (status != null) {
					status.onStart();
				}
			}
		} catch (RuntimeException e) {
			// Wrapping as SampleException routes the failure into parse's cleanup, which clears
			// the synth.
			throw new SampleException(e.getMessage(), e);
		}
		VoiceSettings group = entry.frame;
		if (useKeyGroup) {
			// Without a sample, only the key and velocity ranges are set, defaulting to the full
			// range 0..127.
			group.delayCode = getByteOrNote("lokey", (byte)0, maps);
			group.sustainCode = getByteOrNote("hikey", (byte)127, maps);
			group.releaseCode = getByte("lovel", (byte)0, maps);
			group.levelCode = getByte("hivel", (byte)127, maps);
		}
		else {
			// region pitch, pitch_keycenter, pitch_keytrack, tune
			byte default_keycenter = 60;
			byte pitch_keycenter = getByteOrNote("pitch_keycenter", default_keycenter, maps);
			// NOTE: pitch_keytrack is not implemented
			byte default_tune = 0; // cent
			byte tune = getByte("tune", default_tune, maps);
			// Tune is folded into the key center so it stays within -50..50 cents; for example a
			// key center of 60 with tune 70 becomes 61 and -30, and tune -80 becomes 59 and 20.
			if (tune > 50) {
				pitch_keycenter++;
				tune -= 100;
			}
			else if (tune < -50) {
				pitch_keycenter--;
				tune += 100;
			}
			group.setAttackAndRate((byte)pitch_keycenter, (byte)tune);
			// region volume
			byte default_depth = 0;
			byte depth = getByte("volume", (byte)default_depth, maps);
			// NOTE: volume is not implemented
			byte default_curve = 0;
			group.setCurve((byte)default_curve);
			// region pan
			byte default_pan = 0;
			byte pan = getByte("pan", (byte)default_pan, maps);
			// Pan is clamped to -100..100, so 120 becomes 100; values outside byte range already
			// fell back to 0.
			if (pan < -100) {
				pan = -100;
			}
			else if (pan > 100) {
				pan = 100;
			}
			group.setRateDepth((byte)pan);

			group.delayCode = getByteOrNote("lokey", (byte)0, maps);
			group.sustainCode = getByteOrNote("hikey", (byte)127, maps);
			group.releaseCode = getByte("lovel", (byte)0, maps);
			group.levelCode = getByte("hivel", (byte)127, maps);
			// region loop_mode, loop_type
			// [no_loop,one_shot,loop_continuous,loop_sustain]
			String loop_mode = getOpcode("loop_mode", maps);
			int targetIndex = -1;
			int mode = 0;
			// The opcode maps to target and mode pairs: absent gives 0,0 only if the sample's
			// metadata has a loop, otherwise -1,0. no_loop gives -1,0, one_shot -1,2,
			// loop_continuous 0,0 and loop_sustain 0,4, and unrecognized values act like no_loop.
			if (loop_mode == null) {
				// loop only if the sample itself carries a loop
				SampleMetadata meta = group.source.getSampleInfo().metadata;
				if (meta != null && meta.hasLoop()) {
					mode = 0;
					targetIndex = 0;
				}
			}
			else if (loop_mode.equals("no_loop")) {
				// defaults: no loop target
			}
			else if (loop_mode.equals("one_shot")) {
				mode = 2;
			}
			else if (loop_mode.equals("loop_continuous")) {
				targetIndex = 0;
			}
			else if (loop_mode.equals("loop_sustain")) {
				mode = 4;
				targetIndex = 0;
			}
			// loop_type=[forward, backward, alternate]
			// not implemented
			group.targetIndex = targetIndex;
			group.mode = mode;
		}
	}

	private static void applyEnvelope(OpcodeMaps maps, SfzState mem) {
		// Writes the amplitude envelope into baseline slots 16..19. Times are multiplied by 1000
		// before conversion, so ampeg_attack=0.5 passes 500. Each key is written once per pass, at
		// its first successful parse. Unparseable values are skipped and retried at the next
		// header.
		byte[] params = mem.synth.baseline;
		HashSet<String> appliedKeys = maps.appliedKeys; 
		if (!appliedKeys.contains("ampeg_attack")) {
			String attack = getOpcode("ampeg_attack", maps);
			if (attack != null) {
				try {
					byte attackCode = SynthAudioSource.floatToLevelByte(Float.parseFloat(attack)*1000f);
					params[16] = attackCode;
					maps.appliedKeys.add("ampeg_attack");
				} catch (Exception e) {}
			}
		}
		if (!appliedKeys.contains("ampeg_decay")) {
			String decay = getOpcode("ampeg_decay", maps);
			if (decay != null) {
				try {
					byte decayCode = SynthAudioSource.floatToRateByte(Float.parseFloat(decay)*1000f);
					params[17] = decayCode;
					maps.appliedKeys.add("ampeg_decay");
				} catch (Exception e) {}
			}
		}
		if (!appliedKeys.contains("ampeg_sustain")) {
			String sustain = getOpcode("ampeg_sustain", maps);
			if (sustain != null) {
				try {
					// Sustain must parse as a byte integer, so "50.5" or "200" is ignored. Parsed
					// values are clamped, for example -5 becomes 0 and 120 becomes 100.
					int value = Byte.parseByte(sustain);
					if (value < 0) {
						value = 0;
					} else if (value > 100) {
						value = 100;
					}
					params[18] = (byte)value;
					maps.appliedKeys.add("ampeg_sustain");
				} catch (Exception e) {}
			}
		}
		if (!appliedKeys.contains("ampeg_release")) {
			String release = getOpcode("ampeg_release", maps);
			if (release != null) {
				try {
					byte releaseCode = SynthAudioSource.floatToRateByte(Float.parseFloat(release)*1000f);
					params[19] = releaseCode;
					maps.appliedKeys.add("ampeg_release");
				} catch (Exception e) {}
			}
		}
	}
}
