/*
 * Static helper that builds a DocumentsContract.Path from a root id and an untyped tree path list.
 */
package com.jalvilix.gstompercommon;

import android.provider.DocumentsContract;

import java.util.List;

public final class DocumentPaths {

	public static DocumentsContract.Path createPath(String rootId, List treePath) {
		return new DocumentsContract.Path(rootId, treePath);
	}
}
