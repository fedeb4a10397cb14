// Stand-in for Firebase's com.google.firebase.storage.StorageReference.
// This is a stand-in, not the real SDK: only what the app calls.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

	// Path inside the bucket, without leading or trailing slashes ("" for the root).
	private final String path;

	StorageReference(String path) {
		this.path = trimSlashes(path);
	}

	public StorageReference child(String pathString) {
		String child = trimSlashes(pathString);
		if (child.isEmpty()) return new StorageReference(path);
		if (path.isEmpty()) return new StorageReference(child);
		return new StorageReference(path + "/" + child);
	}

	// Downloads this object into destination on a background thread.
	public FileDownloadTask getFile(File destination) {
		FileDownloadTask task = new FileDownloadTask(path, destination);
		task.start();
		return task;
	}

	private static String trimSlashes(String s) {
		if (s == null) return "";
		// Collapse repeated slashes and drop the ones at both ends.
		String joined = s.replaceAll("/+", "/");
		int start = joined.startsWith("/") ? 1 : 0;
		int end = joined.endsWith("/") && joined.length() > start ? joined.length() - 1 : joined.length();
		return start >= end ? "" : joined.substring(start, end);
	}
}
