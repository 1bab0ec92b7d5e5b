/*
 * Keeps one shared pool of SampleBuffers keyed by path, plus a map from each SampleHolder to the
 * path it uses, so a buffer leaves the pool when the last holder on its path releases it. Embedded
 * samples use keys of the form parent::path; while a pending batch is open, from beginPending to
 * endPending, loads of plain paths are redirected to the key under the pending parent and staged
 * buffers move into the pool on first request. A release with the attached flag can park a buffer
 * in a retained map, which restoreRetained puts back and clearRetained drops. All state is static
 * and shared by every caller.
 */
package sampler;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import app.core.PlaybackSession;
import app.display.AppSettings;
import app.ui.InputStreamProvider;
import app.ui.StatusListener;
import app.util.Locales;
import app.util.ResettableInputStream;
import plugin.Annotation;
import plugin.PluginFactory;

public final class SamplePool {
    /**
     * Each holder maps to the one path it currently uses; whether a path appears among the values
     * decides if its buffer may leave the pool.
     */
    private static HashMap<SampleHolder, String> holderPaths = new HashMap<SampleHolder, String>();
    private static HashMap<String, SampleBuffer> samples = new HashMap<String, SampleBuffer>();
    /**
     * Staged buffers for the pending parent; non-null only between beginPending and endPending.
     */
    private static HashMap<String, SampleBuffer> pendingSamples = null;
    private static String pendingPath = null;
    /**
     * Set by the first attached release; while set, later attached releases retain nothing, until
     * restoreRetained or clearRetained clears it.
     */
    private static boolean deferredUnload = false;
    /**
     * Buffers kept after release for restoreRetained; a load also looks here before reading from
     * storage.
     */
    private static HashMap<String, SampleBuffer> retainedSamples = new HashMap<String, SampleBuffer>();

    public static boolean isSameSample(String path1, String path2) {
        // Compares buffers with SampleBuffer.equals; false when path1 is not in the pool.
        SampleBuffer first = samples.get(path1);
        if (first == null) return false;
        SampleBuffer second = samples.get(path2);
        return first.equals(second);
    }

    public static void clearRetained() {
        retainedSamples.clear();
        deferredUnload = false;
    }

    public static SampleBuffer getSample(String path) {
        return samples.get(path);
    }

    /**
     * The internal placeholder is skipped. Names are lowercased with a fixed locale so the order does not
     * depend on the device's default locale.
     */
    public static Annotation[] listSamples() {
        ArrayList<Annotation> staticSampleInfo = new ArrayList<Annotation>();
        Set<String> keys = samples.keySet();
        // HashMap order is unspecified, hence the sort below.
        for (String path : keys) {
            if (PluginFactory.isInternal(path)) {
                continue;
            }
            Annotation info = getSampleInfo(path);
            staticSampleInfo.add(info);
        }
        Annotation[] arr = (Annotation[])staticSampleInfo.toArray(new Annotation[staticSampleInfo.size()]);
        Arrays.sort(arr, new Comparator<Annotation>() {
            public int compare(Annotation first, Annotation second) {
                return first.name.toLowerCase(Locales.ENGLISH).compareTo(second.name.toLowerCase(Locales.ENGLISH));
            }
        });
        return arr;
    }

    public static Annotation getSampleInfo(String path) {
        if (isEmbedded(path)) {
            // Info is built from the part after the first ::, then path is set back to the full
            // key so it still finds the buffer in the pool.
            Annotation info = PluginFactory.fromPath(stripParentPath(path));
            info.path = path;
            return info;
        }
        return PluginFactory.fromPath(path);
    }

    public static HashMap<String, SampleBuffer> beginPending(String parentPath, int count) {
        // count is only the initial capacity; a second call replaces the map without clearing the
        // first.
        pendingSamples = new LinkedHashMap<String, SampleBuffer>(count);
        // A null parent becomes "NULL", so keys read NULL::path.
        pendingPath = parentPath == null ? "NULL" : parentPath;
        return pendingSamples;
    }

