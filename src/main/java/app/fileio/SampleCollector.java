package app.fileio;

import app.sequencer.BandLayout;
import app.sequencer.ChannelView2;
import app.sequencer.Frame;
import app.sequencer.PatternGrid;
import app.sequencer.Sequencer2;
import app.sequencer.SynthTrack;
import app.sequencer.TileLayer;
import app.sequencer.Terrain;
import app.sequencer.TrackEditor;
import app.sequencer.TrackSet;
import app.collections.ObjectList;
import sampler.SampleHolder;
import sampler.SamplePool;
import plugin.Annotation;
import plugin.PluginFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stateless collector of embedded sample holders from the sequencer model. Two families:
 * <ul>
 *   <li><b>{@code collect*}</b> — fill a caller-owned {@code ArrayList} with embedded
 *       sample holders.</li>
 *   <li><b>{@code list*}</b> — return a deduplicated, conflict-resolved
 *       {@link ArrayList}{@code <Annotation>} of non-embedded samples.</li>
 * </ul>
 *
 * Also owns the embedded-presence predicates ({@code isEmbeddedSlot},
 * {@code hasEmbeddedInBank}, the {@code hasAny*} family).
 */
public final class SampleCollector {

    /**
     * True if this single audio-track slot carries an embedded sample.
     */
    public static boolean isEmbeddedSlot(PatternGrid patterns) {
        // Requires a non-null track, because the path is read without a check; collectSlotSample
        // is the variant that tolerates a null track.
        return SamplePool.isEmbedded(patterns.track.path);
    }

