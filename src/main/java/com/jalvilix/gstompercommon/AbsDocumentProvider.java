/*
 * Exposes the app's storage folders as a single Storage Access Framework root, mapping document
 * ids to files under the session's output folder or to "assets:" paths served through
 * AppSettings.userProfile. A document id is a path relative to the output folder with each "/"
 * replaced by the marker "%XX%". resolvePath and encodeDocId convert between ids and paths, and
 * both wait until PlaybackSession and AppSettings.userProfile are set. onCreate fills the root id,
 * authority, titles and mime list from the subclass's getConfig. Queries build rows through
 * addRow, which labels each path by the configured folder that findRootIndex finds for it; write
 * operations change files through FileUtils and then notify the affected parent document URI.
 */
package com.jalvilix.gstompercommon;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import app.core.PlaybackSession;
import app.display.AppSettings;
import app.fileio.AppDirs;
import app.fileio.SampleFileHelper;
import app.tasks.BackgroundTasks;
import app.util.FileUtils;
import app.util.Locales;
import app.util.DialogController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses supply only getConfig; everything else, from id encoding to listing, searching and
 * file operations, is shared here.
 */
abstract public class AbsDocumentProvider extends DocumentsProvider {

    /**
     * Pairs a collected file with the root index it was found under, so the recents query can sort
     * and label rows without calling findRootIndex again for each file.
     */
    static class IndexedFile extends File {
        int rootIndex;

        public IndexedFile(String name, int rootIndex) {
            super(name);
            this.rootIndex = rootIndex;
        }
    }
    /**
     * rootPrefix is used twice in onCreate: as the root id ("prefix_" + rootDocId) and as the
     * authority ("prefix.docs"). rootIds holds the folder indexes passed to SampleFileHelper, and
     * its order settles ties in findRootIndex and in recents sorting.
     */
    public static class ProviderConfig {
        public String rootPrefix;
        public int icon;
        public int[] rootIds;
    }

    /**
     * Built in onCreate as rootPrefix + ".docs"; every notifyChange and notification URI is built
     * against it.
     */
    private String authority;
    private String rootId;
    /**
     * Read from resources; it is the id of the top-level document, and filesystem roots are
     * matched as rootDocId + "/" + subfolder name.
     */
    private String rootDocId;
    private int icon;
    private int[] rootIds;
    private String mimeTypes;
    private String rootTitle;
    /**
     * The app title with a trailing " DEMO" removed; shortTitle is its first word and is used for
     * a few root indexes in addRow.
     */
    private String baseTitle;
    private String shortTitle;

    /**
     * Filled once by queryChildDocuments on its first top-level listing. rootIds is only assigned
     * in onCreate, so the cached answer of whether file and asset roots exist stays valid
     * afterwards.
     */
    private boolean rootsScanned = false;
    private boolean hasFileRoots = false;
    private boolean hasAssetRoots = false;

    /**
     * Used by queryRoots when the caller passes a null projection.
     */
    static private final String[] rootProjection = new String[] {
        Root.COLUMN_ROOT_ID,
        Root.COLUMN_ICON,
        Root.COLUMN_TITLE,
        Root.COLUMN_SUMMARY,
        Root.COLUMN_MIME_TYPES,
        Root.COLUMN_FLAGS,
        Root.COLUMN_DOCUMENT_ID
    };

    /**
     * Used by every document query when the caller passes a null projection.
     */
    static private final String[] defaultProjection = new String[] {
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_ICON,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_SUMMARY,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_FLAGS,
        Document.COLUMN_SIZE,
        Document.COLUMN_LAST_MODIFIED
    };