    public static boolean isEmbedded(String id) {
        // A :: anywhere in the string marks an embedded key, not only one at a fixed place.
        int index = id.indexOf("::");
        return index > -1;
    }

    public static boolean isLoaded(String path) {
        return samples.containsKey(path);
    }

    public static SampleBuffer loadSample(SampleHolder lfo, Annotation label, boolean forceReload, StatusListener progress) {
        return loadSampleInternal(lfo, label, forceReload, false, false, progress);
    }

    public static SampleBuffer loadSampleWithRetry(SampleHolder lfo, Annotation label, boolean forceReload, boolean record, StatusListener progress) {
        return loadSampleInternal(lfo, label, forceReload, record, false, progress);
    }

    public static SampleBuffer loadSampleInternal(SampleHolder lfo, final Annotation annotation, boolean forceReload, boolean record, boolean attached, StatusListener progress) {
        String path = annotation.path;
        // Drops the holder's previous sample first; the record flag is passed on as release's
        // attached flag, so a recording load may retain that buffer.
        if (!attached) {
            releaseInternal(lfo, record);
        }
        // Redirection applies only to non-forced, non-built-in plain paths while a batch is
        // pending.
        if (!forceReload && !PluginFactory.isBuiltIn(path)) {
            if (pendingSamples != null&& !isEmbedded(path)) {
                String pendingPath = toEmbeddedPath(path);
                if (pendingSamples.containsKey(pendingPath)) {
                    // A staged buffer moves into the pool the first time its path is asked for.
                    SampleBuffer s = pendingSamples.remove(pendingPath);
                    samples.put(pendingPath, s);
                }
                if (samples.containsKey(pendingPath)) {
                    // annotation is the caller's object, so the caller sees the embedded key too.
                    annotation.path = pendingPath;
                    path = pendingPath;
                }
            }
        }
        SampleBuffer sample;
        // Lookup order is pool, then retained buffers (copied back into the pool but left in the
        // retained map), then storage.
        if (!forceReload && samples.containsKey(path)) {
            sample = samples.get(path);
        } else if (!forceReload && retainedSamples.containsKey(path)) {
            sample = retainedSamples.get(path);
            samples.put(path, sample);
        } else {
            // Refuses to read when PlaybackSession reports overheat; unless attached was set, the
            // holder's previous sample is already released by now.
            if (PlaybackSession.isOverHeat()) {
                throw new SampleLoadException("Not enough free Memory to load Sample '" + annotation.name + "'!");
            }
            try {
                sample = new SampleBuffer(
                    new ResettableInputStream(new InputStreamProvider() {
                        @Override
                        public DataInputStream openInputStream() {
                            return AppSettings.userProfile.openStream(annotation.location);
                        }
                    }),
                    progress);
            }
            catch (RuntimeException ex) {
                // Only a missing file is absorbed: the annotation becomes the default sample
                // flagged missing and loading restarts with that path and no progress listener;
                // other failures propagate.
                if (!(ex.getCause() instanceof FileNotFoundException)) {
                    throw ex;
                }
                annotation.copyFrom(PluginFactory.createDefault());
                annotation.missing = true;
                return loadSampleWithRetry(lfo, annotation, forceReload, record, null);
            }
            // A forced reload that replaced an existing entry hands the new buffer to every other
            // holder still on that path; the requesting holder gets it as the return value.
            SampleBuffer prev = samples.put(path, sample);
            if (forceReload && prev != null) {
                Set<SampleHolder> keys = holderPaths.keySet();
                for (SampleHolder k : keys) {
                    if (k != lfo && path.equals(holderPaths.get(k))) {
                        k.onSampleLoaded(sample, annotation);
                    }
                }
            }
        }
        // Reached only once a buffer is in hand, so a throw above never maps the holder to this
        // path.
        holderPaths.put(lfo, path);
        return sample;
    }

    /**
     * Text before the first ::; a plain path throws.
     */
    public static String extractParentPath(String path) {
        int index = path.indexOf("::");
        if (index > -1) {
            return path.substring(0, index);
        }
        throw new RuntimeException("ERROR: Cannot extract ParentFilePath from '" + path + "'");
    }

