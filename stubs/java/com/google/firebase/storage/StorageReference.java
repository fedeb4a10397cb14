// Stand-in for Firebase's com.google.firebase.storage.StorageReference.
// This is a stand-in, not the real SDK: only what the app calls.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

	// Path inside the bucket ("" for the root).
	private final String path;

	StorageReference(String path) {
		this.path = path;
	}

	public StorageReference child(String pathString) {
		return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
	}

	// Downloads this object into destination on a background thread.
	public FileDownloadTask getFile(File destination) {
		FileDownloadTask task = new FileDownloadTask(path, destination);
		task.start();
		return task;
	}
}
