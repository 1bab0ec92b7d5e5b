/*
 * Finds and creates the app's folders under a root directory taken from PlaybackSession.inputFile,
 * including per-project temp folders and the numbered entries inside a project's audioeditor
 * folder. Each getter goes through getDataDir and then resolveDir or resolveSubDir, which create a
 * missing folder and replace a plain file that sits at the folder's path. The numbered helpers
 * treat the audioeditor folder as a chain of entries 0, 1, 2 and so on, each named by its index
 * plus the extension from SampleFileHelper.getFolderExtension(16), with optional index.mrk markers
 * beside them and an orig.mrk. Every scan stops at the first missing index, so a gap ends the
 * chain.
 */
package app.fileio;

import app.core.PlaybackSession;
import app.util.FileUtils;
import app.tasks.BackgroundTasks;
import java.io.File;

public final class AppDirs {
    /**
     * Resolves relativePath against the data dir, which is created first if needed, and returns
     * the folder. If the folder is missing it is created with its parents. If a plain file holds
     * that name, the file is deleted and the method calls itself again, so the second pass takes
     * the create branch. A file that cannot be deleted raises RuntimeException, and a folder that
     * still cannot be created raises StorageException.
     */
    private static File resolveDir(String relativePath) {
        File dir = new File(getDataDir().getAbsolutePath() + "/" + relativePath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // mkdirs also returns false when another caller created the folder in the
                // meantime, so the code pauses and checks existence again before it treats the
                // failure as real.
                BackgroundTasks.sleep(200L);
                if (!dir.exists()) {
                    throw new StorageException("ERROR: could not create " + relativePath);
                }
            }
        } else if (!dir.isDirectory()) {
            if (!dir.delete()) {
                throw new RuntimeException("Error: There is a file named '" + relativePath + "' which cannot be deleted!");
            }
            return resolveDir(relativePath);
        }

