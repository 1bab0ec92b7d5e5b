/*
 * Static helper that loads and saves the app's file types and maps integer folder-type codes to
 * mime types, extensions, display names, folders and file-name filters. Most loaders wrap the path
 * in a ResettableInputStream whose provider opens it from AppSettings.userProfile, pass it to a
 * ProjectFileIo reader, then set the result's name fields to the path's base name and full path.
 * Savers write to path + ".tmp", set the same fields unless the path is under the temp root, and
 * then call replaceFile to move the temp file into place. The folder-code lookups are parallel
 * switch statements, and listEntries combines matchesFolderType with an optional "_order.txt"
 * sort. The public static flags are shared mutable state; keepBackups decides how replaceFile
 * treats the files it overwrites.
 */
package app.fileio;

import app.sequencer.TrackEditor;
import app.sequencer.TrackSet;
import app.display.AppSettings;
import app.ui.InputStreamProvider;
import app.ui.StatusListener;
import app.util.FileUtils;
import app.util.Locales;
import app.util.ResettableInputStream;
import app.util.DialogController;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * File I/O helper: loading and saving of the app's file types, plus folder types,
 * mime types, extensions and path utilities.
 */
public final class SampleFileHelper {
	public static boolean enabled = true;
	/**
	 * Read by replaceFile: when true, overwritten files are renamed with a "_BAK" suffix; when
	 * false, they are deleted.
	 */
	public static boolean keepBackups = true;
	public static boolean verbose = false;

	/**
	 * Codes 0 to 20 inclusive, 21 values, each of which getFolderMimeTypes accepts, so the whole
	 * array can be passed to getMimeTypesForFolders without hitting its exception.
	 */
	public static final int imexFolderEntryTypes[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
	};

	/**
	 * Default order for every listing, and the fallback when no usable order file exists.
	 */
	public static final Comparator<String> ignoreCaseOrder = new Comparator<String>() {
		@Override
		public int compare(final String s1, final String s2) {
			return s1.compareToIgnoreCase(s2);
		}
	};

	/**
	 * Lookup tables returned by getFolderMimeTypes and compared exactly by matchesMimeType. Each
	 * two-entry table pairs an extension with its "e" variant; getMimeType("x.gspe") yields
	 * "application/gspe", which is in gspMimeTypes.
	 */
	private static final String wavMimeTypes[] = {
		"audio/x-wav",
		"audio/wav",
		"audio/x-aiff",
		"audio/aiff",
	};

	private static final String midiMimeTypes[] = {
		"audio/midi",
		"audio/x-midi",
		"application/x-midi",
		"audio/x-mid",
		"music/crescendo",
		"x-music/x-midi",
	};

	private static final String sfzMimeTypes[] = {
		"application/sfz",
	};

	private static final String gspMimeTypes[] = {
		"application/gspe",
		"application/gsp",
	};

	private static final String rypMimeTypes[] = {
		"application/rype",
		"application/ryp",
	};

	private static final String vapMimeTypes[] = {
		"application/vape",
		"application/vap",
	};

	private static final String gssMimeTypes[] = {
		"application/gsse",
		"application/gss",
	};

	private static final String gsnMimeTypes[] = {
		"application/gsne",
		"application/gsn",
	};

	private static final String gsyMimeTypes[] = {
		"application/gsye",
		"application/gsy",
	};

	private static final String gmstMimeTypes[] = {
		"application/gmst",
	};

	private static final String gppMimeTypes[] = {
		"application/gppe",
		"application/gpp",
	};

	private static final String gpcMimeTypes[] = {
		"application/gpce",
		"application/gpc",
	};

	/** Loads a sample file. */
	public static SynthState loadSample(final String path, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		// The provider calls userProfile.openStream on the path whenever the ResettableInputStream
		// asks for a stream. The same pattern repeats in each loader below.
		final SynthState synthState = ProjectFileIo.loadFull(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, originalName, statusListener);

		// The name fields are overwritten after loading. For "/d/Foo.gsp", name becomes "Foo" and
		// label becomes "/d/Foo.gsp"; saveSample sets the same two fields.
		synthState.name = originalName;
		synthState.label = path;

		return synthState;
	}

