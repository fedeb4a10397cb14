// Stand-in for Firebase's com.google.firebase.storage.FileDownloadTask.
// This is a stand-in, not the real SDK: it fetches "<firebase.storage.url><path>" over HTTP
// (status 200 only) into the destination file and completes on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

	static final String URL_PROPERTY = "firebase.storage.url";

	/**
	 * The snapshot is empty here, whereas Firebase's snapshot reports byte counts such as
	 * getTotalByteCount().
	 */
	public class TaskSnapshot {
	}

	private final String path;
	private final File destination;

	FileDownloadTask(String path, File destination) {
		this.path = path;
		this.destination = destination;
	}

	void start() {
		Thread t = new Thread(this::run, "FileDownloadTask");
		t.setDaemon(true);
		t.start();
	}

	private void run() {
		try {
			download();
			setResult(new TaskSnapshot());
		} catch (Exception e) {
			setException(e);
		}
	}

	private void download() throws IOException {
		String base = System.getProperty(URL_PROPERTY);
		if (base == null || base.isEmpty()) {
			throw new IOException("system property " + URL_PROPERTY + " is not set");
		}
		if (!base.endsWith("/")) base += "/";
		URL url = new URL(base + encodePath(path));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			File parent = destination.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("cannot create " + parent);
			}
			boolean done = false;
			try (InputStream in = conn.getInputStream()) {
				Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				done = true;
			} finally {
				// Do not leave a partial file behind.
				if (!done) destination.delete();
			}
		} finally {
			conn.disconnect();
		}
	}

	// Percent-encodes each path segment, keeping the slashes.
	private static String encodePath(String p) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String[] segments = p.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) sb.append('/');
			sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}
}