        return dir;
    }

    /**
     * Same create-or-replace logic as resolveDir, but the base is getTempDir(tempFolder). The
     * result is data/temp/<tempFolder>/<subDirName>, and the project temp folder is created along
     * the way.
     */
    private static File resolveSubDir(String tempFolder, String subDirName) {
        File base = getTempDir(tempFolder);
        File dir = new File(base.getAbsolutePath() + "/" + subDirName);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                BackgroundTasks.sleep(200L);
                if (!dir.exists()) {
                    throw new StorageException("ERROR: could not create temp: " + subDirName);
                }
            }
        } else if (!dir.isDirectory()) {
            if (!dir.delete()) {
                throw new RuntimeException("Error: There is a file named temp:'" + subDirName + "' which cannot be deleted!");
            }
            return resolveSubDir(tempFolder, subDirName);
        }

        return dir;
    }

    /**
     * Puts an empty .nomedia file into dir when none is there yet. Any failure to create it is
     * swallowed, so callers still get the folder back.
     */
    private static void createNoMediaFile(File dir) {
        File marker = new File(dir.getAbsolutePath() + "/.nomedia");
        if (!marker.exists()) {
            try {
                marker.createNewFile();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    public static File getDataDir() {
        // The root is whatever PlaybackSession.inputFile holds at call time. It must be set before
        // any getter in this class runs, or every getter throws.
        File dataDir = PlaybackSession.inputFile;
        if (dataDir == null) {
            throw new RuntimeException("Error: The dataDir is not defined!");
        } else {
            if (!dataDir.exists()) {
                if (!dataDir.mkdirs()) {
                    BackgroundTasks.sleep(200L);
                    if (!dataDir.exists()) {
                        String path = dataDir.getAbsolutePath();
                        throw new StorageException("ERROR: could not create dataDir '" + path + "'");
                    }
                }
            } else {
                if (!dataDir.isDirectory()) {
                    if (!dataDir.delete()) {
                        throw new RuntimeException("Error: There is a file with the dataDirName which cannot be deleted!");
                    } else {
                        // The plain file was deleted, so the retry sees a missing path and creates
                        // the directory.
                        return getDataDir();
                    }
                }
            }

            return dataDir;
        }
    }

    public static File getPatternSetsDir() {
        return resolveDir("patternsets");
    }

    public static File getPatternsDir() {
        return resolveDir("patterns");
    }

    public static File getSamplePacksDir() {
        File dir = resolveDir("samplepacks");
        createNoMediaFile(dir);
        return dir;
    }

    public static File getSoundSetsDir() {
        return resolveDir("soundsets");
    }

    public static File getGprdProjectsDir() {
        return resolveDir("gprdprojects");
    }

    public static File getGprdScenesDir() {
        return resolveDir("gprdscenes");
    }

    public static File getUserSamplesDir() {
        File dir = resolveDir("usersamples");
        createNoMediaFile(dir);
        return dir;
    }

    public static File getSynthPresetsDir() {
        return resolveDir("synthpresets");
    }

    public static File getTempRootDir() {
        return resolveDir("temp");
    }

    /**
     * projectName is joined into the path as is, so a name that contains '/' yields nested folders
     * under temp.
     */
    public static File getTempDir(String projectName) {
        return resolveDir("temp/" + projectName);
    }

    /**
     * Makes a new numbered subfolder of temp/<projectName> at the lowest unused integer name. With
     * folders 0 and 1 present it creates and returns .../2. The loop has no upper bound and ends
     * only when it finds a free name.
     */
    public static File createNewDir(String projectName) {
        File temp = getTempDir(projectName);

        for (int i = 0; ; i++) {
            String dirName = temp.getAbsolutePath() + "/" + i;
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdir();
                return dir;
            }
        }
    }

    public static File getAudioEditorDir(String projectName) {
        return resolveSubDir(projectName, "audioeditor");
    }

    public static File getMidiSettingsDir() {
        return resolveDir("midisettings");
    }

    public static File getSpSoundSetsDir() {
        return resolveDir("spsoundsets");
    }

    public static File getRhythmPatternsDir() {
        return resolveDir("rhythmpatterns");
    }

    public static File getSynthPatternsDir() {
        return resolveDir("synthpatterns");
    }

    public static File getSpSynthPresetsDir() {
        return resolveDir("spsynthpresets");
    }

    public static File getAutosaveDir(String projectName) {
        return resolveSubDir(projectName, "autosave");
    }

    public static File getExportDir() {
        return resolveDir("export");
    }

    public static File getMidiExportDir() {
        return resolveDir("midiexport");
    }

    /**
     * Deletes every entry of temp/<projectName> except the autosave folder. That folder is
     * resolved first, so it exists and its absolute path can be compared against each listed
     * entry.
     */
    public static void clearTempExcept(String projectName) {
        File temp = getTempDir(projectName);
        File autosaveDir = getAutosaveDir(projectName);
        String autosavePath = autosaveDir.getAbsolutePath();
        File[] files = temp.listFiles();

        for (int i = 0; i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            if (!path.equals(autosavePath)) {
                FileUtils.deleteResource(path, true);
            }
        }
    }

    /**
     * Deletes the contents of the project's autosave folder but leaves the folder itself in place.
     */
    public static void clearAutosaves(String projectName) {
        File autosaveDir = getAutosaveDir(projectName);
        File[] files = autosaveDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            FileUtils.deleteResource(files[i].getAbsolutePath(), true);
        }
    }

    /**
     * Deletes each entry of the audioeditor folder whose absolute path differs from both excluded
     * paths. A null exclusion matches nothing, so passing two nulls empties the folder.
     */
    public static void deleteFilesExcept(String projectName, String excluded1, String excluded2) {
        File dir = getAudioEditorDir(projectName);
        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            if ((excluded1 == null || !path.equals(excluded1))
                    && (excluded2 == null || !path.equals(excluded2))) {
                FileUtils.deleteResource(path, false);
            }
        }
    }

    /**
     * Removes the chain from startIndex upward. For each index it deletes index.mrk if present,
     * then deletes the numbered folder and moves on, or returns at the first missing one. Example:
     * with 0 to 4 present and startIndex 2, it deletes 2, 3 and 4 with their markers, then at
     * index 5 deletes only a stray 5.mrk and returns.
     */
    public static void deleteNumberedMarkers(String projectName, int startIndex) {
        String basePath = getAudioEditorDir(projectName).getAbsolutePath() + "/";
        int index = startIndex;
        String folderExtension = SampleFileHelper.getFolderExtension(16);

        while (true) {
            String markerPath = basePath + String.valueOf(index) + ".mrk";
            File marker = new File(markerPath);
            if (marker.exists()) {
                FileUtils.deleteResource(markerPath, false);
            }

            String folderPath = basePath + String.valueOf(index) + folderExtension;
            marker = new File(folderPath);
            // The .mrk for this index was already handled above, so a marker with no folder of its
            // own is still removed before the scan ends.
            if (!marker.exists()) {
                return;
            }

            FileUtils.deleteResource(folderPath, false);
            index++;
        }
    }

    /**
     * Clears the whole numbered chain from index 0 and then orig.mrk, which leaves only other
     * files in the audioeditor folder.
     */
    public static void deleteOriginalMarker(String projectName) {
        deleteNumberedMarkers(projectName, 0);
        String basePath = getAudioEditorDir(projectName).getAbsolutePath() + "/";
        String originalPath = basePath + "orig.mrk";
        File original = new File(originalPath);
        if (original.exists()) {
            FileUtils.deleteResource(originalPath, false);
        }
    }

    /**
     * Returns the path of the first missing numbered entry. When currentFile is found on the way,
     * every entry after it is deleted, so the returned slot comes right after the current one.
     * Example: with 0 to 3 present and currentFile at 1, entries 2 and 3 are removed and .../2
     * plus the extension is returned. currentFile must not be null.
     */
    public static String nextUniqueFile(String projectName, String currentFile) {
        String basePath = getAudioEditorDir(projectName).getAbsolutePath() + "/";
        int index = 0;
        String folderExtension = SampleFileHelper.getFolderExtension(16);

        while (true) {
            String candidate = basePath + String.valueOf(index) + folderExtension;
            File candidateFile = new File(candidate);
            if (!candidateFile.exists()) {
                return candidate;
            }

            if (currentFile.equals(candidate)) {
                deleteNumberedMarkers(projectName, index + 1);
            }

            index++;
        }
    }

    /**
     * Returns the entry just before currentFile in the chain. Entry 0 is preceded by originalFile.
     * The method returns null when currentFile is the original itself, or when the scan reaches a
     * missing index without finding currentFile.
     */
    public static String findPreviousFile(String projectName, String currentFile, String originalFile) {
        if (currentFile.equals(originalFile)) {
            return null;
        }

        String basePath = getAudioEditorDir(projectName).getAbsolutePath() + "/";
        int index = 0;
        String folderExtension = SampleFileHelper.getFolderExtension(16);

        while (true) {
            String candidate = basePath + String.valueOf(index) + folderExtension;
            File candidateFile = new File(candidate);
            if (!candidateFile.exists()) {
                return null;
            }

            if (currentFile.equals(candidate)) {
                if (index == 0) {
                    return originalFile;
                }

                // Example: currentFile is .../3 plus the extension, so the result is .../2 plus
                // the extension. That entry exists, because the scan has already passed it.
                return basePath + String.valueOf(index - 1) + folderExtension;
            }

            index++;
        }
    }

    /**
     * Returns the existing entry that follows currentFile. The original's follower is entry 0. It
     * returns null when currentFile is the last entry or is not in the chain. Example: with 0, 1
     * and 2 present and currentFile at 1, index 1 sets matchIndex and index 2 is returned.
     */
    public static String findFreeName(String projectName, String currentFile, String originalFile) {
        String basePath = getAudioEditorDir(projectName).getAbsolutePath() + "/";
        int index = 0;
        int matchIndex = -1;
        String folderExtension = SampleFileHelper.getFolderExtension(16);

        while (true) {
            String candidate = basePath + String.valueOf(index) + folderExtension;
            File candidateFile = new File(candidate);
            if (!candidateFile.exists()) {
                return null;
            }

            // Index 0 is handled apart from the rest because it is the follower of originalFile,
            // which is not itself a numbered entry.
            if (index == 0) {
                if (currentFile.equals(originalFile)) {
                    return candidate;
                }

                if (currentFile.equals(candidate)) {
                    matchIndex = index;
                }
            } else {
                // A match at an earlier index means this candidate, which the existence check
                // above has confirmed, is the next entry.
                if (matchIndex >= 0) {
                    return candidate;
                }

                if (currentFile.equals(candidate)) {
                    matchIndex = index;
                }
            }

            index++;
        }
    }
}
