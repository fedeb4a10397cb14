/*
 * Starts an asynchronous Firebase Storage download of one object into a local file. urlStr is
 * resolved as a child path under a fixed bucket root.
 */
package jp.tormetia.support;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

public class FileManager {

	static void download(String urlStr,
						 File savePath,
						 OnSuccessListener<FileDownloadTask.TaskSnapshot> onSuccessListener,
						 OnFailureListener onFailureListener) {
		StorageReference storage =
			FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example");
		StorageReference gsReference = storage.child(urlStr);
		// The call returns at once; success or failure reaches the caller only through the two
		// listeners.
		gsReference.getFile(savePath)
			.addOnSuccessListener(onSuccessListener)
			.addOnFailureListener(onFailureListener);
	}
}
