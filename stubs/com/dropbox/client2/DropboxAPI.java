// Stand-in for the Dropbox client (not the real SDK). The Dropbox server can't be had, so the
// account's files live in one local folder, named by the system property dropbox.root.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<S extends Session> {
	public static class Entry {
		public List<Entry> contents;
		public boolean isDir;
		public String path;
		public String clientMtime;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final S session;

	public DropboxAPI(S session) {
		this.session = session;
	}

	public S getSession() {
		return session;
	}

	/**
	 * fileLimit, hash and rev are ignored in this stub, unlike the Dropbox client, which sends
	 * them to the server; here the path is looked up in a local folder.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		return entry(locate(path), path, list);
	}

	/**
	 * rev is ignored in this stub, while the Dropbox client fetches the named revision.
	 */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		File file = locate(path);
		long total = file.length(), done = 0;
		byte[] buffer = new byte[8192];
		try {
			InputStream in = new FileInputStream(file);
			try {
				int read;
				while ((read = in.read(buffer)) > 0) {
					os.write(buffer, 0, read);
					done += read;
					if (listener != null)
						listener.onProgress(done, total);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
	}

	private File locate(String path) throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException();
		File file = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"), path);
		if (!file.exists())
			throw new DropboxException("Path not found: " + path);
		return file;
	}

	// A listed directory's entries for subdirectories hold their own contents too.
	private static Entry entry(File file, String path, boolean list) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.clientMtime = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(file.lastModified()));
		if (list && entry.isDir) {
			entry.contents = new ArrayList<Entry>();
			String parent = path.endsWith("/") ? path : path + "/";
			for (File child : file.listFiles())
				entry.contents.add(entry(child, parent + child.getName(), true));
		}
		return entry;
	}
}
