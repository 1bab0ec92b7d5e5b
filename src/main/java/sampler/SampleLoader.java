package sampler;

import app.fileio.ProjectFileIo;
import app.core.PlaybackSession;
import app.ui.StatusListener;
import plugin.Annotation;

public final class SampleLoader {

    /**
     * Loads the sample referenced by the given entry.
     */
    public static Sample loadSample(Annotation entry, StatusListener listener) {
        // Refuses before any I/O when the session reports overheat.
        if (PlaybackSession.isOverHeat())
            throw new SampleLoadException("Not enough free Memory to load Sample '" + entry.name + "'!");

        String path = entry.path;
        boolean embedded = SamplePool.isEmbedded(path);
        String name = embedded ? SamplePool.stripParentPath(path) : path;
        // Embedded paths load by name from their parent; all others open from entry.location, not
        // from the path.
        return embedded ?
            ProjectFileIo.loadNamedSample(SamplePool.extractParentPath(path), name, listener) :
            ProjectFileIo.openSample(entry.location, listener);
    }

    public static void saveSample(Sample sample, String path, StatusListener listener) {
        sample.saveToFile(path, listener);
    }


}
