/*
 * Shows a folder-and-file picker dialog that loads, preloads or saves one file, or checks several
 * files in delete mode, and hands chosen paths to caller callbacks. Callers set the folder type
 * through configure() or one of the setMode methods, add listeners with the chaining setters, then
 * call show3(). show3() builds the views and buttons and ends with refresh(), which asks
 * buildListing() for the entries of currentPath and puts them into the list. buildListing() builds
 * special listings for the factory roots and for the currently used samples, and reads the disk
 * for real folders. Recent folders are kept per folder type in static tables that every instance
 * shares, and are stored in preferences as "index:path" strings.
 */
package app.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvilix.gstompercommon.BaseActivity;
import com.jalvilix.gstompercommon.DrawableIds;
import com.jalvilix.gstompercommon.LayoutIds;
import com.jalvilix.gstompercommon.StringIds;
import com.jalvilix.gstompercommon.ViewIds;

import app.core.PlaybackSession;
import app.dialog.DialogUtils;
import app.dialog.ExtendedAlertBuilder;
import app.display.Prefs;
import app.display.SkinLoader;
import app.display.TintDrawables;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.fileio.StorageException;
import app.touch.BaseScreen;
import plugin.Annotation;
import plugin.PluginFactory;
import sampler.SamplePool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class FileBrowserDialog
{
    /**
     * Shared by every dialog: a long click on the browse button flips it, and it is stored under
     * "fileBrowserAutoPreview" and read back by loadPreferences().
     */
    public static boolean autoPreview;

    // mode= 0 (load files), 1 (preload file), 2 (save file), 3 (multiple delete mode)

    boolean isPathMode; // pathMode or Factory mode
    /**
     * Folder now listed: either a real path or one of the labels from getSpecialFolderName();
     * buildListing() and refresh() compare it against those labels to pick how to list it.
     */
    String currentPath;
    /**
     * Chooses the history bucket, the file suffix, the title and the branch buildListing() takes;
     * configure() sets it.
     */
    int folderType;
    /**
     * Appended to the typed name when saving; configure() assigns it only for types other than 4,
     * 5, 15, 17 and 22.
     */
    String fileSuffix;
    /**
     * Formatted into the composed title; show3() replaces a null value with an empty string first.
     */
    String defaultName;
    /**
     * Start folder set by configure(); buildListing() shows ".." only when currentPath is longer
     * than this, unless path mode with the root entry is on.
     */
    String rootName;
    String extraInfo;
    /**
     * In path mode, lets buildListing() offer ".." even at the start folder, up to any path that
     * still holds a '/' and is longer than one character.
     */
    boolean rootEntryEnabled;
    /**
     * Save mode only: a hint shown under the name field when not null.
     */
    String fileNameInfo;
    /**
     * Set when configure() cannot resolve the folder path; show3() then reports the storage error
     * and builds no dialog.
     */
    boolean loadFailed = false;

    /**
     * Told about each auto-preview toggle; null is allowed and skipped.
     */
    PreviewCallback previewCallback;

    /**
     * Values of mode; the constructor picks layouts by them and several setters throw when called
     * in the wrong one.
     */
    private static final int MODE_LOAD = 0;
    private static final int MODE_PRELOAD = 1;
    private static final int MODE_SAVE = 2;
    private static final int MODE_DELETE = 3;

    /**
     * Chosen once in the constructor: checkable item layouts for delete mode and small variants
     * when smallItemSize is set.
     */
    int layoutRes;
    int itemLayoutRes;

    /**
     * Read only in the constructor, so a changed value affects dialogs built afterwards.
     */
    public static boolean smallItemSize;

    /**
     * Shared by every dialog it is attached to; cancelling fires that dialog's OnCancelListener,
     * so on the browser it reaches cancelListener.
     */
    private static final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            dialog.cancel();
        }
    };
    /**
     * Acts on the release of BACK only and returns true to consume it; every other key returns
     * false and gets the default handling.
     */
    private static final DialogInterface.OnKeyListener cancelKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                dialog.cancel();
                return true;
            }
            return false;
        }
    };

    /**
     * Loaded from the skin for each instance and passed to the OptionAdapter in refresh() so
     * entries can show file, loaded, packed and folder icons.
     */
    Drawable fileIcon;
    Drawable fileLoadedIcon;
    Drawable filePackedIcon;
    Drawable filePackedLoadedIcon;
    Drawable folderIcon;

    /**
     * Supplies the inflater, resources, preferences and the owner of every nested dialog.
     */
    BaseActivity activity;
    int mode;
    DialogInterface.OnCancelListener cancelListener;
    View.OnClickListener browseClickListener;
    View.OnClickListener extraClickListener;
    /**
     * Preload mode only: receives a file's path as soon as it is tapped, before OK.
     */
    FileCallback preloadCallback;
    /**
     * Receives the chosen path on OK, the confirmed save path, or the neighbour (possibly null)
     * from selectNeighbor().
     */
    FileCallback fileCallback;
    /**
     * When set, replaces the plain file-exists test before saving; true means the target exists
     * and confirmation is asked.
     */
    OverwriteCheck overwriteCheck;
    OverwriteMessageGen overwriteMsgGen;

    String extraButtonText;

    /**
     * Display name of the folder type, formatted into the title, overwrite and delete messages.
     */
    String dialogTitle;

    /**
     * Header text that refresh() rewrites with the message and the current folder.
     */
    TextView messageView;
    /**
     * When still null at show3(), it is composed from the mode's title string plus extraInfo; a
     * value from setMessage() is used as given.
     */
    String message;

    /**
     * Recreated by show3() and cleared on every list tap; outside save mode its size decides
     * whether OK is enabled.
     */
    ArrayList<String> selectedFiles;

    /**
     * Folder name to select after the next refresh(); set when going up via ".." and cleared once
     * refresh() has used it.
     */
    String scrollTarget;

    /**
     * Static history per folder type, shared by all dialogs; after restoreRecent() or
     * saveRecentFolder() index 0 holds the "<recent folders>" marker and real folders follow,
     * newest first.
     */
    private static final SparseArray<LinkedList<String>> folderHistories = new SparseArray<>();

    /**
     * Preference key per folder type, "recentFolders:" followed by the type number.
     */
    private static final SparseArray<String> historyKeys;
    /**
     * True for a type until saveRecentFolder() runs for it in this process; show3() reopens the
     * last folder only once it is false.
     */
    private static final SparseBooleanArray historyPending;
    /**
     * configure() turns this off for type 22; then the spinner is hidden and refresh() skips it.
     */
    boolean historyEnabled = true;
	
	static {
	    // Fills all three tables for each type in imexFolderEntryTypes, so lookups by those types
	    // always find an entry.
	    int[] allFolderTypes = SampleFileHelper.imexFolderEntryTypes;
	    int nTypes = allFolderTypes.length;

	    historyKeys = new SparseArray<>(nTypes);
	    historyPending = new SparseBooleanArray(nTypes);
	
	    for (int i=0; i<nTypes; i++) {
	        int mode = allFolderTypes[i];
	
	        historyPending.put(mode, true);
	        historyKeys.put(mode, "recentFolders:" + mode);
	        folderHistories.put(mode, new LinkedList<String>());
	    }
	}

    /**
     * Created in show3(); updateButtons() and refresh() read its buttons, so they only work after
     * show3() has built it.
     */
    AlertDialog dialog = null;
    ListView listView = null;

    Spinner historySpinner = null;
    /**
     * Set only in save mode; updateButtons() and the OK handler read it only in that mode.
     */
    EditText nameEdit = null;

    /**
     * File to preselect, set by configure() or selectNeighbor(); in save mode it fills the name
     * field, and when not null show3() keeps the configured folder instead of the last recent one.
     */
    String selectedName;

    /**
     * Listing that the current adapter shows; the item click handler indexes it by list position,
     * which matches because the adapter is built from it.
     */
    OptionList currentListing = null;

    /**
     * Starts true so the first onItemSelected, which the spinner fires for its initial selection
     * once the adapter is set, does not navigate.
     */
    boolean skipSpinnerEvent = true;

    /**
     * Turns the history into "index:path" strings for a string set, which keeps no order;
     * restoreRecent() sorts by the prefix again. The marker at index 0 is skipped, so [marker,
     * "/a", "/b"] gives {"1:/a", "2:/b"}.
     */
    private static Set<String> recentToSet(LinkedList<String> folderHistoryBase)
    {
        int length = folderHistoryBase.size();

        Set<String> destSet = new HashSet<>(length);

        for (int i=0; i<length; i++) {
            String folderHistoryBaseString = folderHistoryBase.get(i);
            // The marker is never stored; restoreRecent() adds it back at the front.
            if (!folderHistoryBaseString.equals("<recent folders>")) {
                String nextString = String.valueOf(i) + ":" + folderHistoryBaseString;
                destSet.add(nextString);
            }
        }

        return destSet;
    }

    /**
     * Flips the shared flag and queues its storage with apply(), so the write finishes in the
     * background.
     */
    public static void toggleAutoPreview(Context context)
    {
        autoPreview = !autoPreview;
        Prefs.Reader.Writer prefWriter = Prefs.getDefaultPrefs(context).edit();
        prefWriter.putBoolean("fileBrowserAutoPreview", autoPreview);
        prefWriter.apply();
    }

    /**
     * Labels for folder types that have no real start folder; they serve as currentPath values and
     * history entries. Any other type gets ":dummyroot:", so only a path equal to that string is
     * treated as special.
     */
    static String getSpecialFolderName(int folderType)
    {
        switch (folderType) {
        case 12:
            return "(Factory\u00a0Sound Sets)";

        case 11:
            return "(Factory\u00a0Presets)";

        case 13:
            return "(Init\u00a0Presets)";

        case 4:
            return "(Factory\u00a0Samples)";

        case 22:
            return "(Currently\u00a0used\u00a0Samples)";
        }

        return ":dummyroot:";
    }

    /**
     * Despite its class name, this comparator puts the smaller index prefix first, which restores
     * the order the history had when stored.
     */
    private static final Descending descendingComparator = new Descending();

    /**
     * Replaces each type's in-memory history with the stored set, or with only the marker when
     * none is stored; historyPending is left as it is.
     */
    public static void loadRecentFolders(Context context)
    {
        Prefs.Reader pref = Prefs.getDefaultPrefs(context);

        for (int mode: SampleFileHelper.imexFolderEntryTypes) {
            Set<String> prefSet = pref.getStringSet(historyKeys.get(mode), new LinkedHashSet<String>());
            restoreRecent(prefSet, mode);
        }
    }
    
    /**
     * The current static values serve as defaults when the keys are absent.
     */
    public static void loadPreferences(Context context)
    {
        Prefs.Reader pref = Prefs.getDefaultPrefs(context);
        autoPreview = pref.getBoolean("fileBrowserAutoPreview", autoPreview);
        smallItemSize = pref.getBoolean("fileBrowserSmallItemSize", smallItemSize);
    }

    /**
     * Compares by the number before the first ':' rather than as text, so "2:/b" sorts before
     * "10:/c"; prefixes that do not parse compare as equal.
     */
    private static class Descending implements Comparator<String>
    {
        @Override
        public int compare(String folderHistoryBaseString, String histFolder) {
            try {
                int checkDigit = Integer.parseInt(folderHistoryBaseString.substring(0, folderHistoryBaseString.indexOf(':')));
                int secondDigit = Integer.parseInt(histFolder.substring(0, histFolder.indexOf(':')));

                if (checkDigit > secondDigit) {
                    return +1;
                }
                if (checkDigit < secondDigit) {
                    return -1;
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            return 0;
        }
    }

    /**
     * Real paths count only if they exist on disk, so deleted folders drop out of the history; any
     * other path is accepted.
     */
    static boolean isAccessible(String directPath)
    {
        if (SampleFileHelper.isFileSystemPath(directPath)) {
            // if physical path and does not exist - remove

            return new File(directPath).exists();
        }
        else {
            // non-filesystem path - always treated as present
            return true;
        }
    }

    /**
     * Sorts the stored strings by prefix, strips everything up to the first ':' (the index
     * separator, so a later ':' in the path stays), keeps the entries that pass the filter and
     * puts the marker first. "3:/sdcard/x" becomes "/sdcard/x".
     */
    private static void restoreRecent(Set<String> prefSet, int folderType)
    {
        List descOrder = new ArrayList();
        descOrder.addAll(prefSet);
        Collections.sort(descOrder, descendingComparator);

        LinkedList<String> folderHistoryBase = folderHistories.get(folderType);
        folderHistoryBase.clear();
            
        for (int i=0, n=descOrder.size(); i<n; i++) {
            String prefEntryKey = (String) descOrder.get(i);
            String prefEntry = prefEntryKey.substring(prefEntryKey.indexOf(':') + 1);

            // The type 12 label is kept without going through isAccessible(); every other entry
            // must pass isAccessible().
            if ((prefEntry.equals(getSpecialFolderName(folderType)) && (folderType == 12)) ||
                    isAccessible(prefEntry)) {
                folderHistoryBase.add(prefEntry);
            }
        }

        // Spinner position 0 is thus always the placeholder, which getLastRecent() and refresh()
        // expect.
        folderHistoryBase.addFirst("<recent folders>");
    }

    /**
     * Loads the icons and fixes the layouts by mode; a mode outside 0 to 3 leaves both layout ids
     * at 0.
     */
    public FileBrowserDialog(BaseActivity activity, int mode)
    {
        this.activity = activity;

        fileIcon = SkinLoader.getDrawable("ricon_file.png", true);
        fileLoadedIcon = SkinLoader.getDrawable("ricon_file_loaded.png", true);
        filePackedIcon = SkinLoader.getDrawable("ricon_file_packed.png", true);
        filePackedLoadedIcon = SkinLoader.getDrawable("ricon_file_packed_loaded.png", true);
        folderIcon = SkinLoader.getDrawable("ricon_folder.png", true);

        this.mode = mode;

        switch (mode) {
        case MODE_LOAD:
        case MODE_PRELOAD:
            layoutRes = LayoutIds.fileBrowserLoad;
            itemLayoutRes = smallItemSize ? LayoutIds.fileBrowserItemSmall : LayoutIds.fileBrowserItem;
            break;

        case MODE_SAVE:
            layoutRes = LayoutIds.fileBrowserSave;
            itemLayoutRes = smallItemSize ? LayoutIds.fileBrowserItemSmall : LayoutIds.fileBrowserItem;
            break;

        case MODE_DELETE:
            layoutRes = LayoutIds.fileBrowserDelete;
            itemLayoutRes = smallItemSize ? LayoutIds.fileBrowserCheckItemSmall : LayoutIds.fileBrowserCheckItem;
            break;
        }
    }

    public FileBrowserDialog setCancelListener(DialogInterface.OnCancelListener cancelListener)
    {
        this.cancelListener = cancelListener;
        return this;
    }

    public FileBrowserDialog setBrowseClickListener(View.OnClickListener browseClickListener)
    {
        // Same as setBrowseListeners() with no preview callback.
        return setBrowseListeners(browseClickListener, null);
    }

    /**
     * The browse button appears only in preload mode; the preview callback is used only for types
     * 4, 5 and 22, whose browse button gets the long-click toggle.
     */
    public FileBrowserDialog setBrowseListeners(View.OnClickListener browseClickListener, PreviewCallback previewCallback)
    {
        this.browseClickListener = browseClickListener;
        this.previewCallback = previewCallback;
        return this;
    }

    public FileBrowserDialog setPreloadCallback(FileCallback loadCallback)
    {
        // Throws unless the dialog was built in preload mode.
        if (mode != MODE_PRELOAD) {
            throw new RuntimeException("ERROR: Single File Preloaded callback is only allowed for mode preload");
        }
        this.preloadCallback = loadCallback;
        return this;
    }

    public FileBrowserDialog setFileCallback(FileCallback singleFileCallback)
    {
        // Throws in delete mode; every other mode passes paths to this callback.
        if (mode == MODE_DELETE) {
            throw new RuntimeException("ERROR: Single File callback is not allowed for mode delete");
        }
        this.fileCallback = singleFileCallback;
        return this;
    }

    /**
     * The extra header button is shown only when the listener is not null.
     */
    public FileBrowserDialog setExtraButton(String buttonText, View.OnClickListener extraClickListener)
    {
        this.extraButtonText = buttonText;
        this.extraClickListener = extraClickListener;
        return this;
    }

    public FileBrowserDialog setDefaultName(String defaultName)
    {
        this.defaultName = defaultName;
        return this;
    }

    public FileBrowserDialog setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
        return this;
    }

    /**
     * Runs in this order: bail out on a failed load, reset per-show state, set up the spinner, the
     * list and the save field, compose the title, create and show the dialog, then updateButtons()
     * and refresh(). The last two need the shown dialog, so they come at the end.
     */
    public void show3()
    {
        if (loadFailed) {
            showStorageError();
            return;
        }

        scrollTarget = null;

        selectedFiles = new ArrayList<>();

        final Resources resources = activity.getResources();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View folderBrowser = inflater.inflate(layoutRes, null);

        // Looked up in every mode; it is hidden further down when history is disabled.
        Spinner historySpinner = (Spinner) folderBrowser.findViewById(ViewIds.recentFoldersSpinner);
        this.historySpinner = historySpinner;

        if (historyEnabled) {
            // Labels are copied once here, so spinner positions equal history positions only while
            // the history is unchanged; refresh() relies on that.
            final LinkedList<String> folderHistoryBase = folderHistories.get(folderType);

            final List<LabelValue> labels = new ArrayList<>();

            for (String histFolder: folderHistoryBase) {
                labels.add(new LabelValue(histFolder, 61));
            }

            final ArrayAdapter<LabelValue> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            historySpinner.setAdapter(adapter);

            historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the very first event is skipped; the flag is not set back to true
                    // anywhere.
                    if (skipSpinnerEvent) {
                        skipSpinnerEvent = false;
                        return;
                    }

                    String filePath = labels.get(position).text;
                    // Picking the placeholder does nothing.
                    if (filePath.equals("<recent folders>")) {
                        return;
                    }

                    // Re-picking the folder already open does nothing.
                    if (!currentPath.equals(filePath)) {
                        // The same acceptance test that restoreRecent() applies when loading the
                        // history.
                        if ((filePath.equals(getSpecialFolderName(folderType)) && (folderType == 12)) ||
                                isAccessible(filePath)) {
                            scrollTarget = null;
                            currentPath = filePath;
                        }
                        else {
                            // On a missing folder currentPath stays as it was; the refresh() below
                            // then moves the spinner back to the open folder's entry.
                            new ExtendedAlertBuilder(activity)
                                    .setTitle(resources.getString(StringIds.folderNotFoundTitle))
                                    .setMessage(resources.getString(StringIds.folderNotFoundMessage, filePath))
                                    .setPositiveButton(resources.getString(StringIds.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .show();
                        }
                        refresh();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // reopen the last stored folder unless a file is preselected

            String lastRecent = getLastRecent();
            // Opens the newest stored folder only if one exists, a save of this type has happened
            // in this process and no file is preselected.
            if ((lastRecent != null) && !historyPending.get(folderType) && (selectedName == null)) {
                currentPath = lastRecent;
            }
        }
        else {
            historySpinner.setVisibility(View.GONE);
        }

        final ListView listView = (ListView) folderBrowser.findViewById(ViewIds.fileList);
        this.listView = listView;
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        listView.setCacheColorHint(0);
        listView.setScrollbarFadingEnabled(false);
        listView.setFastScrollAlwaysVisible(true);

        // Only save mode has the name field and its optional hint.
        if (mode == MODE_SAVE) {
            EditText nameEdit = (EditText) folderBrowser.findViewById(ViewIds.nameEdit);
            this.nameEdit = nameEdit;

            final float margin = BaseScreen.scaleToScreen(6.0f);
            BaseScreen.applyMargins(nameEdit, margin, margin, margin, margin);
            // A null selectedName leaves the field empty.
            nameEdit.setText(selectedName);

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Re-checks the OK button after every edit, so an empty name disables it.
                    updateButtons();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            if (fileNameInfo != null) {
                TextView fileNameInfoView = (TextView) folderBrowser.findViewById(ViewIds.fileNameInfoText);
                final float smallMargin = BaseScreen.scaleToScreen(8.0f);
                BaseScreen.applyMargins(fileNameInfoView, smallMargin, 0.0f, smallMargin, margin);
                fileNameInfoView.setText(fileNameInfo);
                fileNameInfoView.setVisibility(View.VISIBLE);
            }
        }

        // Each tap rebuilds the selection from scratch, so apart from delete mode it never holds
        // more than one path.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedFiles.clear();

                OptionList options = currentListing;
                // Header entries are folders or ".."; tapping one opens the path stored in its
                // subtitle.
                if (options.isHeader[position]) {
                    // Going up from "/a/b" opens "/a" with scrollTarget "b", so refresh() can
                    // select the folder just left.
                    if ("..".equals(options.titles[position])) {
                        // select the folder we came from after going up

                        scrollTarget = SampleFileHelper.getLastPathSegment(currentPath);
                    }

                    currentPath = currentListing.subtitles[position];
                    refresh();
                }
                else {
                    switch(mode) {
                    case MODE_SAVE:

                        // In save mode tapping a file copies its name into the field instead of
                        // selecting it.
                        String candidateName = options.titles[position];

                        // strip a trailing _VTnn or _Tnn suffix if applicable

                        int segmentType = folderType;

                        // Only for types 8, 9 and 14. "Kick_VT03" gives "Kick_VT" and "03"; 3 lies
                        // in 0 to 12, so five characters go and "Kick" remains. "Pad_T17" drops
                        // four characters to "Pad". "Bass_T3x" fails to parse and is kept.
                        if (((segmentType == 8) ||
                             (segmentType == 9) ||
                             (segmentType == 14)) &&
                            (candidateName.length() > 2)) {
                            String segmentPart = candidateName.substring(0, candidateName.length() - 2);
                            String horDigits = candidateName.substring(candidateName.length() - 2);

                            try {
                                if (segmentPart.endsWith("_VT") && (Integer.parseInt(horDigits) >= 0) && (Integer.parseInt(horDigits) <= 12)) {
                                    candidateName = candidateName.substring(0, candidateName.length() - 5);
                                }
                                else {
                                    if (segmentPart.endsWith("_T") && (Integer.parseInt(horDigits) >= 0) && (Integer.parseInt(horDigits) <= 24)) {
                                        candidateName = candidateName.substring(0, candidateName.length() - 4);
                                    }
                                }
                            }
                            catch (NumberFormatException exception) {
                                // ignore, no number
                            }
                        }

                        nameEdit.setText(candidateName);
                        break;

                    // Load mode keeps only the tapped file; OK hands it on.
                    case MODE_LOAD:
                        selectedFiles.add(options.subtitles[position]);
                        break;

                    // Preload mode hands the file to preloadCallback at once and still keeps it
                    // for OK.
                    case MODE_PRELOAD:
                        selectedFiles.add(options.subtitles[position]);
                        if (selectedFiles.size() > 0) {
                            preloadCallback.accept(selectedFiles.get(0));
                        }
                        break;

                    // Delete mode rebuilds the selection from every checked row, so unchecking a
                    // row also removes it.
                    case MODE_DELETE:
                        SparseBooleanArray clickedElements = listView.getCheckedItemPositions();
                        for (int i = 0; i < currentListing.titles.length; i++) {
                            if (clickedElements.get(i)) {
                                selectedFiles.add(currentListing.subtitles[i]);
                            }
                        }
                        break;
                    }
                }

                // Runs after every tap so OK follows the new selection.
                updateButtons();
            }
        });

        // assemble title message

        if (message == null) {
            // An empty string stops a null default name from being formatted into the title.
            if (defaultName == null) {
                defaultName = "";
            }

            switch (mode) {
            case MODE_LOAD:
            case MODE_PRELOAD:
                message = resources.getString(StringIds.loadTitle, dialogTitle, defaultName);
                resources.getString(StringIds.loadTitle, dialogTitle, "");
                break;

            case MODE_SAVE:
                message = resources.getString(StringIds.saveTitle, dialogTitle, defaultName);
                resources.getString(StringIds.saveTitle, dialogTitle, "");
                break;

            case MODE_DELETE:
                message = resources.getString(StringIds.deleteTitle, dialogTitle, defaultName);
                resources.getString(StringIds.deleteTitle, dialogTitle, "");
                break;
            }

            // Appended only to a composed title, never to one given through setMessage().
            if (extraInfo != null) {
                String extra = " " + extraInfo;
                message = message + extra;
            }
        }

        // The header is a custom title view with the message and, optionally, the extra button;
        // refresh() later adds the current folder to its text.
        final View header = inflater.inflate(LayoutIds.fileBrowserTitle, null);
        messageView = (TextView) header.findViewById(ViewIds.titleText);
        messageView.setText(message + "\n");

        if (extraClickListener != null) {
            Button extraButton = (Button) header.findViewById(ViewIds.extraButton);
            extraButton.setText(extraButtonText);
            extraButton.setOnClickListener(extraClickListener);
            extraButton.setVisibility(View.VISIBLE);
        }

        // The OK handler depends on the mode; the builder's buttons close the browser when tapped,
        // as AlertDialog does by default.
        final AlertDialog.Builder builder = new ExtendedAlertBuilder(activity)
                .setCustomTitle(header)
                .setView(folderBrowser)
                .setPositiveButton(resources.getString(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(mode) {
                        case MODE_LOAD:
                        case MODE_PRELOAD:
                            // Both load modes give the first selected path to fileCallback and
                            // record the folder, except for type 22, which has no history.
                            if (selectedFiles.size() > 0) {
                                fileCallback.accept(selectedFiles.get(0));

                                if (folderType != 22) {
                                    addToHistory(currentPath);
                                }
                            }
                            break;

                        case MODE_SAVE:
                            // The name from the field plus fileSuffix is joined onto currentPath;
                            // an empty name does nothing, and updateButtons() keeps OK disabled in
                            // that case anyway.
                            String name = null;
                            if (nameEdit.getText() != null) {
                                name = nameEdit.getText().toString();
                            }

                            if ((name != null) && (name.length() > 0)) {
                                final String path = SampleFileHelper.joinPath(currentPath, name + fileSuffix);

                                boolean pathExists;
                                // A caller's check replaces the default existence test.
                                if (overwriteCheck != null) {
                                    pathExists = overwriteCheck.check(path);
                                }
                                else {
                                    pathExists = SampleFileHelper.fileExists(path);
                                }

                                // When the target exists, fileCallback runs only if the
                                // confirmation is accepted; since the browser has already closed,
                                // cancelling simply ends the save.
                                if (pathExists) {
                                    String msg;
                                    if (overwriteMsgGen != null) {
                                        msg = overwriteMsgGen.generate(SampleFileHelper.getNameWithoutExtension(path));
                                    }
                                    else {
                                        msg = resources.getString(StringIds.overwriteMessage, SampleFileHelper.getNameWithoutExtension(path), dialogTitle);
                                    }

                                    new ExtendedAlertBuilder(activity)
                                            .setTitle(resources.getString(StringIds.overwriteTitle))
                                            .setIcon(DrawableIds.alertIcon)
                                            .setMessage(msg)
                                            .setPositiveButton(resources.getString(StringIds.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            fileCallback.accept(path);
                                                        }
                                                    })
                                            .setNegativeButton(resources.getString(StringIds.cancel), cancelClickListener)
                                            .show();
                                }
                                else {
                                    fileCallback.accept(path);
                                }

                                // Runs right after the confirmation is shown, so the folder is
                                // recorded even if the overwrite is later declined.
                                addToHistory(currentPath);
                            }
                            break;

                        case MODE_DELETE:
                            // Asks for confirmation only when at least one file is checked.
                            if (selectedFiles.size() > 0) {
                                new ExtendedAlertBuilder(activity)
                                        .setTitle(resources.getString(StringIds.deleteConfirmTitle, dialogTitle))
                                        .setIcon(DrawableIds.alertIcon)
                                        .setMessage(resources.getString(StringIds.deleteConfirmMessage, dialogTitle))
                                        .setPositiveButton(resources.getString(StringIds.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no delete handler is present
                                                        throw new NullPointerException();
                                                    }
                                                })
                                        .setNegativeButton(resources.getString(StringIds.cancel), cancelClickListener)
                                        .show();


                                addToHistory(currentPath);
                            }
                            break;
                        }
                    }
                })
                .setNegativeButton(resources.getString(StringIds.cancel), cancelClickListener)
                .setOnKeyListener(cancelKeyListener);

        // Cancelling through the Cancel button or BACK reaches this listener when one is given.
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        // Preload mode with a browse handler gets a neutral button. getButton() returns it only
        // after show(), and setting its click listener directly replaces the dialog's own handler,
        // so tapping browse keeps the dialog open.
        if ((mode == MODE_PRELOAD) && (browseClickListener != null)) {
            builder.setNeutralButton(resources.getString(StringIds.browse), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });

            dialog = builder.create();
            dialog.show();

            final AlertDialog dialog = this.dialog;
            final Button browseButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            browseButton.setOnClickListener(browseClickListener);

            // Only types 4, 5 and 22 get the auto-preview toggle on the browse button.
            if ((folderType == 4) || (folderType == 5) ||
                    (folderType == 22)) {

                // Both backgrounds start from separate mutated copies of the button's original
                // background, so changing one does not change the other, and each is layered with
                // its own mask.
                Drawable browseButtonBackground = browseButton.getBackground();

                browseButton.setBackground(null); // background is rebuilt as orig and lcsel drawables
                final Drawable browseButtonBackgroundOrig = TintDrawables.createLayered(
                        browseButtonBackground.getConstantState().newDrawable().mutate(),
                        SkinLoader.getDrawable("rbutton_lc_mask.9.png"));
                final Drawable browseButtonBackgroundLcSel = TintDrawables.createLayered(
                        browseButtonBackground.getConstantState().newDrawable().mutate(),
                        SkinLoader.getDrawable("rbutton_lc_lcsel_mask.9.png"));

                browseButton.setBackground(autoPreview ? browseButtonBackgroundLcSel : browseButtonBackgroundOrig); // for initial autoPreview state

                // long click toggles auto preview

                browseButton.setLongClickable(true);
                // Returning true consumes the long click, so no normal click follows; the toggle
                // is stored, the background swapped and the preview callback told.
                browseButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        toggleAutoPreview(activity);
                        browseButton.setBackground(autoPreview ? browseButtonBackgroundLcSel : browseButtonBackgroundOrig);

                        if (previewCallback != null) {
                            previewCallback.onPreviewToggled(autoPreview);
                        }

                        return true;
                    }
                });
            }
        }
        else if (mode == MODE_SAVE) {
            // Save mode gets a "new folder" button, replaced after show() like the browse button
            // so that the browser stays open.
            builder.setNeutralButton(resources.getString(StringIds.newFolder), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });

            dialog = builder.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This field is local to the small name dialog and separate from the browser's
                    // nameEdit.
                    final View customDialog = inflater.inflate(LayoutIds.nameInputDialog, null);
                    final EditText nameEdit = (EditText) customDialog.findViewById(ViewIds.nameEdit);

                    new ExtendedAlertBuilder(activity)
                            .setTitle(resources.getString(StringIds.newFolderTitle))
                            .setView(customDialog)
                            .setPositiveButton(resources.getString(StringIds.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The new name is joined onto currentPath; mkdir()
                                            // creates one level only, so a name whose parent
                                            // folders are missing fails with the message below.
                                            String newFolderName = nameEdit.getText().toString();
                                            String newPath = SampleFileHelper.joinPath(currentPath, newFolderName);

                                            File newFolder = new File(newPath);

                                            if (newFolder.exists()) {
                                                new ExtendedAlertBuilder(activity)
                                                        .setTitle(resources.getString(StringIds.newFolderTitle))
                                                        .setMessage(resources.getString(StringIds.folderExistsMessage, newFolderName))
                                                        .setPositiveButton(resources.getString(StringIds.ok), cancelClickListener)
                                                        .show();
                                            }
                                            else {
                                                if (!newFolder.mkdir()) {
                                                    new ExtendedAlertBuilder(activity)
                                                            .setTitle(resources.getString(StringIds.newFolderTitle))
                                                            .setMessage(resources.getString(StringIds.folderNotCreatedMessage, newFolderName))
                                                            .setPositiveButton(resources.getString(StringIds.ok), cancelClickListener)
                                                            .show();
                                                    return;
                                                }

                                                // A created folder is opened at once so the file is
                                                // saved into it.
                                                currentPath = newPath;
                                                refresh();
                                            }
                                        }
                                    })
                            .setNegativeButton(resources.getString(StringIds.cancel), cancelClickListener)
                            .show();
                }
            });
        }
        else {
            // Load mode, and preload mode without a browse handler, get only OK and Cancel.
            dialog = builder.create();
            dialog.show();
        }

        // OK starts disabled until there is a selection, or in save mode a non-empty preset name.
        updateButtons();
        // Builds the first listing and sets the header text and the spinner.
        refresh();
    }

    void showStorageError()
    {
        DialogUtils.showErrorDialogWithDefault(activity, "Cannot access Storage!",
                new RuntimeException("It was not possible to access the requested folder on your storage. " +
                        "This can rarely happen if some other app or process is blocking the access. " +
                        "Just try again.\nIf the problem continues, reboot your device."), true);
    }

    /**
     * Types 5 and 16 share one history: saving in either records the folder under both.
     */
    void addToHistory(String path)
    {
        if ((folderType == 5) || (folderType == 16)) {
            saveRecentFolder(path, 5);
            saveRecentFolder(path, 16);
        }
        else {
            saveRecentFolder(path, folderType);
        }
    }

    /**
     * Here the mode parameter is a folder type. The marker comes off, the path moves to the front,
     * at most 10 folders remain and the marker goes back on. With [marker, "/a", "/b"], saving
     * "/b" gives [marker, "/b", "/a"], stored as {"1:/b", "2:/a"}.
     */
    void saveRecentFolder(String path, int mode)
    {
        // Special labels are not recorded, except for type 12's.
        if (path.equals(getSpecialFolderName(mode)) && (mode != 12)) {
            return;
        }

        LinkedList<String> folderHistoryBase = folderHistories.get(mode);

        // Taking the marker off first keeps it out of the limit of 10 and stops it from moving
        // down the list.
        if (folderHistoryBase.size() > 0) {
            if (folderHistoryBase.getFirst().equals("<recent folders>")) {
                folderHistoryBase.removeFirst();
            }
        }
        // Removing an existing copy first means a folder appears once, at the front.
        if (folderHistoryBase.contains(path)) {
            folderHistoryBase.remove(path);
        }

        folderHistoryBase.addFirst(path);

        // The list held at most 10 folders before this, so dropping one oldest entry restores the
        // limit.
        if (folderHistoryBase.size() > 10) {
            folderHistoryBase.removeLast();
        }

        folderHistoryBase.addFirst("<recent folders>");

        // store number_prefixed folderHistoryBase

        Prefs.Reader.Writer prefWriter = Prefs.getDefaultPrefs(activity).edit();
        // The history is written to preferences on every save, and apply() finishes the write in
        // the background.
        prefWriter.putStringSet(historyKeys.get(mode), recentToSet(folderHistoryBase));
        prefWriter.apply();

        // From here on show3() may reopen this type's most recent folder. Until a save happens in
        // this process, the stored history is offered in the spinner but never opened
        // automatically.
        historyPending.put(mode, false);
    }

    /**
     * In save mode OK needs a non-empty name; otherwise it needs at least one selected file. The
     * browse button in preload mode follows the same state. It needs the dialog that show3()
     * created.
     */
    void updateButtons()
    {
        boolean enabled;
        if (mode == MODE_SAVE) {
            String name = null;
            if (nameEdit.getText() != null) {
                name = nameEdit.getText().toString();
            }
            enabled = (name != null) && (name.length() > 0);
        }
        else {
            enabled = selectedFiles.size() > 0;
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);

        if ((mode == MODE_PRELOAD) && (browseClickListener != null)) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
        }
    }

    /**
     * Maps the factory types 4, 11, 12 and 13 to their root listings and throws for any other
     * type; buildListing() uses this to tell whether currentPath is one of a factory root's
     * folders.
     */
    OptionList getFactoryListing(int folderType)
    {
        switch (folderType) {

        case 4:
            return buildSamplesListing();

        case 11:
            return buildBanksListing();

        case 12:
            return buildPresetsListing();

        case 13:
            return buildSetsListing();
        }

        throw new RuntimeException("ERROR: FolderType " + folderType + " is NOT a factory folder!");
    }

    /**
     * Every entry is a folder: first those in the type's own folder, then the sub-folders of each
     * pack, listed by name alone. With pack "A" holding "x" and "y", a type folder holding "Drums"
     * and "Internal", and no active session, the total is 2+2-1=3: "Drums", "x", "y".
     */
    OptionList buildSamplesListing()
    {
        String packsRootPath = AppDirs.getSamplePacksDir().getAbsolutePath();
        // The first pass only counts each pack's sub-folders, so the OptionList can be created
        // with the exact total before the entries are added.
        String[] sampleFolders = SampleFileHelper.listEntries(packsRootPath, 21);

        String[][] subFolders = new String[sampleFolders.length][];
        int subOffset = 0;
        for (int i=0; i<sampleFolders.length; i++) {
            String currentPath = SampleFileHelper.joinPath(packsRootPath, sampleFolders[i]);
            subFolders[i] = SampleFileHelper.listEntries(currentPath, 21);
            subOffset += subFolders[i].length;
        }

        String samplesPath = SampleFileHelper.getFolderPath(folderType);
        String[] folderSamples = SampleFileHelper.listEntries(samplesPath, 21, true);

        int totalOptions = subOffset + folderSamples.length;

        boolean skipInternal = !PlaybackSession.isActive;

        // The count drops by one to match the "Internal" entry that the loop below skips while no
        // session is active.
        if (skipInternal && Arrays.asList(folderSamples).contains("Internal")) {
            // one entry less for the skipped Internal folder, where there is one

            totalOptions--;
        }

        OptionList options = new OptionList(totalOptions);

        for (String folderSample: folderSamples) {
            if (skipInternal && "Internal".equals(folderSample)) {
                continue;
            }

            String title = folderSample;
            String subTitle = SampleFileHelper.joinPath(samplesPath, folderSample);

            options.addItem(title, subTitle, true);
        }

        for (int i = 0; i < sampleFolders.length; i++) {
            String folder = sampleFolders[i];
            String[] subFolder = subFolders[i];

            String currentPath = SampleFileHelper.joinPath(packsRootPath, folder);

            for (String subFile : subFolder) {
                String title = subFile;
                String subTitle = SampleFileHelper.joinPath(currentPath, subFile);

                options.addItem(title, subTitle, true);
            }
        }

        return options;
    }

    /**
     * Lists the pack sub-folders as folders first, then the user's files from the type folder,
     * then the type's files lying directly in the packs root; files are titled without their
     * extension.
     */
    OptionList buildPresetsListing()
    {
        String packsRootPath = AppDirs.getSpSoundSetsDir().getAbsolutePath();
        String[] sampleFolders = SampleFileHelper.listEntries(packsRootPath, 21);

        String[][] subFolders = new String[sampleFolders.length][];
        int subOffset = 0;
        for (int i=0; i<sampleFolders.length; i++) {
            String currentPath = SampleFileHelper.joinPath(packsRootPath, sampleFolders[i]);
            subFolders[i] = SampleFileHelper.listEntries(currentPath, 21);
            subOffset += subFolders[i].length;
        }

        int defaultFolderType = folderType;

        String[] defaultFactorySets = SampleFileHelper.listEntries(packsRootPath, defaultFolderType);

        int numDefaults = defaultFactorySets.length;
        int totalOptions = subOffset + numDefaults;

        String userPath = SampleFileHelper.getFolderPath(folderType);
        String[] userSets = SampleFileHelper.listEntries(userPath, folderType, true);

        totalOptions += userSets.length;
        OptionList options = new OptionList(totalOptions);

        for (int i = 0; i < sampleFolders.length; i++) {
            String folder = sampleFolders[i];
            String[] subFolder = subFolders[i];

            String currentPath = SampleFileHelper.joinPath(packsRootPath, folder);
            for (String subFile : subFolder) {
                String title = subFile;
                String subTitle = SampleFileHelper.joinPath(currentPath, subFile);

                options.addItem(title, subTitle, true);
            }
        }

        for (String userSet: userSets) {
            String title = SampleFileHelper.getNameWithoutExtension(userSet);
            String subTitle = SampleFileHelper.joinPath(userPath, userSet);

            options.addItem(title, subTitle, false);
        }

        for (String defaultFactorySet: defaultFactorySets) {
            String title = SampleFileHelper.getNameWithoutExtension(defaultFactorySet);
            String subTitle = SampleFileHelper.joinPath(packsRootPath, defaultFactorySet);

            options.addItem(title, subTitle, false);
        }

        return options;
    }

    /**
     * With no pack sub-folders, shows the user folder's sub-folders and bank files; otherwise
     * shows a "Factory Bank" folder for the user folder, followed by the pack sub-folders, and no
     * files.
     */
    OptionList buildBanksListing()
    {
        String packsRootPath = AppDirs.getSpSynthPresetsDir().getAbsolutePath();
        String[] sampleFolders = SampleFileHelper.listEntries(packsRootPath, 21);

        String[][] subFolders = new String[sampleFolders.length][];
        int subOffset = 0;
        for (int i=0; i<sampleFolders.length; i++) {
            String currentPath = SampleFileHelper.joinPath(packsRootPath, sampleFolders[i]);
            subFolders[i] = SampleFileHelper.listEntries(currentPath, 21);
            subOffset += subFolders[i].length;
        }

        String userPath = SampleFileHelper.getFolderPath(folderType);

        // in case no extra bank group folders - present plain list of banks

        if (subOffset == 0) {
            String[] userGroups = SampleFileHelper.listEntries(userPath, 21);

            String[] userBanks = SampleFileHelper.listEntries(userPath, folderType);

            OptionList options = new OptionList(userGroups.length + userBanks.length);

            for (String userGroup: userGroups) {
                options.addItem(userGroup, SampleFileHelper.joinPath(userPath, userGroup), true);
            }

            for (String userSet: userBanks) {
                String title = SampleFileHelper.getNameWithoutExtension(userSet);
                String subTitle = SampleFileHelper.joinPath(userPath, userSet);

                options.addItem(title, subTitle, false);
            }

            return options;
        }

        // otherwise, in case at least one extra bank group folder

        int totalOptions = subOffset + 1;
        // One slot more than the pack sub-folders, for the "Factory Bank" entry.
        OptionList options = new OptionList(totalOptions);

        String title = "Factory Bank";

        options.addItem(title, userPath, true);

        for (int i = 0; i < sampleFolders.length; i++) {
            String folder = sampleFolders[i];
            String[] subFolder = subFolders[i];

            String currentPath = SampleFileHelper.joinPath(packsRootPath, folder);
            for (String subFile : subFolder) {
                title = subFile;
                String subTitle = SampleFileHelper.joinPath(currentPath, subFile);

                options.addItem(title, subTitle, true);
            }
        }

        return options;
    }

    /**
     * Files only: the type folder's files titled without extension, with no folder entries.
     */
    OptionList buildSetsListing()
    {
        String userPath = SampleFileHelper.getFolderPath(folderType);

        String[] userSets = SampleFileHelper.listEntries(userPath, folderType);
        int totalOptions = userSets.length;

        OptionList options = new OptionList(totalOptions);

        for (String userSet: userSets) {
            String title = SampleFileHelper.getNameWithoutExtension(userSet);
            String subTitle = SampleFileHelper.joinPath(userPath, userSet);

            options.addItem(title, subTitle, false);
        }

        return options;
    }

    /**
     * Receives a file path; selectNeighbor() may pass null when it finds nothing.
     */
    public interface FileCallback
    {
        void accept(String filePath);
    }

    public interface PreviewCallback
    {
        void onPreviewToggled(boolean autoPreview);
    }

    public interface OverwriteCheck
    {
        boolean check(String filePath);
    }

    /**
     * Receives the target's name without extension and returns the whole confirmation text.
     */
    public interface OverwriteMessageGen
    {
        String generate(String name);
    }

    /**
     * Index 1 because index 0 holds the marker; returns null when the history holds only the
     * marker or nothing.
     */
    String getLastRecent()
    {
        LinkedList<String> folderHistoryBase = folderHistories.get(folderType);
        if (folderHistoryBase.size() > 1) {
            return folderHistoryBase.get(1);
        }

        return null;
    }

    /**
     * Lists each sample in the pool by name plus the extension of its location, with the pool path
     * as subtitle; the fourth flag is SamplePool.isEmbedded() and the fifth is true for every
     * entry.
     */
    OptionList buildUsedSamples()
    {
        Annotation[] annotations = SamplePool.listSamples();
        int total = annotations.length;

        OptionList options = new OptionList(total);

        for (Annotation annotation: annotations) {
            String title = annotation.name + SampleFileHelper.getExtension(annotation.location);
            String subTitle = annotation.path;

            options.addItemWithFlags(title, subTitle, false, SamplePool.isEmbedded(subTitle), true);
        }

        return options;
    }

    /**
     * Without showing anything, lists the folder of absolutePath, or the type's start folder when
     * it is null, and gives fileCallback the previous file (direction 0) or the next one
     * (direction 1), wrapping around. It only acts in the two load modes; any other direction, or
     * no match, gives null.
     */
    public void selectNeighbor(String absolutePath, int direction)
    {
        String neighborPath;

        switch (mode) {
        case MODE_LOAD:
        case MODE_PRELOAD:
            String preSelected;
            if (absolutePath == null) {
                // Type 4 starts at the first entry of its folder instead of the folder itself.
                if (folderType != 4) {
                    currentPath = SampleFileHelper.getFolderPath(folderType);
                }
                else {
                    String topLevelFolder = SampleFileHelper.getFolderPath(folderType);
                    String[] files = SampleFileHelper.listEntries(topLevelFolder, 21, true);

                    currentPath = SampleFileHelper.joinPath(topLevelFolder, files[0]);
                }
                preSelected = null;
            }
            else {
                currentPath = SampleFileHelper.getParentPath(absolutePath);

                // These types keep extensions in their list titles, so the name to match keeps its
                // extension too; other types match the name without it.
                if ((folderType == 4) || (folderType == 5) ||
                        (folderType == 15) || (folderType == 17) ||
                        (folderType == 22)) {
                    // As a side effect selectedName is set, which a later show3() uses for the
                    // name field and to keep the folder.
                    selectedName = preSelected = SampleFileHelper.getNameWithoutExtension(absolutePath) + SampleFileHelper.getExtension(absolutePath);
                }
                else {
                    selectedName = preSelected = SampleFileHelper.getNameWithoutExtension(absolutePath);
                }
            }

            // Listed silently, so no ".." entry is added.
            OptionList files = buildListing(true);

            int maxFiles = files.count;
            String[] fileNames = files.titles;
            boolean[] isHeaderList = files.isHeader;

            for (int index = 0; index < maxFiles; index++) {
                // Folders are skipped; with a preselected name, only the matching file goes on.
                if (isHeaderList[index] || ((preSelected != null) && !fileNames[index].equals(preSelected))) {
                    continue;
                }

                if (direction == 0) {
                    // With no preselected file, the previous file is the last entry. With files
                    // "a", "b", "c" and "a" preselected, index 0 is a folder or out of range, so
                    // the wrap-around loop picks "c".
                    int prevFile = (preSelected == null) ? maxFiles - 1 : index - 1;

                    if ((prevFile >= 0) && !isHeaderList[prevFile]) {
                        neighborPath = files.subtitles[prevFile];
                        fileCallback.accept(neighborPath);
                        return;
                    }

                    for (int i=maxFiles - 1; i>=0; i--) {
                        if (!isHeaderList[i] && !fileNames[i].equals(preSelected)) {
                            neighborPath = files.subtitles[i];
                            fileCallback.accept(neighborPath);
                            return;
                        }
                    }

                    return;
                }

                if (direction == 1) {
                    // With no preselected file, the first file found is the answer. With "c"
                    // preselected as the last entry, the next index is out of range and the loop
                    // from the top picks "a".
                    int nextFile = (preSelected == null) ? index : index + 1;

                    if ((nextFile < maxFiles) && !isHeaderList[nextFile]) {
                        neighborPath = files.subtitles[nextFile];
                        fileCallback.accept(neighborPath);
                        return;
                    }

                    for (int i=0; i<maxFiles; i++) {
                        if (!isHeaderList[i] && !fileNames[i].equals(preSelected)) {
                            neighborPath = files.subtitles[i];
                            fileCallback.accept(neighborPath);
                            return;
                        }
                    }

                    return;
                }
            }

            fileCallback.accept(null);
            break;
        }
    }

    /**
     * The factory roots and type 22 get their special listings; every other case lists currentPath
     * from disk, with ".." first (unless silent), then sub-folders, then files.
     */
    OptionList buildListing(boolean silent)
    {
        int maxFiles;
        String[] fileNames, subdirectoryNames;

        // This local rootName is the special label and hides the field of the same name; the
        // up-navigation test further down reads the field through this.rootName.
        String rootName = getSpecialFolderName(folderType);

        if ((folderType == 11) && currentPath.equals(rootName)) {
            OptionList options = buildBanksListing();

            boolean[] isHeaderList = options.isHeader;

            // As soon as the bank listing holds any file, currentPath becomes the type's real
            // folder, so the header, the history and saves use that folder instead of the label.
            for (int i = 0, totalOptions = isHeaderList.length; i < totalOptions; i++) {
                if (!isHeaderList[i]) {
                    currentPath = SampleFileHelper.getFolderPath(folderType);
                    break;
                }
            }

            return options;
        }
        else {
            if ((folderType == 13) && currentPath.equals(rootName)) {
                OptionList options = buildSetsListing();
                return options;
            }
            else {
                if ((folderType == 12) && currentPath.equals(rootName)) {
                    OptionList options = buildPresetsListing();
                    return options;
                }
                else {
                    if ((folderType == 4) && currentPath.equals(rootName)) {
                        OptionList options = buildSamplesListing();
                        return options;
                    }
                    else {
                        // Type 22 always shows the used samples, whatever currentPath holds.
                        if (folderType == 22) {
                            OptionList options = buildUsedSamples();
                            return options;
                        }
                    }
                }
            }
        }

        // regular folder listing

        subdirectoryNames = SampleFileHelper.listEntries(currentPath, 21);
        // The same type 21 that the factory builders use for sub-folder names; files are listed by
        // the dialog's own type.
        fileNames = SampleFileHelper.listEntries(currentPath, folderType);

        maxFiles = ((subdirectoryNames != null) ? subdirectoryNames.length : 0);
        if (fileNames != null) {
            maxFiles += fileNames.length;
        }

        // With rootName "/u/Presets", ".." shows at "/u/Presets/Sub" because that path is longer,
        // but not at "/u/Presets" itself unless path mode and the root entry are both on.
        boolean showUpNavigation = !silent && ((isPathMode && rootEntryEnabled) || (currentPath.length() > this.rootName.length()));
        if (showUpNavigation && isPathMode) {
            // In path mode ".." also needs a '/' and more than one character, so "/" itself gets
            // none.
            showUpNavigation = (currentPath.lastIndexOf('/') >= 0) && (currentPath.length() > 1);
        }

        OptionList options = new OptionList(maxFiles + (showUpNavigation ? 1 : 0));

        if (showUpNavigation) {
            String currentFolderPath;

            // For factory types, a folder that the factory listing shows at its top level goes
            // back to the special label instead of its disk parent.
            switch (folderType) {

            case 4:
            case 11:
            case 12:
            case 13:

                OptionList factoryOptions = getFactoryListing(folderType);
                String[] paths = factoryOptions.subtitles;
                boolean[] isHeaderList = factoryOptions.isHeader;

                int i,n;
                boolean isFactorySubdirectoryPath = false;

                // only the leading folder entries are checked
                for (i=0, n=factoryOptions.count; i<n; i++) {
                    if (!isHeaderList[i]) {
                        break;
                    }
                    if (paths[i].equals(currentPath)) {
                        isFactorySubdirectoryPath = true;
                        break;
                    }
                }

                // The ".." entry points at the label, so tapping it rebuilds the factory root
                // listing.
                if (isFactorySubdirectoryPath) {
                    options.addItem("..", rootName, true);
                    // (special folder name, not currentPath)
                    break;
                }
                // otherwise fall through to the plain parent path

            default:

                // The parent is cut at the last '/': "/a/b" gives "/a", and "/a" (slash at index
                // 0) gives "/". Without a '/', the path is cut just after its last ':'.
                int idx = currentPath.lastIndexOf('/');
                if (idx > 0) {
                    currentFolderPath = currentPath.substring(0, idx);
                }
                else {
                    if (idx != 0) {
                        int drvIdx = currentPath.lastIndexOf(':');
                        currentFolderPath = currentPath.substring(0, drvIdx + 1);
                    }
                    else {
                        currentFolderPath = "/";
                    }
                }

                options.addItem("..", currentFolderPath, true);
            }
        }

        for (String subdirectoryName : subdirectoryNames) {
            options.addItem(subdirectoryName, SampleFileHelper.joinPath(currentPath, subdirectoryName), true);
        }

        // Sample-like types keep extensions in titles and flag files the pool has loaded; other
        // types drop the extension and set the fourth flag for paths ending in "e".
        if ((folderType == 4) || (folderType == 5) ||
                (folderType == 15) || (folderType == 17)) {

            for (String fileName1 : fileNames) {
                String filePath = SampleFileHelper.joinPath(currentPath, fileName1);
                options.addItemWithFlags(fileName1, filePath,false, false, SamplePool.isLoaded(filePath));
            }
        }
        else {
            for (String fileName : fileNames) {
                String filePath = SampleFileHelper.joinPath(currentPath, fileName);

                options.addItemWithFlags(SampleFileHelper.getNameWithoutExtension(fileName), filePath, false, filePath.endsWith("e"), false);
            }
        }

        return options;
    }

    /**
     * Rebuilds the listing and the adapter, moves to scrollTarget, then updates the header and the
     * spinner. On a storage failure it reports the error and cancels the dialog, which also
     * reaches cancelListener.
     */
    void refresh()
    {
        try {
            currentListing = buildListing(false);
        }
        catch (StorageException exception) {
            showStorageError();
            dialog.cancel();
            return;
        }

        // A new adapter every time, which also resets the list's scroll position before any
        // selection below.
        listView.setAdapter(new OptionAdapter(activity, itemLayoutRes, ViewIds.fileItemLabel, currentListing, fileIcon,
                fileLoadedIcon, filePackedIcon, filePackedLoadedIcon, folderIcon));

        if (scrollTarget != null) {
            String[] fileNames = currentListing.titles;
            boolean[] isHeaderList = currentListing.isHeader;

            // Only the leading folder entries are searched for the folder just left.
            for (int i = 0; i < fileNames.length; i++) {
                if (scrollTarget.equals(fileNames[i])) {
                    int index = i;
                    // When the target directly follows "..", selecting 0 keeps ".." visible at the
                    // top.
                    if (index == 1) { // skipping ".." special folder if necessary
                        index = 0;
                    }
                    listView.setSelection(index);
                    break;
                }
                // stop at the first file entry
                else if (!isHeaderList[i]) {
                    break;
                }
            }

            scrollTarget = null;
        }

        String rootName = getSpecialFolderName(folderType);

        // The header shows the message, then the current folder or label on a new line.
        if (currentPath.equals(rootName)) {
            messageView.setText(message + ":\n" + new LabelValue(currentPath, 46).toString());
        }
        else {
            messageView.setText(message + ":\n" + new LabelValue(currentPath, 46).toString());
        }

        // update spinner

        if (historyEnabled) {
            LinkedList<String> folderHistoryBase = folderHistories.get(folderType);

            boolean matched = false;

            // There is no break, so if a folder appears twice the last match wins. Spinner
            // positions equal list positions because show3() built the labels from this same list.
            // The selection changes here may fire onItemSelected, but that handler ignores the
            // marker and the folder already open, so no loop follows.
            for (int i = 0, n = folderHistoryBase.size(); i < n; i++) {
                String histFolder = folderHistoryBase.get(i);
                if (currentPath.equals(histFolder)) {
                    historySpinner.setSelection(i);
                    matched = true;
                }
            }

            // A folder missing from the history puts the spinner back on the placeholder.
            if (!matched) {
                historySpinner.setSelection(0);
            }
        }
    }

    /**
     * Read by buildListing() when it decides whether ".." is shown at the start folder in path
     * mode.
     */
    public FileBrowserDialog setRootEntryEnabled(boolean rootEntryEnabled)
    {
        this.rootEntryEnabled = rootEntryEnabled;

        return this;
    }

    public FileBrowserDialog setOverwriteCheck(OverwriteCheck customOverwriteCheckCallback)
    {
        // Throws outside save mode.
        if (mode != MODE_SAVE) {
            throw new RuntimeException("ERROR: the customOverwriteCheckCallback is only allowed for mode save");
        }
        this.overwriteCheck = customOverwriteCheckCallback;
        return this;
    }

    public FileBrowserDialog setOverwriteMsgGen(OverwriteMessageGen customOverwriteMsgGenCallback)
    {
        if (mode != MODE_SAVE) {
            throw new RuntimeException("ERROR: the customOverwriteMsgGenCallback is only allowed for mode save");
        }
        this.overwriteMsgGen = customOverwriteMsgGenCallback;
        return this;
    }

    /**
     * A message given here skips composition in show3(), so extraInfo is not appended.
     */
    public FileBrowserDialog setMessage(String message)
    {
        this.message = message;

        return this;
    }

    public FileBrowserDialog setFileNameInfo(String fileNameInfo)
    {
        // Throws outside save mode.
        if (mode != MODE_SAVE) {
            throw new RuntimeException("ERROR: the fileNameInfo is only allowed for mode save");
        }
        this.fileNameInfo = fileNameInfo;

        return this;
    }

    /**
     * Same as configure() with no hidden content and no preselected file.
     */
    public FileBrowserDialog setMode(int folderType)
    {
        return setModeWithHidden(folderType, false);
    }

    /**
     * Same as configure() with a file to preselect and no hidden content.
     */
    public FileBrowserDialog setModeWithPath(int folderType, String presetFilePath)
    {
        return configure(folderType, false, presetFilePath);
    }

    public FileBrowserDialog setModeWithHidden(int folderType, boolean hiddenContent)
    {
        return configure(folderType, hiddenContent, null);
    }

    public FileBrowserDialog configure(int folderType, boolean hiddenContent, String activePresetPath)
    {
        // The folder type decides the history, suffix, title and start folder; call this before
        // show3().
        this.folderType = folderType;

        // Type 22 lists the samples in use and keeps no folder history.
        historyEnabled = folderType != 22;

        // The sample-like types keep whatever suffix was set before, which is null when none was.
        if ((folderType != 4) && (folderType != 5) &&
                (folderType != 15) && (folderType != 17) &&
                (folderType != 22)) {

            fileSuffix = SampleFileHelper.getFolderExtension(folderType, hiddenContent);
        }

        dialogTitle = SampleFileHelper.getFolderDisplayName(folderType, hiddenContent);

        // Types 4, 22, 11, 12 and 13 start at their special label and are not in path mode; the
        // rest start at their real folder and are in path mode when it is a file-system path.
        switch (folderType) {
        case 4:
        case 22:
            isPathMode = false;
            currentPath = rootName = getSpecialFolderName(folderType);
            break;

        case 11:
        case 12:
        case 13:
            rootName = getSpecialFolderName(folderType);
            currentPath = rootName;
            isPathMode = false;
            break;

        default:
            try {
                String defaultPath = SampleFileHelper.getFolderPath(folderType);
                rootName = defaultPath;
                currentPath = defaultPath;

                isPathMode = SampleFileHelper.isFileSystemPath(defaultPath);
            }
            catch (StorageException exception) {
                // show3() checks this flag and reports the storage error instead of opening.
                loadFailed = true;
            }
        }

        // preselect the given file

        if (activePresetPath != null) {
            // "/u/Sub/Song" plus an extension gives "Song" as selectedName; the folder below then
            // becomes "/u/Sub" if the path passes every check.
            selectedName = SampleFileHelper.getNameWithoutExtension(activePresetPath);

            // open the file's folder unless it lies within one of the factory folders

            if (isPathMode && SampleFileHelper.isFileSystemPath(activePresetPath) && !activePresetPath.startsWith(AppDirs.getSpSynthPresetsDir().getAbsolutePath()) &&
                    !activePresetPath.startsWith(AppDirs.getSpSoundSetsDir().getAbsolutePath()) && !activePresetPath.startsWith(AppDirs.getSamplePacksDir().getAbsolutePath())) {

                // Opens the file's own folder only in path mode, for a file-system path outside
                // the preset, sound set and sample pack folders.
                currentPath = SampleFileHelper.getParentPath(activePresetPath);
            }
        }

        return this;
    }
}
