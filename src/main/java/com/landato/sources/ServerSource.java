/*
 * Reads images from an SMB network share through jcifs: it keeps the host, credentials and a
 * comma-separated folder list, scans those folders on a background thread into a set of
 * LanFileData that goes to sort, copies a chosen remote file to a local temp file, tests the
 * connection with a bounded wait, and saves its settings as JSON. A static browse dialog lets the
 * user walk share folders and add the chosen path to an EditText. The listing thread and the click
 * handler share the static fileList, so a click is resolved against whichever listing ran last.
 */
package com.landato.sources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.landato.R;
import com.landato.Settings;
import com.landato.datatypes.FileData;
import com.landato.datatypes.LanFileData;
import com.landato.util.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashSet;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSource extends Source {
	String host, user, password, sourceFolder;
	boolean subFolders = false;

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSourceFolder() {
		return sourceFolder;
	}

	public boolean isSubFolders() {
		return subFolders;
	}

	public ServerSource() {
	}

	/**
	 * Strips leading and trailing slashes from the whole folder string, because later URL building
	 * adds its own "/" on each side; for example "/photos/trip/" becomes "photos/trip". Slashes
	 * around commas inside a multi-folder list are left as they are.
	 */
	public ServerSource(String n, String h, String u, String p,
			String folder, boolean subFolders) {
		super(n);
		host = h;
		user = u;
		password = p;
		sourceFolder = folder;
		while (sourceFolder.endsWith("/")) {
			sourceFolder = sourceFolder
					.substring(0, sourceFolder.length() - 1);
		}
		while (sourceFolder.startsWith("/")) {
			sourceFolder = sourceFolder
					.substring(1, sourceFolder.length());
		}
		this.subFolders = subFolders;
	}
	
	public SmbFile getBaseFolder() throws Exception {
		return new SmbFile("smb://" + getServer());
	}

	@Override
	public File copyToLocal(FileData fileData, File tmpFile) throws Exception {
		SmbFile smbFile = ((LanFileData) fileData).content;
		smbFile.connect();
		tmpFile.createNewFile();
		byte[] buffer = new byte[65536];
		InputStream is = smbFile.getInputStream();
		FileOutputStream os = new FileOutputStream(tmpFile);
		try {
			do {
				int len = is.read(buffer);
				// A read of -1 at end of stream ends the loop, and so does a read of 0.
				if (len > 0) {
					os.write(buffer, 0, len);
				} else {
					break;
				}
				if (Thread.interrupted()) {
					throw new Exception("Interrupt flagged");
				}
			} while (true);
		} finally {
			is.close();
			os.close();
		}
		return tmpFile;
	}

	@Override
	public String toString() {
		// Built from the raw host, so the credentials never appear in this text.
		return host + "/" + sourceFolder;
	}

	private String getServer() {
		// A user that is null or blank gives an anonymous URL with just the host. Otherwise the
		// credentials are embedded as user:password@host, escaped so jcifs reads them back whole.
		return user != null && !user.trim().equals("") ? escape(user) + ":" + escape(password)
				+ "@" + host : host;
	}

	/**
	 * Percent-encodes the characters that would end or split the URL's user part. jcifs decodes
	 * %XX as one character, so every other character stays as it is.
	 */
	private static String escape(String credential) {
		StringBuilder escaped = new StringBuilder();
		// Example: "a@b" becomes "a%40b", because '@' is hex 40.
		for (char c : credential.toCharArray())
			escaped.append("%@:/#?".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
		return escaped.toString();
	}

	@Override
	protected boolean doIndexing(final Indexing indexingLevel) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashSet<FileData> tmpList = new HashSet<FileData>();
				try {
					// Split on commas to traverse list of folders
					String[] folders = sourceFolder.split(",");
					for (int i = 0; i < folders.length; i++) {
						String currentFolder = folders[i];
						Log.i("Netslide", "Scanning " + currentFolder);
						// Blank entries, such as those from ",," or a trailing comma, are skipped.
						// The trailing "/" marks the URL as a directory for jcifs.
						if (!currentFolder.trim().equals("")) {
							SmbFile smbFile = new SmbFile("smb://"
									+ getServer() + "/" + currentFolder.trim()
									+ "/");
							smbFile.connect();
							addFolder(tmpList, smbFile);
						}
					}
					Log.i("Netslide", "Finished scanning");
				} catch (MalformedURLException e) {
					Log.e("Netslide", "Bad (malformed url) input " + e);
				} catch (Exception e) {
					Log.e("Netslide", "Bad input " + e);
				}
				sort(tmpList, indexingLevel);
			}
		}).start();
		return true;
	}

	/**
	 * Recurses into directories only when subFolders is set, and keeps a file only when
	 * ImageManager.getValidType does not return -1. If listing runs out of memory, the user is
	 * warned and images stays null, so this folder adds nothing.
	 */
	private void addFolder(HashSet<FileData> list, SmbFile folder)
			throws IOException {
		SmbFile[] images = null;
		try {
			images = folder.listFiles(ImageManager.getSmbFileFilter());
		} catch (OutOfMemoryError e) {
			Settings.showMessage(R.string.errorListing, false);
			Log.e("Netslide",
					"OOME retrieving files, (currently " + list.size() + ")");
			System.gc();
		}
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i].isDirectory()) {
					if (subFolders) {
						addFolder(list, images[i]);
					}
				} else {
					LanFileData fileData = new LanFileData();
					fileData.content = images[i];
					fileData.date = new Date(images[i].createTime());
					fileData.name = images[i].getName();
					int fileDataType = ImageManager.getValidType(images[i]
							.getName());
					if (fileDataType != -1) {
						fileData.type = fileDataType;
						list.add(fileData);
					}
				}
			}
		}
	}

	@Override
	public String testSource() {
		TestConnection testCon = new TestConnection();
		testCon.start();
		try {
			// Waits at most 60,000 ms; a test still running then has failed.
			testCon.join(1 * 60 * 1000);
			if (testCon.isAlive())
				testCon.result = "No answer within 60 s";
		} catch (InterruptedException e) {
			testCon.result = e.toString();
		}
		return testCon.result;
	}

	/**
	 * result is volatile so the caller's thread sees the value written here after join returns.
	 */
	public class TestConnection extends Thread {
		public volatile String result = null;

		@Override
		public void run() {
			String fullPath = "smb://" + ServerSource.this.getServer() + "/"
					+ sourceFolder + "/";
			try {
				new SmbFile(fullPath).connect();
			} catch (Exception e) {
				// Log without credentials
				Log.d("Netslide", "Failed test connection to smb://" + host
						+ "/" + sourceFolder + "/", e);
				result = e.toString();
			}
		}
	}

	@Override
	protected boolean isInnerConfigured() {
		return host != null && !host.trim().equals("") && name != null
				&& !name.trim().equals("");
	}

	@Override
	public JSONObject writeJSON(boolean includeFiles) {
		// Uses the same keys that readJSON reads back, and stores the password as it is.
		JSONObject ret = super.writeJSON(includeFiles);
		try {
			ret.put("folder", sourceFolder);
			ret.put("recursive", subFolders);
			ret.put("host", host);
			ret.put("user", user);
			ret.put("password", password);
		} catch (JSONException jsone) {
			Log.e("Netslide", "Could not write JSON", jsone);
		}
		return ret;
	}

	@Override
	public ServerSource readJSON(JSONObject sourceObj, boolean includeFiles) {
		super.readJSON(sourceObj, includeFiles);
		try {
			sourceFolder = sourceObj.getString("folder");
			subFolders = sourceObj.getBoolean("recursive");
			host = sourceObj.getString("host");
			user = sourceObj.getString("user");
			password = sourceObj.getString("password");
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData " + sourceObj, t);
			return null;
		}
		return this;
	}

	@Override
	protected JSONObject writeJSONFileData(FileData fileData) {
		return ((LanFileData) fileData).writeJSON();
	}

	@Override
	protected FileData readJSONFileData(JSONObject fileObj) {
		return new LanFileData().readJSON(fileObj);
	}

	public static String getPath(SmbFile file) {
		String srv = file.getServer();
		String path = file.getPath();
		int ind = path.indexOf(srv) + srv.length();
		return path.substring(ind, path.length());
	}

	/**
	 * Shared static state: written by the listing thread and read by AccesHandlerListener to map a
	 * clicked index back to a folder.
	 */
	static SmbFile[] fileList = null;
	static String[] fileListStr;

	/**
	 * Lists only subdirectories off the UI thread and shows the dialog on the UI thread. Item 0
	 * goes back, item 1 chooses the current folder, and subfolders start at index 2. If listing
	 * fails, only the first two items appear.
	 */
	public static void createBrowseDialog(final EditText view,
			final SmbFile content, final Activity activity) throws Exception {
		// get files
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Netslide", "Listing files in " + getPath(content));
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getPath(content));
				try {
					fileList = content.listFiles(new SmbFileFilter() {
						public boolean accept(SmbFile f) {
							boolean isDir = false;
							try {
								// An entry whose directory check throws is treated as not a
								// directory and left out.
								isDir = f.isDirectory();
							} catch (SmbException e) {
								Log.e("Netslide", "Filter error " + e);
							}
							return isDir;
						}
					});
				} catch (SmbException e) {
					Log.e("Netslide", "Listing error " + e);
					fileList = null;
				}
				fileListStr = new String[fileList != null ? fileList.length + 2
						: 2];
				// Show "back" button
				fileListStr[0] = activity.getString(R.string.backFolder);
				// Show "choose folder here" button
				fileListStr[1] = activity.getString(R.string.chooseFolder);
				if (fileList != null) {
					for (int i = 2; i < fileListStr.length; i++) {
						fileListStr[i] = getPath(fileList[i - 2]);
					}
				}
				builder.setItems(fileListStr, new AccesHandlerListener(view,
						content, activity));
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.show();
					}
				});
			}
		}).start();
	}

	private static class AccesHandlerListener implements DialogInterface.OnClickListener {
		private EditText view;
		private SmbFile current;
		private Activity activity;

		public AccesHandlerListener(EditText view, SmbFile current,
				Activity activity) {
			this.view = view;
			this.current = current;
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				// User choose to browse to previous folder
				// Strip ending slash
				String baseUrl = current.getURL().toString();
				String urlStr = baseUrl.substring(0, baseUrl.length() - 1);
				int ind = urlStr.lastIndexOf("/");
				if (ind > 7) {
					try {
						createBrowseDialog(view, new SmbFile(urlStr.substring(
								0, ind + 1)), activity);
					} catch (Exception e) {
						Log.e("Netslide", "Prev folder error " + e);
					}
				}
			} else if (which == 1) {
				// User chose to use current path
				String currentText = view.getText().toString();
				// Now insert path into text area
				if (currentText.trim().equals("")) {
					// empty field -> add path
					view.setText(getPath(current));
				} else if (currentText.trim().endsWith(",")) {
					// already list of folders, add another folder
					view.setText(currentText + getPath(current));
				} else {
					// String doesn't end with ",", add comma and then folder
					view.setText(currentText + "," + getPath(current));
				}
			} else {
				// User picked a subfolder, browse into it
				SmbFile selected = fileList[which - 2];
				// The index which - 2 maps into the static fileList filled by the most recent
				// listing.
				try {
					if (selected.isDirectory()) {
						createBrowseDialog(view, selected, activity);
					}
				} catch (Exception e) {
					Log.e("Netslide", "Sub browse error " + e);
				}
			}
		}
	}
}
