/*
 * Drives GprdDocumentProvider through the ContentResolver the way the system Files app would, then
 * launches the app once to check the move to app-private storage. The first two tests create the
 * provider and read its root row. They then walk child and recent-document listings, checking each
 * operation against real files in the folder returned by SampleFileHelper.getFolderPath(19). The
 * third test seeds the default shared preferences before launch, so the storage notice is the only
 * dialog that can appear. docIdOf is the shared helper that scans a listing cursor for a display
 * name.
 */
package com.jalvilix.gstomperproducerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalvilix.gstompercommon.IsolatedStorageUtils;
import com.jalvilix.gstompercommon.StringIds;

import app.fileio.SampleFileHelper;

import static org.robolectric.Shadows.shadowOf;

/** The app's folders in the system's Files app, and the switch to app-private storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceAudioTrack.class)
public class StorageJobsTest {

	/**
	 * Every roots, children, document and recents URI below is built from this authority, so it
	 * must match the one the provider answers to.
	 */
	static final String AUTHORITY = "com.jalvilix.gstomperproducerdemo.docs";

	Application app = RuntimeEnvironment.getApplication();

	/** The row of the listing whose display name is name, or null. */
	static String docIdOf(Cursor listing, String name) {
		// The cursor is consumed from its current position, so a cursor already moved past the
		// wanted row will not find it. When names repeat, the first matching row wins.
		while (listing.moveToNext()) {
			// Calling equals on name means a null display name in a row is simply skipped.
			if (name.equals(listing.getString(listing.getColumnIndex(Document.COLUMN_DISPLAY_NAME)))) {
				return listing.getString(listing.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
			}
		}
		return null;
	}

	@Test
	public void theFilesAppCreatesListsRenamesAndDeletesAProject() throws Exception {
		// Creating the provider through Robolectric registers it, so the resolver calls below
		// reach it.
		Robolectric.buildContentProvider(GprdDocumentProvider.class).create();
		ContentResolver files = app.getContentResolver();

		Cursor roots = files.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
		assertTrue(roots.moveToFirst());
		// The AND isolates the create bit from the other root flags; without it the Files app
		// would offer no way to create a document here.
		assertTrue((roots.getInt(roots.getColumnIndex(Root.COLUMN_FLAGS)) & Root.FLAG_SUPPORTS_CREATE) != 0);
		// The root's top document id is the parent whose children are listed next.
		String top = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));

		String projectsId = docIdOf(files.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, top), null, (Bundle) null, null),
				"gprdprojects");
		assertNotNull("no projects folder at the top", projectsId);

		// The document is created through the provider, but its bytes are written straight to
		// disk, so reading the URI back proves both name the same file.
		Uri song = DocumentsContract.createDocument(files, DocumentsContract.buildDocumentUri(AUTHORITY, projectsId),
				"application/octet-stream", "song.gpp");
		File written = new File(SampleFileHelper.getFolderPath(19), "song.gpp");
		Files.write(written.toPath(), new byte[] { 1, 2, 3 });
		// (the stream closes the descriptor that the provider opened)
		try (FileInputStream in = new FileInputStream(files.openFileDescriptor(song, "r").getFileDescriptor())) {
			// Getting exactly these three bytes back shows that openFileDescriptor maps the
			// document URI onto that file.
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		assertNotNull(docIdOf(files.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, projectsId), null, (Bundle) null, null),
				"song.gpp"));

		// A rename must move the file on disk: the new name exists and the old path is gone.
		Uri renamed = DocumentsContract.renameDocument(files, song, "tune.gpp");
		assertTrue(new File(SampleFileHelper.getFolderPath(19), "tune.gpp").exists());
		assertFalse(written.exists());

		DocumentsContract.deleteDocument(files, renamed);
		assertFalse(new File(SampleFileHelper.getFolderPath(19), "tune.gpp").exists());
	}

	@Test
	public void theFilesAppListsRecentFilesAgainAfterOneIsDeleted() throws Exception {
		Robolectric.buildContentProvider(GprdDocumentProvider.class).create();
		ContentResolver files = app.getContentResolver();
		Cursor roots = files.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
		assertTrue(roots.moveToFirst());
		// Recents are asked per root id, a different column from the root's document id used in
		// the first test.
		Uri recents = DocumentsContract.buildRecentDocumentsUri(AUTHORITY, roots.getString(roots.getColumnIndex(Root.COLUMN_ROOT_ID)));
		File first = new File(SampleFileHelper.getFolderPath(19), "first.gpp");
		File second = new File(SampleFileHelper.getFolderPath(19), "second.gpp");
		Files.write(first.toPath(), new byte[] { 1 });
		Files.write(second.toPath(), new byte[] { 2 });

		int listed = files.query(recents, null, (Bundle) null, null).getCount();
		// At least two rather than exactly two, since other files may already sit in that folder;
		// the later check compares against this count.
		assertTrue(listed >= 2);
		// The file is deleted behind the provider's back, not through deleteDocument, so the next
		// query must notice the gap on its own.
		assertTrue(first.delete());
		// asked again at once, as the Files app does when it comes back
		Cursor again = files.query(recents, null, (Bundle) null, null);
		assertNotNull(again);
		assertEquals(listed - 1, again.getCount());
	}

	@Test
	public void anUpdateThatMovesToAppStorageSaysSoOnce() throws Exception {
		// The package name plus _preferences is the default shared preferences file; 0 opens it in
		// private mode.
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
		// a user of an earlier version, on its fifth start, who has seen the other notices
		prefs.edit().putInt("nrOfAppStarts", 4).putBoolean("watchTutorialShown41", true)
				.putBoolean("openSlSupportShown", true).putBoolean("aaudioSupportShown", true).commit();
		// The values were committed above, before launch, so startup reads them.
		GstomperMainLandscape main = StartTest.launch();
		AlertDialog notice = (AlertDialog) StartTest.awaitDialog();
		assertEquals(app.getString(StringIds.thanksTitle), shadowOf(notice).getTitle().toString());
		// Both the switch itself and the flag that keeps the notice from showing again are
		// checked.
		assertTrue(IsolatedStorageUtils.isSwitchedToIsolatedStorage(main));
		assertTrue(prefs.getBoolean("switchedToIsolatedShown_", false));
	}
}