    // A root index of -999 means the path lies outside every configured root folder.
    private void addRow(MatrixCursor result, String path, String displayName, int rootIndex) throws FileNotFoundException {

        boolean exists = false;
        boolean isDir = false;
        boolean canCreate = false;
        String summary = null;
        String baseLabel = null;
        long length = 0;
        long lastModified = 0;

        boolean isRoot = false;
        // Only filesystem paths read size and dates from disk. Asset paths are taken to exist, and
        // their size comes from AppSettings.userProfile, so their last-modified stays 0.
        boolean isFs = SampleFileHelper.isFileSystemPath(path);
        if (isFs) {
            File file = new File(path);
            isDir = file.isDirectory();
            exists = file.exists();
            length = file.length();
            lastModified = file.lastModified();

            // isRoot is true for any path inside a configured folder, not only for the folder
            // itself, so every entry under a root gets the rename and delete flags. canCreate is
            // also true when the caller names the entry: listing and search pass names, while
            // queryDocument passes null.
            isRoot = (rootIndex != -999);
            canCreate = isRoot || (displayName != null);
        } else {
            // Asset entries keep isRoot false and flags 0, so they offer no rename, delete, move
            // or copy. Their existence is assumed rather than checked.
            isDir = AppSettings.userProfile.isUnreadable(path);
            length = AppSettings.userProfile.sizeOf(path);
            exists = true;
        }

        // The framework reports this exception to the client as a missing document.
        if (!exists) {
            throw new FileNotFoundException("ERROR: File or Directory not found");
        }

        // Folder indexes 2, 3, 11, 12 and 13 use the first word of the title, the rest use the
        // whole title. With title "Foo Bar" and folder display name "Kit", index 2 gives baseLabel
        // "Foo Kit" and summary "Foo Kits".
        if (rootIndex != -999) {
            switch (rootIndex) {
                case 2 : case 3 : case 11 : case 12 : case 13 :
                    baseLabel = shortTitle + " " + SampleFileHelper.getFolderDisplayName(rootIndex, false);
                    break;
                default :
                    baseLabel = baseTitle + " " + SampleFileHelper.getFolderDisplayName(rootIndex, false);
                    break;
            }
            summary = baseLabel + "s";
        }

        int flags = 0;
        String mimeType;
        // Directories keep the plural summary computed above. Files get the singular baseLabel
        // instead, or no summary for unknown types and the MIDI, WAV, AIFF and SFZ types listed
        // below.
        if (isDir) {
            if (displayName == null) {
                displayName = SampleFileHelper.getBaseName(path);
            }
            if (isRoot) {
                // Only Android N and later get move and copy. Before N an entry inside a root
                // offers only rename and delete.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    flags = Document.FLAG_SUPPORTS_MOVE | Document.FLAG_SUPPORTS_COPY
                            | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                } else {
                    flags = Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                }
            }
            if (canCreate && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            mimeType = Document.MIME_TYPE_DIR;
        } else {
            if (displayName == null) {
                displayName = SampleFileHelper.getNameWithoutExtension(path) +
                        SampleFileHelper.getExtension(path);
            }
            mimeType = SampleFileHelper.getMimeType(path);
            if ((mimeType == null) || mimeType.equals("audio/midi") || mimeType.equals("audio/x-wav")
                    || mimeType.equals("audio/x-aiff") || mimeType.equals("application/sfz")) {
                summary = null;
            } else {
                summary = baseLabel;
            }
            if (isRoot) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    flags = Document.FLAG_SUPPORTS_MOVE | Document.FLAG_SUPPORTS_COPY
                            | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                } else {
                    flags = Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE;
                }
            }
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        final String docId = encodeDocId(path);
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_ICON, null);
        row.add(Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(Document.COLUMN_SUMMARY, summary);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_FLAGS, flags);
        // A size or date of 0 is written as null, so the picker shows it as unknown rather than as
        // 0 bytes or the epoch. This covers assets, which never have a date.
        row.add(Document.COLUMN_SIZE, (length == 0) ? null : length);
        row.add(Document.COLUMN_LAST_MODIFIED, (lastModified == 0) ? null : lastModified);
    }

    /**
     * Decodes the id, rejects any ".." segment, and joins the result with the output folder unless
     * it is an asset path. For example, "R%XX%Songs%XX%a.mid" becomes "R/Songs/a.mid" and then
     * "<output>/R/Songs/a.mid"; "assets:Kits" is returned unchanged.
     */
    private static String resolvePath(String docId) {
        String rootDir = getRootPath();
        String resPath = checkRelativePath(decodeDocId(docId));
        if (!resPath.startsWith("assets:")) {
            resPath = SampleFileHelper.joinPath(rootDir, resPath);
        }
        return resPath;
    }

    /**
     * Splits on both "/" and "\" and rejects only a segment that is exactly "..", so ids and
     * display names cannot step above the output folder. Names like "a..b" or "..." pass, and so
     * does an empty string. The path is returned unchanged when accepted.
     */
    private static String checkRelativePath(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new IllegalArgumentException("Invalid document path: " + path);
            }
        }
        return path;
    }

    /**
     * Returns the configured folder whose id-form path is the longest prefix of the decoded id, or
     * -999 if none matches. With roots "R/Songs" and "R/Songs/Drums", the id for "R/Songs/Drums/x"
     * picks the second. Because the length test comes first, a root of equal length later in
     * rootIds never replaces an earlier match.
     */
    private int findRootIndex(String docId) {
        // waits until the storage folders are available
        getRootPath();
        // The id is only decoded, not joined to the output folder, so it is compared in the same
        // relative form that the filesystem roots are built in.
        String resPath = decodeDocId(docId);
        String docRootDir = rootDocId + "/";
        int newRootIndex = -999;
        int maxLen = 0;

        for (int rootIndex : rootIds) {
            String path = SampleFileHelper.getFolderPath(rootIndex);

            boolean isFs = SampleFileHelper.isFileSystemPath(path);
            // Filesystem roots are matched in document-id form, rootDocId plus "/" plus the
            // subfolder name, because encoded ids are relative to the output root. Asset roots are
            // matched against the path AppSettings.userProfile resolves.
            String rootPath = isFs
                    ? (docRootDir + SampleFileHelper.getFolderSubdirName(rootIndex))
                    : AppSettings.userProfile.resolvePath(path);
            int len = rootPath.length();
            if (len > maxLen) {
                if (resPath.startsWith(rootPath)) {
                    newRootIndex = rootIndex;
                    maxLen = len;
                }
            }
        }
        return newRootIndex;
    }

    /**
     * replaceAll takes a regex, but "%XX%" has no metacharacters, so every literal occurrence
     * becomes "/".
     */
    public static String decodeDocId(String docId) {
        return docId.replaceAll("%XX%", "/");
    }

    /**
     * Backslashes are turned into "/" in both the root and the path, and the prefix is cut only
     * when the path starts with the root plus "/". With root "/data/out", "/data/out/R/a.mid"
     * becomes "R%XX%a.mid". A path outside the root keeps its absolute form, and "assets:Kits/x"
     * becomes "assets:Kits%XX%x".
     */
    public static String encodeDocId(String path) {
        if (!path.startsWith("assets:")) {
            String rootStr = getRootPath() + "/";
            rootStr = rootStr.replaceAll("\\\\", "/");
            path = path.replaceAll("\\\\", "/");

            int pos = path.indexOf(rootStr);
            if (pos == 0) {
                path = path.substring(rootStr.length());
            }
        }
        return escapeSlashes(path);
    }

    public static String escapeSlashes(String docId) {
        return docId.replaceAll("/", "%XX%");
    }

    /**
     * Polls every 200 ms until PlaybackSession.inputFile and AppSettings.userProfile are both set,
     * with no time limit, and then returns the app data folder. openDocument uses it as the base
     * for the copied-assets cache.
     */
    private static String getAssetCacheDir() {
        File inputFile = PlaybackSession.inputFile;
        DialogController tertiaryEngine = AppSettings.userProfile;
        while ((inputFile == null) || (tertiaryEngine == null)) {
            BackgroundTasks.sleep(200L);
            inputFile = PlaybackSession.inputFile;
            tertiaryEngine = AppSettings.userProfile;
        }
        return AppDirs.getDataDir().getAbsolutePath();
    }

    /**
     * Polls every 200 ms, without a time limit, until PlaybackSession.outputFile and
     * AppSettings.userProfile are set. Every id conversion depends on the returned output folder.
     */
    private static String getRootPath() {
        File outputFile = PlaybackSession.outputFile;
        DialogController tertiaryEngine = AppSettings.userProfile;
        while ((outputFile == null) || (tertiaryEngine == null)) {
            BackgroundTasks.sleep(200L);
            outputFile = PlaybackSession.outputFile;
            tertiaryEngine = AppSettings.userProfile;
        }
        AppDirs.getDataDir().getAbsolutePath();
        return outputFile.getAbsolutePath();
    }

    /**
     * Called once from onCreate. The result and its rootIds are dereferenced there directly, so it
     * must not return null.
     */
    protected abstract ProviderConfig getConfig();

    /**
     * The target id names the destination folder: the copy keeps the source's file name inside it.
     * For example, source "R%XX%a.mid" and target "R%XX%B" produce "<output>/R/B/a.mid" and return
     * "R%XX%B%XX%a.mid". Only the target folder is notified.
     */
    @Override
    public String copyDocument(String sourceDocumentId, String targetDocId) {

        System.out.println("+++++ " + getClass().getSimpleName() + " : copyDocument >> " + sourceDocumentId + " >>" + targetDocId
                + " | " + System.nanoTime());

        final String sourcePath = resolvePath(sourceDocumentId);

        final String name = SampleFileHelper.getFileNameOnly(sourcePath);
        final String targetPath = SampleFileHelper.joinPath(resolvePath(targetDocId), name);

        FileUtils.copyFile(sourcePath, targetPath);

        final String docUri = encodeDocId(targetPath);
        final Uri notifyUri = DocumentsContract.buildDocumentUri(
                authority, targetDocId);
        getContext().getContentResolver().notifyChange(notifyUri, null);

        return docUri;
    }

    /**
     * displayName is checked for ".." before being joined to the parent path. For a directory,
     * mkdirs returning false (which includes when the folder already exists) raises
     * FileNotFoundException. For a file, createNewFile returning false is ignored, so an existing
     * file's id is returned as if it had been created.
     */
    @Override
    public String createDocument(String docId, String mimeType, String displayName) throws FileNotFoundException {

        System.out.println("+++++ " + getClass().getSimpleName() + " : createDocument >> " + docId + ", mimeType: " + mimeType + ", displayName: " + displayName
            + " | " + System.nanoTime());

        final String path = SampleFileHelper.joinPath(resolvePath(docId), checkRelativePath(displayName));

        File newFile = new File(path);
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            final boolean result = newFile.mkdirs();
            if (!result) {
                throw new FileNotFoundException("ERROR: Unable to create directory!");
            }
        } else {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException("ERROR: Unable to create new file!");
            }
        }

        final String docUri = encodeDocId(path);
        final Uri notifyUri = DocumentsContract.buildDocumentUri(
                authority, docId);
        getContext().getContentResolver().notifyChange(notifyUri, null);

        return docUri;
    }

    /**
     * Deletion is recursive (true flag). The parent id to notify is derived from the resolved
     * path, not taken from the caller.
     */
    @Override
    public void deleteDocument(String docId) {

        System.out.println("+++++ " + getClass().getSimpleName() + " : deleteDocument >> " + docId + " | " + System.nanoTime());

        final String resPath = resolvePath(docId);
        FileUtils.deleteResource(resPath, true);

        final String parentDocUri = encodeDocId(SampleFileHelper.getParentPath(resPath));
        final Uri notifyUri = DocumentsContract.buildDocumentUri(
                authority, parentDocUri);
        getContext().getContentResolver().notifyChange(notifyUri, null);
    }

    @Override
    public DocumentsContract.Path findDocumentPath(String parentDocId, String childDocId) {
        // The child id already holds the full path, so it is returned as a single-element path
        // under rootId.

        NoOpHelper.doNothing();

        // The path holds just the child id, so the picker shows the root and this one document
        // with no folders between them.
        final List<String> path = Arrays.asList(childDocId);
        return DocumentPaths.createPath(rootId, path);
    }


    // listEntries mode 21 lists sub-directories, mode 23 lists files
    void searchDir(String dir, String lcQuery, int rootIndex, MatrixCursor result) throws FileNotFoundException {
        String[] dirList = SampleFileHelper.listEntries(dir, 21);
        String[] fileList = SampleFileHelper.listEntries(dir, 23);

        for (String subDirName : dirList) {
            searchDir(SampleFileHelper.joinPath(dir, subDirName), lcQuery, rootIndex, result);
        }

        for (String fileName : fileList) {
            String fileNameLc = fileName.toLowerCase(Locales.ENGLISH);
            int pos = fileNameLc.indexOf(lcQuery);
            if (pos >= 0) {
                String filePath = SampleFileHelper.joinPath(dir, fileName);
                addRow(result, filePath, fileName, rootIndex);
            }
        }
    }

    /**
     * Uses the same traversal as searchDir but keeps every file, and each file is tagged with the
     * root index of the top folder it was collected under.
     */
    void collectFiles(String dir, int rootIndex, ArrayList<IndexedFile> fileList) {
        String[] dirList = SampleFileHelper.listEntries(dir, 21);
        String[] fileListLocal = SampleFileHelper.listEntries(dir, 23);

        for (String subDirName : dirList) {
            collectFiles(SampleFileHelper.joinPath(dir, subDirName), rootIndex, fileList);
        }

        for (String fileName : fileListLocal) {
            IndexedFile indexedFile = new IndexedFile(SampleFileHelper.joinPath(dir, fileName), rootIndex);
            fileList.add(indexedFile);
        }
    }

    /**
     * An id equal to the parent id, or starting with the parent id followed by the encoded
     * separator, counts as a child. The N-and-later roots
     * advertise FLAG_SUPPORTS_IS_CHILD, which makes the framework call this method.
     */
    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {

        System.out.println("+++++ " + getClass().getSimpleName() + " : isChildDocument >> " + parentDocumentId + " >>" + documentId + " | "
                + System.nanoTime());

        // Requiring the marker after the parent id stops sibling names that share a prefix from
        // matching. For example, parent "R%XX%Songs" does not match "R%XX%SongsOld%XX%a". An empty
        // or null child is never a child, while a child equal to the parent is.
        if ((documentId != null) && (documentId.length() > 0)
                && (documentId.equals(parentDocumentId) || documentId.startsWith(parentDocumentId + "%XX%"))) {
            System.out.println("++++ IS CHILD");
            return true;
        }
        System.out.println("++++ NOT a child");
        return false;
    }

    /**
     * Works like copyDocument: the item keeps its file name inside the target folder. Both the
     * source and the target parent folders are notified, so both listings refresh.
     */
    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId) {

        System.out.println("+++++ " + getClass().getSimpleName() + " : moveDocument >> " + sourceDocumentId + " >>" + targetParentDocumentId + " | "
                + System.nanoTime());

        final String sourcePath = resolvePath(sourceDocumentId);

        final String name = SampleFileHelper.getFileNameOnly(sourcePath);
        final String targetPath = SampleFileHelper.joinPath(resolvePath(targetParentDocumentId), name);

        FileUtils.moveResource(sourcePath, targetPath);

        final String docUri = encodeDocId(targetPath);

        final Uri sourceNotifyUri = DocumentsContract.buildDocumentUri(
                authority, sourceParentDocumentId);
        System.out.println(sourceNotifyUri);
        final Uri targetNotifyUri = DocumentsContract.buildDocumentUri(
                authority, targetParentDocumentId);
        getContext().getContentResolver().notifyChange(sourceNotifyUri, null);
        getContext().getContentResolver().notifyChange(targetNotifyUri, null);

        return docUri;
    }

    /**
     * Runs before any other provider call, and every field read later is set here.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        Resources res = context.getResources();
        final ProviderConfig config = getConfig();

        rootIds = config.rootIds;
        String[] mimeTypesList = SampleFileHelper.getMimeTypesForFolders(rootIds, true);
        // Root.COLUMN_MIME_TYPES expects newline-separated types, so the list is joined with '\n'
        // and no trailing separator.
        StringBuffer mimeTypesBuffer = new StringBuffer();
        for (String mimeType : mimeTypesList) {
            if (mimeTypesBuffer.length() > 0) {
                mimeTypesBuffer.append('\n');
            }
            mimeTypesBuffer.append(mimeType);
        }
        mimeTypes = mimeTypesBuffer.toString();

        rootDocId = res.getString(StringIds.rootDocIdRes);
        rootId = config.rootPrefix + "_" + rootDocId;
        icon = config.icon;
        authority = config.rootPrefix + ".docs";

        String title = res.getString(StringIds.appNameRes);
        rootTitle = title;

        // The check is case-insensitive because it compares the upper-cased title, and it removes
        // the last five characters. For example, "Foo Bar Demo" gives baseTitle "Foo Bar" and
        // shortTitle "Foo", while rootTitle keeps "Foo Bar Demo".
        String lcTitle = title.toUpperCase(Locales.ENGLISH);
        if (lcTitle.endsWith(" DEMO")) {
            title = title.substring(0, title.length() - 5);
        }

        baseTitle = title;
        int spacePos = title.indexOf(' ');
        shortTitle = spacePos > 0 ? title.substring(0, spacePos) : title;

        return true;
    }

    /**
     * Filesystem documents are opened directly in the requested mode. An asset is copied once to
     * "<data dir>/fsassets/<asset path>" and that copy is opened, so writes change only the copy.
     * An existing copy is reused without comparing it to the asset. Any failure in the asset
     * branch becomes FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {

        final String path = resolvePath(documentId);

        boolean isFs = SampleFileHelper.isFileSystemPath(path);
        if (isFs) {
            File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException("ERROR: File not found");
            }
            final int accessMode = ParcelFileDescriptor.parseMode(mode);
            return ParcelFileDescriptor.open(file, accessMode);
        } else {
            try {
                String assetPath = AppSettings.userProfile.stripAssetsPrefix(path);
                String cacheDir = "fsassets";
                String targetPath = SampleFileHelper.joinPath(SampleFileHelper.joinPath(getAssetCacheDir(), cacheDir), assetPath);
                String targetDirPath = SampleFileHelper.getParentPath(targetPath);
                File targetDir = new File(targetDirPath);
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                File targetFile = new File(targetPath);
                if (!targetFile.exists()) {
                    AppSettings.userProfile.copyAsset(path, targetPath);
                }
                final int accessMode = ParcelFileDescriptor.parseMode(mode);
                return ParcelFileDescriptor.open(targetFile, accessMode);
            } catch (Exception e) {
                throw new FileNotFoundException("ERROR: Asset not found");
            }
        }
    }

    /**
     * Delegates unchanged to the framework's query dispatch.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    /**
     * Lists one folder's entries. Paths inside a configured root get a notification URI, so later
     * notifyChange calls refresh the listing. A path outside every root, such as the top-level
     * document, lists only the subfolders that are themselves configured roots, and never lists
     * files.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocId, String[] projection, String sortOrder) throws FileNotFoundException {

        final MatrixCursor result = new MatrixCursor(projection == null ? defaultProjection : projection);
        String resPath = resolvePath(parentDocId);

        int rootIndex = findRootIndex(parentDocId);

        boolean isDir = false;
        boolean exists = true;
        boolean isRoot = false;
        boolean isFs = SampleFileHelper.isFileSystemPath(resPath);
        if (isFs) {
            File file = new File(resPath);
            isDir = file.isDirectory();
            exists = file.exists();
            isRoot = (rootIndex != -999);
        } else {
            // For assets, existence is assumed (exists stays true), and only the directory test
            // can reject the path.
            isDir = AppSettings.userProfile.isUnreadable(resPath);
        }

        if (!exists) {
            throw new FileNotFoundException("ERROR: Directory not found");
        }

        if (!isDir) {
            throw new FileNotFoundException("ERROR: Directory not found : File with the same name found instead");
        }

        if (isRoot) {
            final Uri notifyUri = DocumentsContract.buildDocumentUri(
                    authority, parentDocId);
            result.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }

        String[] dirList = null;
        String[] fileList = null;

        // Top-level listing: a filesystem subfolder "Songs" is kept only if "rootDocId/Songs"
        // matches a configured root. Asset folders are kept with their full "assets:" path so they
        // can be told apart from filesystem names below.
        if (rootIndex == -999) {
            if (!rootsScanned) {
                boolean fsRootsFound = false;
                boolean assetRootsFound = false;
                for (int rootIdx : rootIds) {
                    String path = SampleFileHelper.getFolderPath(rootIdx);
                    if (SampleFileHelper.isFileSystemPath(path)) {
                        fsRootsFound = true;
                    } else {
                        assetRootsFound = true;
                    }
                }
                rootsScanned = true;
                hasFileRoots = fsRootsFound;
                hasAssetRoots = assetRootsFound;
            }

            ArrayList<String> dirs = new ArrayList<>();

            if (hasFileRoots) {
                String[] absDirList = SampleFileHelper.listEntries(resPath, 21);

                String docRootDir = rootDocId + "/";
                for (String dirName : absDirList) {
                    String docId = escapeSlashes(docRootDir + dirName);
                    // The candidate is built in id form because findRootIndex compares against
                    // decoded ids, not against absolute paths.
                    int idx = findRootIndex(docId);
                    if (idx != -999) {
                        dirs.add(dirName);
                    }
                }
            }

            if (hasAssetRoots) {
                String resAssetPath = "assets:";
                String[] absDirList = SampleFileHelper.listEntries(resAssetPath, 21);

                for (String dirName : absDirList) {
                    String path = SampleFileHelper.joinPath(resAssetPath, dirName);
                    String docId = escapeSlashes(path);
                    int idx = findRootIndex(docId);
                    if (idx != -999) {
                        dirs.add(path);
                    }
                }
            }

            dirList = new String[dirs.size()];
            dirs.toArray(dirList);

            fileList = new String[0];
        } else {
            dirList = SampleFileHelper.listEntries(resPath, 21);
            fileList = SampleFileHelper.listEntries(resPath, 23);
        }

        for (String dirName : dirList) {
            // Asset entries are already full paths, so they are passed as they are and shown
            // without the "assets:" prefix. Every other name is joined to the listed folder.
            if ((rootIndex == -999) && dirName.startsWith("assets:")) {
                addRow(result, dirName, dirName.substring("assets:".length()), rootIndex);
            } else {
                addRow(result, SampleFileHelper.joinPath(resPath, dirName), dirName, rootIndex);
            }
        }

        for (String fileName : fileList) {
            addRow(result, SampleFileHelper.joinPath(resPath, fileName), fileName, rootIndex);
        }
        return result;
    }

    /**
     * A null display name makes addRow derive the name from the path, and creating entries is
     * allowed only inside a root.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection == null ? defaultProjection : projection);
        addRow(result, resolvePath(documentId), null, findRootIndex(documentId));
        return result;
    }

    /**
     * recentCache holds at most 64 files and is reused for 10 seconds after lastRecentTime.
     */
    IndexedFile[] recentCache = null;
    long lastRecentTime = 0;

    @Override
    public Cursor queryRecentDocuments(String rootDocId, String[] projection) throws FileNotFoundException
    {
        System.out.println("+++++ " + getClass().getSimpleName() + " : queryRecentDocuments >> " + rootDocId + " | "
                + System.nanoTime());

        // Cached entries are rechecked for existence and their rows rebuilt, so sizes and dates
        // stay current. The order is not sorted again, so a file changed within the window keeps
        // its old place.
        if ((recentCache != null) && (System.currentTimeMillis() - lastRecentTime < 10000L)) {
            System.out.println("++++ USING cached recent files");

            final MatrixCursor result = new MatrixCursor(projection == null ? defaultProjection : projection);
            for (IndexedFile file : recentCache) {
                if (!file.exists()) {
                    continue;
                }
                String path = file.getAbsolutePath();
                String name = SampleFileHelper.getFileNameOnly(path);
                addRow(result, path, name, file.rootIndex);
            }
            return result;
        }

        ArrayList<IndexedFile> fileList = new ArrayList<>();

        // Only filesystem roots are collected, so assets never appear in recents.
        for (int rootIndex : rootIds) {
            String path = SampleFileHelper.getFolderPath(rootIndex);
            if (SampleFileHelper.isFileSystemPath(path)) {
                collectFiles(path, rootIndex, fileList);
            }
        }

        IndexedFile[] files = new IndexedFile[fileList.size()];
        fileList.toArray(files);
        // newest first, then by root index
        Arrays.sort(files, new Comparator<IndexedFile>()
        {
            @Override
            public int compare(IndexedFile f1, IndexedFile f2)
            {
                long t1 = f1.lastModified();
                long t2 = f2.lastModified();
                if (t1 > t2) return -1;
                if (t1 < t2) return 1;
                int r1 = f1.rootIndex;
                int r2 = f2.rootIndex;
                return (r1 < r2) ? -1 : (r1 > r2) ? 1 : 0;
            }
        });

        final MatrixCursor result = new MatrixCursor(projection == null ? defaultProjection : projection);

        // Only the first 64 sorted files become rows and go into the cache. For example, 100
        // collected files give the 64 most recently modified.
        int len = fileList.size();
        if (len > 64) {
            len = 64;
        }
        IndexedFile[] recentList = new IndexedFile[len];
        for (int i = 0; i < len; ++i) {
            IndexedFile file =  files[i];
            recentList[i] = file;
            String path = file.getAbsolutePath();
            String name = SampleFileHelper.getFileNameOnly(path);
            addRow(result, path, name, file.rootIndex);
        }
        System.out.println("+++++ NEW NUM RECENTS = " + len);
        recentCache = recentList;
        lastRecentTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Publishes one root whose document is rootDocId. On versions before N, the child check and
     * document creation flags are left out.
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        final MatrixCursor result = new MatrixCursor(projection == null ? rootProjection : projection);
        final MatrixCursor.RowBuilder row = result.newRow();

        row.add(Root.COLUMN_ROOT_ID, rootId);
        row.add(Root.COLUMN_ICON, icon);
        row.add(Root.COLUMN_TITLE, rootTitle);
        row.add(Root.COLUMN_SUMMARY, null);
        row.add(Root.COLUMN_MIME_TYPES, mimeTypes);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            flags = Root.FLAG_LOCAL_ONLY
                    | Root.FLAG_SUPPORTS_IS_CHILD
                    | Root.FLAG_SUPPORTS_CREATE
                    | Root.FLAG_SUPPORTS_SEARCH
                    | Root.FLAG_SUPPORTS_RECENTS;
        } else {
            flags = Root.FLAG_LOCAL_ONLY
                    | Root.FLAG_SUPPORTS_SEARCH
                    | Root.FLAG_SUPPORTS_RECENTS;
        }
        row.add(Root.COLUMN_FLAGS, flags);
        row.add(Root.COLUMN_DOCUMENT_ID, rootDocId);

        return result;
    }

    @Override
    public Cursor querySearchDocuments(String rootDocId, String inputQuery, String[] projection) throws FileNotFoundException {

        System.out.println("+++++ " + getClass().getSimpleName() + " : querySearchDocuments >> " + rootDocId + " >>" + inputQuery + " | "
                + System.nanoTime());

        final MatrixCursor result = new MatrixCursor(projection == null ? defaultProjection : projection);

        // Each configured folder is searched, with asset folders resolved through
        // AppSettings.userProfile first. The rootDocId parameter only appears in the log line.
        String lcQuery = inputQuery.toLowerCase(Locales.ENGLISH);

        for (int rootIndex : rootIds) {
            String path = SampleFileHelper.getFolderPath(rootIndex);

            boolean isFs = SampleFileHelper.isFileSystemPath(path);
            if (!isFs) {
                path = AppSettings.userProfile.resolvePath(path);
            }
            searchDir(path, lcQuery, rootIndex, result);
        }
        return result;
    }

    /**
     * Logs the call and then delegates to the framework's default behaviour.
     */
    @Override
    public void removeDocument(String documentId, String parentDocumentId) throws FileNotFoundException {

        System.out.println("+++++ " + getClass().getSimpleName() + " : removeDocument >> " + documentId + " >>" + parentDocumentId + " | "
                + System.nanoTime());

        super.removeDocument(documentId, parentDocumentId);
    }

    /**
     * The new name stays in the same parent folder and is checked for "..". The method returns the
     * new id, which changes because ids encode the path, and notifies the parent folder.
     */
    @Override
    public String renameDocument(String documentId, String displayName) {
        System.out.println("+++++ " + getClass().getSimpleName() + " : renameDocument >> " + documentId + ", displayName: " + displayName + " | "
                + System.nanoTime());

        final String resPath = resolvePath(documentId);
        final String parentPath = SampleFileHelper.getParentPath(resPath);

        String newResPath = SampleFileHelper.joinPath(parentPath, checkRelativePath(displayName));

        FileUtils.renameResource(resPath, newResPath);
        final String newDocId = encodeDocId(newResPath);

        final String parentDocUri = encodeDocId(parentPath);
        final Uri notifyUri = DocumentsContract.buildDocumentUri(
                authority, parentDocUri);
        getContext().getContentResolver().notifyChange(notifyUri, null);

        return newDocId;
    }
}
