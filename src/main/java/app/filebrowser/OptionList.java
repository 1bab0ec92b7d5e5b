package app.filebrowser;

/*
 * a class that holds the info for all list items in one list.
 * All views for the custom adapter are set up by reading
 * the same index of every array.
 */
public class OptionList {
    /**
     * Parallel arrays: entry i of every array describes row i. count is also the next free slot,
     * and adding more items than the constructor size throws ArrayIndexOutOfBoundsException.
     */
    public int count;   // the current number of valid entries in the arrays

    public String[] titles;    // item titles array
    public String[] subtitles;
    public boolean[] isHeader;     // item is shown as a header row
    public boolean[] useAltBackground;     // item uses the alternate background
    public boolean[] isChecked;    // item is marked

    // construct empty option arrays with fixed size
    public OptionList(int size) {
        titles = new String[size];
        subtitles = new String[size];
        isHeader = new boolean[size];
        useAltBackground = new boolean[size];
        isChecked = new boolean[size];
    }

    /**
     * Plain item, neither checked nor highlighted.
     */
    void addItem(String title, String subtitle, boolean header) {
        addItemWithFlags(title, subtitle, header, false, false);
    }

    void addItemWithFlags(String title, String subtitle, boolean header, boolean checked,
                          boolean highlighted) {
        titles[count] = title;
        subtitles[count] = subtitle;
        isHeader[count] = header;
        useAltBackground[count] = highlighted;
        isChecked[count] = checked;
        count++;
    }
}
