package plugin;

/**
 * Makes sample references from paths and tells the kinds of path apart. A path is the key a sample
 * is kept under in the sample pool: a file path, a store path ("factorysamples:kick.wav",
 * "assets:..."), or "parent::name" for a sample embedded in the file at parent.
 */
public final class PluginFactory {

    /** Separates the parent file from the sample name in an embedded path. */
    public static final String EMBEDDED_SEPARATOR = "::";

    /** The app's own stand-in sample: not in any folder, never listed. */
    public static final String PLACEHOLDER_PATH = "assets:placeholder.wav";

    private PluginFactory() {
    }

    /** Reference to the sample at path; it is read from the same path. */
    public static Annotation fromPath(String path) {
        Annotation a = new Annotation();
        a.path = path;
        a.location = path;
        String file = isEmbeddedPath(path) ? path.substring(path.indexOf(EMBEDDED_SEPARATOR) + EMBEDDED_SEPARATOR.length()) : path;
        // The name follows the last folder separator or store root; a leading dot is no extension.
        file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf(':')) + 1);
        int dot = file.lastIndexOf('.');
        a.name = (dot > 0) ? file.substring(0, dot) : file;
        return a;
    }

    /** Reference to the placeholder sample, used where a track has no sample of its own. */
    public static Annotation createDefault() {
        Annotation a = fromPath(PLACEHOLDER_PATH);
        a.placeholder = true;
        return a;
    }

    /** Kept inside another file, as "parent::name". */
    public static boolean isEmbeddedPath(String path) {
        return path.indexOf(EMBEDDED_SEPARATOR) > -1;
    }

    /**
     * Shipped with the app: a store path, which names its root before a colon
     * ("factorysamples:kick.wav"), not a file path and not embedded.
     */
    public static boolean isBuiltIn(String path) {
        return !isEmbeddedPath(path) && path.indexOf(':') > 0;
    }

    /** The app's own placeholder, which no folder holds and no list shows. */
    public static boolean isInternal(String path) {
        return PLACEHOLDER_PATH.equals(path);
    }
}
