// Stand-in for Firebase's com.google.firebase.storage.FirebaseStorage.
// This is a stand-in, not the real SDK: only what the app calls. Bucket files are served
// over HTTP from the URL in the system property "firebase.storage.url".
package com.google.firebase.storage;

public class FirebaseStorage {

	private static final FirebaseStorage instance = new FirebaseStorage();

	private FirebaseStorage() {
	}

	public static FirebaseStorage getInstance() {
		return instance;
	}

	// Takes "gs://bucket/optional/path"; the bucket name is not used for lookups.
	public StorageReference getReferenceFromUrl(String gsUrl) {
		String rest = gsUrl.substring("gs://".length());
		int slash = rest.indexOf('/');
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		return new StorageReference(path);
	}
}