	/** Reads the patch data of a file. */
	public static PatchData loadSampleInfo(final String path) {
		// Reads only the header through readHeader and, unlike the other loaders, sets no name
		// fields.
		return ProjectFileIo.readHeader(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}));
	}

	/** Loads a sound set. */
	public static TrackSet loadSoundSet(final String path, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		final TrackSet soundSet = ProjectFileIo.loadSong(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, originalName, statusListener);

		// Mirrors saveSoundSet, which writes title and artist the same way, so a load and a save
		// agree on these fields.
		soundSet.title = originalName;
		soundSet.artist = path;

		return soundSet;
	}

	/** Loads a project. */
	public static Arrangement loadProject(final String path, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		final Arrangement arrangement = ProjectFileIo.readSongFile(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, originalName, statusListener);

		// Title and comment receive the base name and full path, as saveProject does.
		arrangement.title = originalName;
		arrangement.comment = path;

		return arrangement;
	}

	/** Loads a bounced sound set. */
	public static TrackSet loadBouncedSet(final String path, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		final TrackSet soundSet = ProjectFileIo.readSong(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, originalName, statusListener);

		// For bounced sets the album and genre fields carry the base name and path, matching
		// saveBouncedSet.
		soundSet.album = originalName;
		soundSet.genre = path;

		return soundSet;
	}

	/** Loads a pattern file. */
	public static SfzState loadPatternFile(final String path, final boolean skipSequencerNotes, final boolean tempo, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		final SfzState sfzState = ProjectFileIo.readProject(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, skipSequencerNotes, tempo, statusListener);

		// The name fields live on the TrackEditor in sfzState.synth, not on SfzState.
		// skipSequencerNotes and tempo are passed to readProject unchanged.
		final TrackEditor sequencerState = sfzState.synth;
		sequencerState.title = originalName;
		sequencerState.author = path;

		return sfzState;
	}

	/** Returns the existing variants of a path (with and without trailing "e"), or null if none exists. */
	private static String[] findExistingPaths(String path, boolean forBackupFiles) {
		// Builds the plain and "e" candidates. "a/x.gsp" gives "a/x.gsp" and "a/x.gspe";
		// "a/x.gspe" gives the same pair, so either spelling finds both files.
		String secondPath;
		if (getExtension(path).endsWith("e")) {      // hack for GSPE v GSP, etc.
			secondPath = path;
			path = path.substring(0, path.length() - 1);
		} else {
			secondPath = path + "e";
		}
		// The suffix is added after the "e" handling, which gives "x.gsp_BAK" and "x.gspe_BAK".
		// These are the names replaceFile creates with s + "_BAK".
		if (forBackupFiles) {
			path = path + "_BAK";
			secondPath = secondPath + "_BAK";
		}

		File file = new File(path);
		File secondFile = new File(secondPath);

		boolean foundFile = file.exists();
		boolean foundSecondFile = secondFile.exists();

		// When both exist, the plain path comes first. When neither exists the result is null, not
		// an empty array, and fileExists and replaceFile test for that.
		if (foundFile && foundSecondFile) return new String[] { path, secondPath };
		else if (foundFile) return new String[] { path };
		else if (foundSecondFile) return new String[] { secondPath };

		// return null if no match found
		return null;
	}

	/** Reads the "_order.txt" file of a folder; null if it is missing, unreadable or empty. */
	private static ArrayList<String> readOrderFile(String directory) {
		// Each line, trimmed, becomes one entry in file order; blank lines stay as "" entries. Any
		// exception, including a missing file, and a file with no lines both give null, so callers
		// fall back to ignoreCaseOrder.
		InputStream inputStream = null;
		BufferedReader reader = null;

		try {
			// joinPath avoids an extra slash after store roots ending in ":", so the order file of
			// "factorysamples:" is "factorysamples:_order.txt".
			String orderFileName = joinPath(directory, "_order.txt");
			inputStream = AppSettings.userProfile.openStream(orderFileName);
			reader = new BufferedReader(new InputStreamReader(inputStream));

			ArrayList<String> nameList = new ArrayList<String>();

			String s;
			while ((s = reader.readLine()) != null) {
				nameList.add(s.trim());
			}

			if (nameList.size() != 0) return nameList;
		} catch (Exception e) {
			// no usable order file
		} finally {
			try {
				if (reader != null) reader.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {}  // do nothing
		}

		return null;
	}

	/** Writes a sample file to a temporary file, then replaces the target with it. */
	public static SynthState saveSample(SynthState synthState, String path, boolean forClient, StatusListener statusListener) {
		// The writer targets the temp file first. If writeSongFull throws, replaceFile is never
		// reached and the existing files stay untouched.
		String tempPath = path + ".tmp";
		ProjectFileIo.writeSongFull(synthState, DialogController.openDataOutput(tempPath, false), path, forClient, statusListener);

		// For paths under AppDirs.getTempRootDir(), name and label keep their previous values.
		// Elsewhere they take the new file's base name and full path.
		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			synthState.name = getNameWithoutExtension(path);
			synthState.label = path;
		}

		replaceFile(tempPath, path);

		return synthState;
	}

	/**
	 * Same sequence as saveSample, but the data goes through writeSongCompact.
	 */
	public static final SynthState saveSampleSafe(SynthState synthState, String path, boolean forClient, StatusListener statusListener) {
		String tempPath = path + ".tmp";
		ProjectFileIo.writeSongCompact(synthState, DialogController.openDataOutput(tempPath, false), path, forClient, statusListener);

		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			synthState.name = getNameWithoutExtension(path);
			synthState.label = path;
		}

		replaceFile(tempPath, path);

		return synthState;
	}

	/**
	 * Sets no name fields, but still goes through the temp file and replaceFile, so backups apply
	 * here too.
	 */
	public static void saveSampleInfo(PatchData synthState, String path) {
		String tempPath = path + ".tmp";
		ProjectFileIo.save(synthState, DialogController.openDataOutput(tempPath, false));
		replaceFile(tempPath, path);
	}

	/** Saves a sound set. */
	public static final void saveSoundSet(TrackSet s, String path, boolean forClient, StatusListener statusListener) {
		// Title and artist are set as in loadSoundSet, skipped for temp-root paths.
		String tempPath = path + ".tmp";
		ProjectFileIo.exportPattern(s, DialogController.openDataOutput(tempPath, false), path, forClient, statusListener);

		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			s.title = getNameWithoutExtension(path);
			s.artist = path;
		}

		replaceFile(tempPath, path);
	}

	/**
	 * Title and comment are stamped as in loadProject unless the path is under the temp root.
	 */
	public static Arrangement saveProject(Arrangement song, String path, boolean forClient, StatusListener statusListener) {
		String tempPath = path + ".tmp";
		ProjectFileIo.writeSong(song, DialogController.openDataOutput(tempPath, false), path, forClient, statusListener);

		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			song.title = getNameWithoutExtension(path);
			song.comment = path;
		}

		replaceFile(tempPath, path);

		return song;
	}

	/**
	 * saveSong receives no path; album and genre are stamped afterwards as in loadBouncedSet.
	 */
	public static final void saveBouncedSet(TrackSet s, String path, boolean forClient, StatusListener statusListener) {
		String tempPath = path + ".tmp";
		ProjectFileIo.saveSong(s, DialogController.openDataOutput(tempPath, false), forClient, statusListener);

		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			s.album = getNameWithoutExtension(path);
			s.genre = path;
		}

		replaceFile(tempPath, path);
	}

	/**
	 * writeProject receives no path; the TrackEditor in sfzState.synth is stamped afterwards.
	 */
	public static final void savePatternFile(SfzState sfzState, String path, boolean forClient, StatusListener statusListener) {
		String tempPath = path + ".tmp";
		ProjectFileIo.writeProject(sfzState, DialogController.openDataOutput(tempPath, false), forClient, statusListener);

		if (!path.startsWith(AppDirs.getTempRootDir().getAbsolutePath())) {
			TrackEditor sequencerState = sfzState.synth;
			sequencerState.title = getNameWithoutExtension(path);
			sequencerState.author = path;
		}

		replaceFile(tempPath, path);
	}

	/** Moves the temporary file onto the path, keeping or deleting the files it overwrites. */
	static void replaceFile(String tempPath, String path) {
		// look for older files that need to be removed
		String foundExperiences[] = findExistingPaths(path, false);
		String foundBackups[] = findExistingPaths(path, true);

		// Old backups are removed only when a current file exists. Example: saving "x.gsp" with
		// "x.gsp" and "x.gspe_BAK" on disk deletes "x.gspe_BAK", renames "x.gsp" to "x.gsp_BAK",
		// then renames "x.gsp.tmp" to "x.gsp". Saving "x.gsp" also moves an existing "x.gspe"
		// aside, so only one variant remains.
		if (foundExperiences != null) {
			if (foundBackups != null) {
				for (String s : foundBackups) {
					FileUtils.deleteResource(s, false);
				}
			}

			if (keepBackups) {
				// rename version(s) of file we are about to overwrite to make backup
				for (String s : foundExperiences) {
					FileUtils.renameResource(s, s + "_BAK");
				}
			} else {
				// delete version(s) of file we are about to overwrite
				for (String s : foundExperiences) {
					FileUtils.deleteResource(s, false);
				}
			}
		}

		// Runs whether or not anything existed; this rename is the only step that creates the
		// target.
		FileUtils.renameResource(tempPath, path);
	}

	/** Joins a folder path and a child name. */
	public static String joinPath(String directory, String child) {
		// Store roots ending in ":" and the root "/" already end in a separator. "factorysamples:"
		// + "a.wav" gives "factorysamples:a.wav", while "/x" + "a" gives "/x/a".
		if (directory.endsWith(":") || directory.equals("/")) {
			return directory + child;
		} else {
			return directory + "/" + child;
		}
	}

	/**
	 * Returns the extension with its dot, or "" when there is none. The dot must come after the
	 * first character of the last segment: "x.gsp" gives ".gsp", while "/d/.hidden" and "a.b/c"
	 * both give "".
	 */
	public static String getExtension(String path) {
		int i = path.lastIndexOf('/');
		if (path.lastIndexOf('.') > i + 1) {
			return path.substring(path.lastIndexOf('.'));
		} else {
			return "";
		}
	}

	/**
	 * Takes the text after the last "/", or else after the last ":". With neither,
	 * lastIndexOf(':') + 1 is 0 and the whole path comes back. The extension is kept.
	 */
	public static String getFileNameOnly(String path) {
		int i = path.lastIndexOf('/');
		if (i >= 0) {
			return path.substring(i + 1);
		} else {
			return path.substring(path.lastIndexOf(':') + 1);
		}
	}

	/**
	 * Same logic as getFileNameOnly, so "/a/b/" gives "", unlike getLastPathSegment.
	 */
	public static String getBaseName(String folderPath) {
		int i = folderPath.lastIndexOf('/');
		if (i >= 0) {
			return folderPath.substring(i + 1);
		} else {
			return folderPath.substring(folderPath.lastIndexOf(':') + 1);
		}
	}

	/**
	 * Uses the same extension rule as getExtension, but the comparison is case-sensitive, so
	 * "x.WAV" falls to the generic branch and gives "application/WAV". Any other extension becomes
	 * "application/" plus its text without the dot; no extension gives null.
	 */
	public static String getMimeType(String fileName) {
		int lastSlashIndex = fileName.lastIndexOf('/');
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex > lastSlashIndex + 1) {
			String ext = fileName.substring(dotIndex);
			if (".mid".equals(ext) || ".midi".equals(ext)) {
				return "audio/midi";
			} else if (".wav".equals(ext)) {
				return "audio/x-wav";
			} else if (".aif".equals(ext) || ".aiff".equals(ext)) {
				return "audio/x-aiff";
			} else if (".sfz".equals(ext)) {
				return "application/sfz";
			} else {
				return "application/" + fileName.substring(dotIndex + 1);
			}
		} else {
			// no extension, no mime type
			return null;
		}
	}

	/**
	 * "/a/b" gives "/a", and "/a" gives "/" because the slash is at index 0. "factorysamples:x"
	 * gives "factorysamples:". A bare "x" gives "" because lastIndexOf(':') + 1 is 0.
	 */
	public static String getParentPath(String path) {
		int i = path.lastIndexOf('/');
		if (i > 0) {
			return path.substring(0, i);
		} else if (i == 0) {
			return "/";
		} else {
			return path.substring(0, path.lastIndexOf(':') + 1);
		}
	}

	/**
	 * Feeds the name fields of every load and save above. "/d/Foo.gsp" gives "Foo" and "/d/a.b.c"
	 * gives "a.b". "/d/.hidden" stays ".hidden" because a dot right after the separator does not
	 * count. "factorysamples:Kick.wav" gives "Kick".
	 */
	public static String getNameWithoutExtension(String path) {
		int slashIndex = path.lastIndexOf('/');
		int dotIndex = path.lastIndexOf('.');

		if (slashIndex >= 0) {
			if (dotIndex > slashIndex + 1) {
				return path.substring(slashIndex + 1, dotIndex);
			} else {
				return path.substring(slashIndex + 1);
			}
		} else {
			int schemeIndex = path.lastIndexOf(':') + 1;
			if (dotIndex > schemeIndex) {
				return path.substring(schemeIndex, dotIndex);
			} else {
				return path.substring(schemeIndex);
			}
		}
	}

	/** The last segment of a path, after its last slash or store root; a trailing slash is ignored. */
	public static String getLastPathSegment(String path) {
		// Only one trailing slash is removed. "/a/b/" gives "b", "factorysamples:x" gives "x", and
		// "/" or "factorysamples:" give "".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1;
		return path.substring(start);
	}

	public static String[] getFolderMimeTypes(int folderType) {
		return getFolderMimeTypes(folderType, false);
	}

	/**
	 * Several codes share a table; for example, 4, 5, 8, 9, 10, 16 and 22 all map to wavMimeTypes.
	 * Codes 21, 23 and any unlisted value throw. Without the flag the shared private table itself
	 * is returned, so callers must not write into it.
	 */
	public static String[] getFolderMimeTypes(int folderType, boolean includeUnknownContentType) {
		String mimeTypes[];

		switch (folderType) {
			case 0 : mimeTypes = gspMimeTypes;  break;
			case 1 : mimeTypes = gssMimeTypes;  break;
			case 2 :
			case 12 : mimeTypes = gsnMimeTypes;  break;
			case 3 :
			case 11 :
			case 13 : mimeTypes = gsyMimeTypes;  break;
			case 4 :
			case 5 :
			case 8 :
			case 9 :
			case 10 :
			case 16 :
			case 22 : mimeTypes = wavMimeTypes;  break;
			case 6 : mimeTypes = vapMimeTypes;  break;
			case 7 : mimeTypes = rypMimeTypes;  break;
			case 14 :
			case 17 : mimeTypes = midiMimeTypes;  break;
			case 15 : mimeTypes = sfzMimeTypes;  break;
			case 18 : mimeTypes = gmstMimeTypes;  break;
			case 19 : mimeTypes = gppMimeTypes;  break;
			case 20 : mimeTypes = gpcMimeTypes;  break;
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}

		// Builds a new array one longer than the table: type 18 gives "application/gmst" followed
		// by "application/octet-stream". The shared table is left unchanged.
		if (includeUnknownContentType) {
			// append this content-type
			int n = mimeTypes.length;
			String newMimeTypes[] = new String[n + 1];
			for (int i=0 ; i<n ; ++i) {
				newMimeTypes[i] = mimeTypes[i];
			}
			newMimeTypes[n] = "application/octet-stream";
			mimeTypes = newMimeTypes;
		}

		return mimeTypes;
	}

	/**
	 * Merges the tables into a HashSet, which removes duplicates; the result order follows set
	 * iteration, not input order. An empty input gives an empty array, or only the octet-stream
	 * type. Unsupported codes throw as in getFolderMimeTypes.
	 */
	public static String[] getMimeTypesForFolders(int folderTypes[], boolean includeUnknownContentType) {
		HashSet<String> set = new HashSet<String>();

		for (int folderType : folderTypes) {
			String mimeTypes[] = getFolderMimeTypes(folderType);

			// Type 5 gets 4 wav, 6 midi and 1 sfz entries, 11 distinct types in all, or 12 with
			// the octet-stream type.
			if (folderType == 5) {
				// this folder type also takes the types of folder types 17 and 15
				String mimeTypes2[] = getFolderMimeTypes(17);
				String mimeTypes3[] = getFolderMimeTypes(15);

				int w = 0;
				// Sized to the sum of the three lengths; w ends exactly at the array's length
				// after the three copy loops.
				String newMimeTypes[] = new String[mimeTypes.length + mimeTypes2.length + mimeTypes3.length];
				for (String s : mimeTypes) {
					newMimeTypes[w++] = s;
				}
				for (String s : mimeTypes2) {
					newMimeTypes[w++] = s;
				}
				for (String s : mimeTypes3) {
					newMimeTypes[w++] = s;
				}
				mimeTypes = newMimeTypes;
			}

			// append in set
			for (String s : mimeTypes) {
				set.add(s);
			}
		}

		if (includeUnknownContentType) {
			// append this content-type
			set.add("application/octet-stream");
		}

		// return array
		String mimeTypes[] = new String[set.size()];
		set.toArray(mimeTypes);
		return mimeTypes;
	}

	/** Lists the entries of a folder that match the folder type, sorted ignoring case. */
	public static String[] listEntries(String folderPath, int folderType) {
		// Delegates without an order file, so the result is sorted by ignoreCaseOrder.
		return listEntries(folderPath, folderType, false);
	}

	public static String[] listEntries(String folderPath, int folderType, boolean useOrderFile) {
		// File-system folders go to listFilesInDirectory with fullEntry true, so both branches
		// return names with their extensions.
		if (isFileSystemPath(folderPath)) {
			return listFilesInDirectory(new File(folderPath), folderType, useOrderFile, true);
		}

		String entries[] = AppSettings.userProfile.listPath(folderPath);
		// An unlistable store path yields null, whereas a missing file-system directory yields an
		// empty array.
		if (entries == null) {
			return null;
		}

		ArrayList<String> names = new ArrayList<String>(entries.length);

		for (String entry : entries) {
			boolean matchedType;

			// For type 21 an entry counts only when userProfile.isUnreadable reports true; every
			// other type needs false. matchesFolderType then filters by name and throws on an
			// unsupported code, but only when the folder has entries.
			switch (folderType) {
				case 21 : // directories
					matchedType = AppSettings.userProfile.isUnreadable(joinPath(folderPath, entry));
					matchedType = matchedType && matchesFolderType(entry, folderType);
					break;
				default :
					matchedType = !(AppSettings.userProfile.isUnreadable(joinPath(folderPath, entry)));
					matchedType = matchedType && matchesFolderType(entry, folderType);
					break;
			}

			if (matchedType) {
				names.add((entry));
			}
		}

		entries = names.toArray(new String[names.size ()]);

		// sort the results before returning them
		if (entries.length > 0) {
			if (useOrderFile) {
				ArrayList<String> order = readOrderFile(folderPath);
				Comparator<String> comp = (order != null) ? (new OrderedComparator(order)) : ignoreCaseOrder;
				Arrays.sort(entries, comp);
			} else {
				Arrays.sort(entries, ignoreCaseOrder);
			}
		}

		return entries;
	}

	/** Lists the matching entries of a directory; file names lose their extension unless fullEntry is set. */
	private static String[] listFilesInDirectory(File directory, int folderType, boolean useOrderFile, boolean fullEntry) {
		// File.listFiles returns null when the path is not a readable directory. The empty array
		// makes that case an empty listing rather than an exception.
		File files[] = directory.listFiles();
		if (files == null) {
			files = new File[0];
		}

		ArrayList<String> names = new ArrayList<String>(files.length);

		for (File f : files) {
			String name = f.getName();

			// Type 21 keeps only directories and type 23 only regular files, in both cases
			// skipping names that start with ".". Every other type requires a regular file whose
			// name ends in a matching ".ext".
			switch (folderType) {
				case 21 : // directories
					if (f.isDirectory() && matchesFolderType(name, folderType)) {
						names.add(name);
					}
					break;
				case 23 : // files
					if (f.isFile() && matchesFolderType(name, folderType)) {
						names.add(name);
					}
					break;
				default :
					if (f.isFile() && matchesFolderType(name, folderType)) {
						if(fullEntry) names.add(name);
						else {
							// Safe because every other type's match requires a ".ext" suffix, so a
							// dot exists. "Kick.wav" becomes "Kick".
							names.add(name.substring(0, name.lastIndexOf(".")));
						}
					}
					break;
			}
		}
		String entries[] = names.toArray(new String[names.size ()]);

		// sort the results before returning them
		if (entries.length > 0) {
			if (useOrderFile) {
				// The absolute directory path is read back through joinPath and
				// userProfile.openStream, just like a store folder.
				ArrayList<String> order = readOrderFile(directory.getAbsolutePath());
				Comparator<String> comp = (order != null) ? (new OrderedComparator(order)) : ignoreCaseOrder;
				Arrays.sort(entries, comp);
			} else {
				Arrays.sort(entries, ignoreCaseOrder);
			}
		}

		return entries;
	}

	public static String getFolderExtension(int folderType) {
		return getFolderExtension(folderType, false);
	}

	/**
	 * For types with an "e" variant, experimental selects it: (0, true) gives ".gspe". Types
	 * without a variant ignore the flag. Codes 4, 5, 17, 21, 22, 23 and any unlisted value throw.
	 */
	public static String getFolderExtension(int folderType, boolean experimental) {
		switch (folderType) {
			case 0 : return (experimental) ? ".gspe" : ".gsp";
			case 1 : return (experimental) ? ".gsse" : ".gss";
			case 2 :
			case 12 : return (experimental) ? ".gsne" : ".gsn";
			case 3 :
			case 11 :
			case 13 : return (experimental) ? ".gsye" : ".gsy";
			case 6 : return (experimental) ? ".vape" : ".vap";
			case 7 : return (experimental) ? ".rype" : ".ryp";
			case 8 :
			case 9 :
			case 10 : return ".wav";
			case 14 : return ".mid";
			case 15 : return ".sfz";
			case 16 : return ".wav";
			case 18 : return ".gmst";
			case 19 : return (experimental) ? ".gppe" : ".gpp";
			case 20 : return (experimental) ? ".gpce" : ".gpc";
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
	}

	public static String getFolderDisplayName(int folderType) {
		return getFolderDisplayName(folderType, false);
	}

	public static String getFolderDisplayName(int folderType, boolean experimental) {
		switch (folderType) {
			case 0 : return (experimental) ? "Pattern\u00a0(Embedded\u00a0Samples)" : "Pattern";
			case 1 : return (experimental) ? "Pattern\u00a0Set\u00a0(Embedded\u00a0Samples)" : "Pattern\u00a0Set";
			case 2 :
			case 12 : return (experimental) ? "Sound\u00a0Set\u00a0(Embedded\u00a0Samples)" : "Sound\u00a0Set";
			case 3 :
			case 11 :
			case 13 : return (experimental) ? "VA\u2011Beast\u00a0Preset\u00a0(Embedded\u00a0Samples)" : "VA\u2011Beast\u00a0Preset";
			case 4 :
			case 5 :
			case 16 :
			case 22 : return "Sample";
			case 6 : return (experimental) ? "Pattern\u00a0(Embedded\u00a0Samples)" : "Pattern";
			case 7 : return (experimental) ? "Pattern\u00a0(Embedded\u00a0Samples)" : "Pattern";
			case 8 : return "Audio\u00a0File";
			case 9 : return "Bounced\u00a0Track";
			case 10 : return "Bounced\u00a0Sample";
			case 14 : return "MIDI\u00a0File";
			case 15 : return "Generic\u00a0VA\u2011Beast\u00a0Preset";
			case 17 : return "MIDI\u00a0Sequence";
			case 18 : return "MIDI\u00a0Settings";
			case 19 : return (experimental) ? "Project\u00a0(Embedded\u00a0Samples)" : "Project";
			case 20 : return (experimental) ? "Scene\u00a0(Embedded\u00a0Samples)" : "Scene";
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
	}

	/**
	 * Codes 4, 11, 12 and 13 return store roots ending in ":", which isFileSystemPath rejects, so
	 * listEntries lists them through userProfile. Codes 9 and 10 are subfolders of the user
	 * samples folder. Codes 21, 22, 23 and any unlisted value throw.
	 */
	public static String getFolderPath(int folderType) {
		switch (folderType) {
			case 0 : return AppDirs.getPatternsDir().getAbsolutePath();
			case 1 : return AppDirs.getPatternSetsDir().getAbsolutePath();
			case 2 : return AppDirs.getSoundSetsDir().getAbsolutePath();
			case 3 : return AppDirs.getSynthPresetsDir().getAbsolutePath();
			case 4 : return "factorysamples:";
			case 5 :
			case 15 :
			case 16 :
			case 17 : return AppDirs.getUserSamplesDir().getAbsolutePath();
			case 6 : return AppDirs.getSynthPatternsDir().getAbsolutePath();
			case 7 : return AppDirs.getRhythmPatternsDir().getAbsolutePath();
			case 8 : return AppDirs.getExportDir().getAbsolutePath();
			case 9 : return joinPath(AppDirs.getUserSamplesDir().getAbsolutePath(), "bounced_tracks");
			case 10 : return joinPath(AppDirs.getUserSamplesDir().getAbsolutePath(), "bounced_samples");
			case 11 : return "factorysynthpresets:";
			case 12 : return "factorysoundsets:";
			case 13 : return "initsynthpresets:";
			case 14 : return AppDirs.getMidiExportDir().getAbsolutePath();
			case 18 : return AppDirs.getMidiSettingsDir().getAbsolutePath();
			case 19 : return AppDirs.getGprdProjectsDir().getAbsolutePath();
			case 20 : return AppDirs.getGprdScenesDir().getAbsolutePath();
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
	}

	/**
	 * Only folder types with an AppDirs directory have a name here; 4, 9, 10, 11, 12, 13 and any
	 * unlisted value throw. Codes 5, 15, 16 and 17 share one name, as they share one folder in
	 * getFolderPath.
	 */
	public static String getFolderSubdirName(int folderType) {
		switch (folderType) {
			case 0 : return "patterns";
			case 1 : return "patternsets";
			case 2 : return "soundsets";
			case 3 : return "synthpresets";
			case 5 :
			case 15 :
			case 16 :
			case 17 : return "usersamples";
			case 6 : return "synthpatterns";
			case 7 : return "rhythmpatterns";
			case 8 : return "export";
			case 14 : return "midiexport";
			case 18 : return "midisettings";
			case 19 : return "gprdprojects";
			case 20 : return "gprdscenes";
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
	}

	public static boolean fileExists(String path) {
		// True when either spelling exists on the file system: fileExists("x.gsp") is true when
		// only "x.gspe" exists.
		return (findExistingPaths(path, false) != null);
	}

	public static boolean isFileSystemPath(String path) {
		// paths with these prefixes are served by the resource store, not the file system
		return !(path.startsWith("assets:") || path.startsWith("factorysamples:") ||
			path.startsWith("factorysoundsets:") ||
			path.startsWith("factorysynthpresets:") || path.startsWith("initsynthpresets:"));
	}

	public static boolean matchesFolderType(String name, int folderType) {
		// Null is rejected before the switch, so a null name returns false even for an unsupported
		// code.
		if (null == name) return false;

		// Suffixes are checked after lowercasing in the English locale, so "KICK.WAV" matches and
		// the result does not depend on the default locale. Types 4 and 5 also accept AIFF names;
		// 8, 9, 10 and 16 accept only ".wav". Type 17 accepts ".midi", type 14 only ".mid". Codes
		// 22 and any unlisted value throw.
		switch (folderType) {
			case 0 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".gsp")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".gspe")
					);
			case 1 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".gss")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".gsse")
					);
			case 2 :
			case 12 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".gsn")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".gsne")
					);
			case 3 :
			case 11 :
			case 13 :
				return (	name.toLowerCase(Locales.ENGLISH).endsWith(".gsy")
							|| name.toLowerCase(Locales.ENGLISH).endsWith(".gsye")
						);
			case 4 :
			case 5 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".wav")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".aif")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".aiff")
					);
			case 6 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".vap")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".vape")
					);
			case 7 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".ryp")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".rype")
					);
			case 8 :
			case 9 :
			case 10 :
				return name.toLowerCase(Locales.ENGLISH).endsWith(".wav");
			case 14 :
				return name.toLowerCase(Locales.ENGLISH).endsWith(".mid");
			case 15 :
				return name.toLowerCase(Locales.ENGLISH).endsWith(".sfz");
			case 16 :
				return name.toLowerCase(Locales.ENGLISH).endsWith(".wav");
			case 17 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".mid")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".midi")
					);
			case 18 :
				return name.toLowerCase(Locales.ENGLISH).endsWith(".gmst");
			case 19 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".gpp")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".gppe")
					);
			case 20 :
				return (name.toLowerCase(Locales.ENGLISH).endsWith(".gpc")
					|| name.toLowerCase(Locales.ENGLISH).endsWith(".gpce")
					);
			case 21 :
				return !name.startsWith( "." );
			case 23 :
				return !name.startsWith( "." );
			default :
				throw new RuntimeException("ERROR: Unsupported folder type: " + folderType);
		}
	}

	public static boolean matchesMimeType(String mimeType, int folderType) {
		if (null == mimeType) return false;

		// Only the input is lowercased; every table entry is already lowercase, so the match is
		// effectively case-insensitive. "application/octet-stream" never matches, because the
		// flag-free table is used.
		mimeType = mimeType.toLowerCase(Locales.ENGLISH);

		for (String s : getFolderMimeTypes(folderType)) {
			if (mimeType.equals(s)) return true;
		}

		return false;
	}

	/** Loads a pattern from the XML path, then loads its samples from the SFZ path. */
	public static SfzState loadPatternFileWithSource(final String sfzPath, final String xmlPath, final boolean skipSequencerNotes, final boolean tempo, final StatusListener statusListener) {
		// The base name and label come from sfzPath, not xmlPath.
		String originalName = getNameWithoutExtension(sfzPath);

		ResettableInputStream xmlInputStream = new ResettableInputStream(new InputStreamProvider() {
			@Override
			public DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(xmlPath);
			}
		});
		ResettableInputStream sfzInputStream = new ResettableInputStream(new InputStreamProvider() {
			@Override
			public DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(sfzPath);
			}
		});

		// do this to initialize values to read into
		SfzState sfzState = ProjectFileIo.readProject(xmlInputStream, xmlPath, skipSequencerNotes, tempo, null);
		// ...and now fill sfzState with samples
		SfzLoader.load(sfzInputStream, sfzState, sfzPath, skipSequencerNotes, statusListener);

		final TrackEditor sequencerState = sfzState.synth;
		sequencerState.title = originalName;
		sequencerState.author = sfzPath;

		return sfzState;
	}

	/**
	 * Same steps as loadSample, but the stream goes to ProjectFileIo.load instead of loadFull.
	 */
	public static SynthState loadSampleFile(final String path, final StatusListener statusListener) {
		final String originalName = getNameWithoutExtension(path);

		final SynthState synthState = ProjectFileIo.load(new ResettableInputStream(new InputStreamProvider() {
			@Override
			public final DataInputStream openInputStream() {
				return AppSettings.userProfile.openStream(path);
			}
		}), path, originalName, statusListener);

		synthState.name = originalName;
		synthState.label = path;

		return synthState;
	}

	/** Sorts names by their position in an order list; unlisted names come last, ignoring case. */
	static class OrderedComparator implements Comparator<String> {
		ArrayList<String> order;

		OrderedComparator(ArrayList<String> order) {
			this.order = order;
		}

		@Override
		public int compare(final String s1, final String s2) {
			// Both call sites pass ignoreCaseOrder instead of a null list, so this branch is
			// reached only if the class is constructed with null directly.
			if (order == null) {
				return s1.compareToIgnoreCase(s2);
			} else {
				// indexOf uses exact, case-sensitive equality and takes the first position when a
				// name repeats. Example: with order ["b", "a"], the entries a, b, C, d sort to b,
				// a, C, d; unlisted C precedes d because "c" < "d" ignoring case.
				int a1 = order.indexOf(s1);
				int a2 = order.indexOf(s2);
				if (a1 == -1 && a2 == -1) {
					return s1.compareToIgnoreCase(s2.toLowerCase(Locales.ENGLISH));
				} else if (a1 == -1) {
					return 1;
				} else if (a2 == -1) {
					return -1;
				} else if (a1 == a2) {
					return 0;
				} else {
					return a1 > a2 ? 1 : -1;
				}
			}
		}
	}

}