    /**
     * True if any of the bank's frames carries an embedded sample. Stops at the first
     * hit.
     */
    public static boolean hasEmbeddedInBank(TrackEditor bank) {
        // Only the first size entries of each layer's items array are read. Every one of them must
        // have a non-null currentValue, unlike in collectBankSamples.
        for (ObjectList<Frame> layer : bank.blockLists) {
            Frame[] arr = layer.items;
            int n = layer.size;
            for (int i = 0; i < n; i++) {
                if (SamplePool.isEmbedded(arr[i].currentValue.path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if ANY pattern of the audio tracks or MIDI bank sequences carries an embedded
     * sample.
     */
    public static boolean hasAnyEmbedded(Sequencer2[] audioTracks, Sequencer2[] midiSequences) {
        for (Sequencer2 twv : audioTracks) {
            for (BandLayout twp : twv.getPatterns()) {
                // Every pattern of an audio-track sequencer must be a SynthTrack, otherwise the
                // cast throws ClassCastException. Audio tracks are scanned before MIDI banks.
                if (SampleCollector.isEmbeddedSlot(((SynthTrack) twp).synth)) {
                    return true;
                }
            }
        }
        for (Sequencer2 bwv : midiSequences) {
            for (BandLayout bwp : bwv.getPatterns()) {
                if (SampleCollector.hasEmbeddedInBank(((ChannelView2) bwp).panel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if ANY of the audio tracks or MIDI banks shown at the current pattern
     * carries an embedded sample. Cursor-relative sibling of {@link #hasAnyEmbedded}.
     */
    public static boolean hasAnyEmbeddedAtCursor(Sequencer2[] audioTracks, Sequencer2[] midiSequences) {
        for (Sequencer2 twv : audioTracks) {
            // getCurrentPattern must be a valid index into getPatterns, or this throws.
            SynthTrack twp = (SynthTrack) twv.getPatterns()[twv.getCurrentPattern()];
            if (SampleCollector.isEmbeddedSlot(twp.synth)) {
                return true;
            }
        }
        for (Sequencer2 bwv : midiSequences) {
            ChannelView2 bwp = (ChannelView2) bwv.getPatterns()[bwv.getCurrentPattern()];
            if (SampleCollector.hasEmbeddedInBank(bwp.panel)) {
                return true;
            }
        }
        return false;
    }

    // ── conflict resolval ──────────────

    /**
     * Removes embedded samples whose stripped path repeats an earlier entry with the same
     * content, rescanning after each removal. Same path with different content throws.
     */
    private static void resolveConflicts( final LinkedHashMap<String, Annotation> map ) {
    	// Maps each kept original path to its stripped path. It is cleared and rebuilt on every
    	// pass.
    	HashMap<String,String> tempMap = new HashMap<>();
    	while(true) {
	    	tempMap.clear();
	    	String conflictPath = null;
	    	Iterator<Annotation> iter = map.values().iterator();
	    	while(iter.hasNext()) {
	    		String originalPath = iter.next().path;
	    		boolean embedded = SamplePool.isEmbedded(originalPath);
	    		// Non-embedded paths are compared as they are, so an embedded sample can also
	    		// match a plain entry whose path equals its stripped path.
	    		String altPath = embedded? SamplePool.stripParentPath(originalPath) : originalPath;
	    		if(!embedded || !tempMap.containsValue(altPath)) {
	    			tempMap.put(originalPath, altPath);
	    			continue;
	    		}
	    		// Finds the earlier entry sharing the stripped path. The first occurrence in
	    		// insertion order is kept and the later one is dropped.
	    		for(Map.Entry<String,String> entry : tempMap.entrySet()) {
	    			if(entry.getValue().equals(altPath)) {
	    				if(!SamplePool.isSameSample(originalPath, entry.getKey())) {
	    					throw new RuntimeException("**** CONFLICTING EMBEDDED SAMPLES **** There are multiple embedded samples with different content in the sample pool, but from the same path.");
	    				}
	    				// The removal happens only after the iteration ends, because removing from
	    				// map while iterating its values view would throw
	    				// ConcurrentModificationException.
	    				conflictPath = originalPath;
	    				break;
	    			}
	    		}
	    		if(conflictPath != null) {
	    			break;
	    		}
	    	}
	    	if(conflictPath == null) {
	    		return;
	    	}
	    	// Removes one duplicate per pass, then rescans from the start. With k duplicates this
	    	// takes k+1 passes, so for example 3 duplicates need 4 scans.
	    	map.remove(conflictPath);
        }
    }

    // ── add embedded samples to input collections ──────────────

    /** Add one slot's sample to {@code acc} if it is an embedded sample; no-op on null track. */
    private static void collectSlotSample(PatternGrid patterns, ArrayList<SampleHolder> acc) {
        // Adds the slot itself as the holder, not its Annotation. No deduplication happens here.
        Annotation p = patterns.track;
        if (p != null && SamplePool.isEmbedded(p.path)) {
            acc.add(patterns);
        }
    }

    /** Append all embedded bank-frame samples into {@code acc}. */
    private static void collectBankSamples(TrackEditor bank, ArrayList<SampleHolder> acc) {
        for (ObjectList<Frame> layer : bank.blockLists) {
            Frame[] arr = layer.items;
            int n = layer.size;
            for (int j = 0; j < n; j++) {
                Frame st = arr[j];
                // Frames with a null currentValue are skipped.
                if (st.currentValue != null && SamplePool.isEmbedded(st.currentValue.path)) {
                    acc.add(st);
                }
            }
        }
    }

    /**
     * Append embedded samples from one track (audio slots + MIDI banks). Null audio
     * slots are handled inside {@link #collectSlotSample}.
     */
    private static void collectTrackSamples(TrackSet ts, ArrayList<SampleHolder> acc) {
        for (Terrain tp : ts.audioTracks) {
            collectSlotSample(tp, acc);
        }
        for (TileLayer bank : ts.midiTracks) {
            collectBankSamples(bank, acc);
        }
    }

    // ── add samples to input collection ──────────────

    /** Put one slot's sample into {@code map} (keyed by path); skips embedded and already present paths. */
    private static void putSlotSample(PatternGrid patterns, LinkedHashMap<String, Annotation> map) {
        // Like collectSlotSample, a slot with a null track is skipped.
        Annotation patternSamples = patterns.track;
        if (patternSamples == null) {
            return;
        }
    	String path = patternSamples.path;
        // Uses PluginFactory.isEmbeddedPath, not SamplePool.isEmbedded. The first occurrence of a
        // path wins, and LinkedHashMap keeps the order in which paths were first seen.
        if(!PluginFactory.isEmbeddedPath(path) && !map.containsKey(path)) {
            map.put(path, patternSamples);
        }
    }
    
    /** Put all non-embedded bank-frame samples into {@code map}. */
    private static void putBankSamples(TrackEditor bank, LinkedHashMap<String, Annotation> map) {
    	for (ObjectList<Frame> layer : bank.blockLists) {
            Frame[] arr = layer.items;
            int n = layer.size;
            for (int j = 0; j < n; j++) {
                Frame frame = arr[j];
                if (frame.currentValue == null) {
                    continue;
                }
                String path = frame.currentValue.path;
                if(!PluginFactory.isEmbeddedPath(path) && !map.containsKey(path)) {
                    map.put(path, frame.currentValue);
                }
            }
        }
    }
    
    /** Put samples from one track (audio slots + MIDI banks) into {@code map}. */
    private static void putTrackSamples(TrackSet ts, LinkedHashMap<String, Annotation> map) {
    	// Audio slots go in before MIDI banks, which fixes both the order of the resulting list
    	// and which Annotation is kept for a repeated path.
    	int l = ts.audioTracks.length;
        for (int i = 0; i < l; i++) {
            putSlotSample(ts.audioTracks[i], map);
        }
        l = ts.midiTracks.length;
        for (int i = 0; i < l; i++) {
            putBankSamples(ts.midiTracks[i], map);
        }
    }

    // ── collectors ──────────────

    /** One-track embedded-sample collect. */
    static SampleHolder[] toSampleArrayFromTrack(TrackSet track) {
        ArrayList<SampleHolder> acc = new ArrayList<SampleHolder>();
        collectTrackSamples(track, acc);
        // The same holder is added again each time it is reached, because collect methods do not
        // deduplicate.
        return acc.toArray(new SampleHolder[acc.size()]);
    }

    /** Synth-state embedded-sample collect. */
    static SampleHolder[] toSampleArrayFromBank(SynthState state) {
        ArrayList<SampleHolder> acc = new ArrayList<SampleHolder>();
        // audio-track side
        for (SynthState.Slot slot : state.tracks) {
            for (BandLayout twp : slot.parts) {
                collectSlotSample(((SynthTrack) twp).synth, acc);
            }
        }
        // MIDI-bank side
        for (SynthState.Slot slot : state.voices) {
            for (BandLayout bwp : slot.parts) {
                collectBankSamples(((ChannelView2) bwp).panel, acc);
            }
        }
        return acc.toArray(new SampleHolder[acc.size()]);
    }

    /** Whole-arrangement embedded-sample collect. Iterates all settings tracks. */
    static SampleHolder[] toSampleArrayFromArrangement(Arrangement arrangement) {
        ArrayList<SampleHolder> acc = new ArrayList<SampleHolder>();
        for (TrackSet settings : arrangement.tracks) {
            collectTrackSamples(settings, acc);
        }
        return acc.toArray(new SampleHolder[acc.size()]);
    }

    // ── listers: unique non-embedded Annotations ──────

    /** Bank version. */
    static ArrayList<Annotation> listBankSamples(TrackEditor bank) {
    	LinkedHashMap<String, Annotation> map = new LinkedHashMap<>();
    	putBankSamples(bank, map);
        // Throws RuntimeException if two embedded samples strip to the same path but differ in
        // content.
        resolveConflicts(map);
        ArrayList<Annotation> list = new ArrayList<Annotation>(map.size());
    	list.addAll(map.values());
        // The list already holds its own references, so clearing the map does not affect it.
        map.clear();
        return list;
    }

    /** One-track version. */
    static ArrayList<Annotation> listTrackSamples(TrackSet track) {
    	LinkedHashMap<String, Annotation> map = new LinkedHashMap<>();
    	putTrackSamples(track, map);
        resolveConflicts(map);
        ArrayList<Annotation> list = new ArrayList<Annotation>(map.size());
    	list.addAll(map.values());
        map.clear();
        return list;
    }

    /** Synth-state version: audio-track slots plus MIDI-bank voices. */
    static ArrayList<Annotation> listBankAndTrackSamples(SynthState state) {
    	LinkedHashMap<String, Annotation> map = new LinkedHashMap<>();
        for (SynthState.Slot slot : state.tracks) {
        	for (BandLayout parts : slot.parts) {
        		SynthTrack twp = (SynthTrack)parts;
        		putSlotSample(twp.synth, map);
        	}
        }
        for (SynthState.Slot slot : state.voices) {
        	for (BandLayout parts : slot.parts) {
        		ChannelView2 bwp = (ChannelView2)parts;
        		putBankSamples(bwp.panel, map);
        	}
        }
        resolveConflicts(map);
        ArrayList<Annotation> list = new ArrayList<Annotation>(map.size());
    	list.addAll(map.values());
        map.clear();
        return list;
    }

    /**
     * Whole-arrangement version. Iterates all settings tracks.
     */
    static ArrayList<Annotation> listArrangementSamples(Arrangement arrangement) {
    	LinkedHashMap<String, Annotation> map = new LinkedHashMap<>();
        for (TrackSet settings : arrangement.tracks) {
        	putTrackSamples(settings, map);
        }
        resolveConflicts(map);
        ArrayList<Annotation> list = new ArrayList<Annotation>(map.size());
    	list.addAll(map.values());
        map.clear();
        return list;
    }
}
