package plugin;

/**
 * Reference to one sample: the key it is kept under in the sample pool, where its bytes are read
 * from, and the name it is shown with. PluginFactory makes them.
 */
public class Annotation {

    /** Key in the sample pool: a store or file path, or "parent::name" for an embedded sample. */
    public String path;

    /** Store path the bytes are read from. */
    public String location;

    /** Name shown for the sample: the file name without folder and extension. */
    public String name;

    /** The placeholder sample that stands in when there is no sample or it can't be loaded. */
    public boolean placeholder;

    /** Set when the sample file could not be found and the placeholder stands in for it. */
    public boolean missing;

    /** Takes every field of other, so this reference points at the same sample. */
    public void copyFrom(Annotation other) {
        path = other.path;
        location = other.location;
        name = other.name;
        placeholder = other.placeholder;
        missing = other.missing;
    }
}