    private static void retainSample(String path, SampleBuffer s) {
        retainedSamples.put(path, s);
    }

    public static void relocateEmbedded(SampleHolder[] lfo, String parentPath) {
        for (int i = 0; i < lfo.length; i++) {
            SampleHolder s = lfo[i];
            Annotation annotation = s.getSampleInfo();
            String path = annotation.path;
            // Plain paths stay as they are; an embedded key moves to the new parent, so
            // a.song::kick.wav under b.song becomes b.song::kick.wav.
            if (isEmbedded(path)) {
                String sourcePath = isEmbedded(path)? stripParentPath(path): path;
                String embedded = embedPath(sourcePath, parentPath);
                if (path.equals(embedded)) {
                    continue;
                }
                moveEmbedded(path, embedded, s);
                annotation.path = embedded;
                // The old key stays in the pool while any other holder still maps to it.
                if (!holderPaths.containsValue(path)) {
                    samples.remove(path);
                }
            }
        }
    }

    private static void moveEmbedded(String from, String to, SampleHolder s) {
        SampleBuffer value = samples.get(from);
        SampleBuffer existing = samples.get(to);
        // An empty target takes the buffer; an occupied one must hold the same buffer by identity
        // or equals, or the relocation throws. The source entry is left for the caller to remove.
        if (existing == null) {
            samples.put(to, value);
        } else {
            if (existing != value && !value.equals(existing)) {
                throw new RuntimeException("**** CONFLICTING EMBEDDED SAMPLES **** There are multiple embedded samples with different content in the sample pool, but from the same path.");
            }
        }
        holderPaths.put(s, to);
    }

    public static void releaseSample(SampleHolder holder) {
        releaseInternal(holder, false);
    }

    private static void releaseInternal(SampleHolder holder, boolean attached) {
        if (!holderPaths.containsKey(holder)) {
            return;
        }
        String path = holderPaths.remove(holder);
        // The buffer leaves the pool only when no other holder maps to the same path.
        if (!holderPaths.containsValue(path)) {
            SampleBuffer retained = samples.remove(path);
            // Only the first attached release since the last restore or clear retains its buffer,
            // and the flag is set even when nothing was retained because another holder still used
            // the path.
            if (attached && !deferredUnload) {
                retainSample(path, retained);
            }
        }
        if (attached && !deferredUnload) {
            deferredUnload = true;
        }
    }

    public static void reset() {
        // Retained buffers, the pending batch and the deferred flag survive a reset.
        holderPaths = new HashMap<SampleHolder, String>();
        samples = new HashMap<String, SampleBuffer>();
    }

    public static void endPending() {
        if (pendingSamples != null && pendingPath != null) {
            // Staged buffers that were never requested are discarded here.
            pendingSamples.clear();
            pendingSamples = null;
            pendingPath = null;
        }
    }

    public static void restoreRetained() {
        if (retainedSamples.size() > 0) {
            for (String k : retainedSamples.keySet()) {
                // Overwrites any pool entry with the same key.
                samples.put(k, retainedSamples.get(k));
            }
            retainedSamples.clear();
        }
        deferredUnload = false;
    }

    public static String toEmbeddedPath(String path) {
        // Uses the pending parent, so it is meaningful only between beginPending and endPending.
        return embedPath(path, pendingPath);
    }

    // Embedded samples are keyed as "<parent>::<path>".
    private static String embedPath(String path, String parentPath) {
        // An already embedded path loses its old parent first, so x::y under p becomes p::y rather
        // than nesting.
        return parentPath + "::" + (isEmbedded(path)? stripParentPath(path): path);
    }

    public static String stripParentPath(String path) {
        // Splits at the first ::, so a::b::c gives b::c; a plain path comes back unchanged.
        int index = path.indexOf("::");
        if (index > -1) {
            path = path.substring(index + 2);
        }
        return path;
    }
}
