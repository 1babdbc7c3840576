/*
 * Describes a file on device storage, referenced by its absolute path, and stores its canonical
 * path in JSON under "canonicalPath". It also offers a folder picker dialog that lists two fixed
 * entries followed by the subfolders of one directory. Choosing an entry either opens a new dialog
 * for the parent or a child folder, or adds the current folder to a comma-separated list in the
 * given text field.
 */
package com.landato.datatypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.landato.R;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

/**
 * Local file, the reference is the file absolute path.
 * 
 */
public class LocalFileData extends FileData {

	/** Local file */
	public File content;

	@Override
	public String getFileReference() {
		return content.getAbsolutePath();
	}

	static File[] fileList = null;
	/**
	 * Labels of the dialog most recently built. The click handler reads paths from it by item
	 * index, so it matches only the latest dialog shown.
	 */
	static String[] fileListStr;

	public static void createBrowseDialog(final EditText editText,
			final File filePath, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(filePath.toString());
		File[] fileList = filePath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}

		});
		// The two leading entries, back and choose, shift the folder entries: item i maps to
		// fileList[i - 2], so item 2 is the first subfolder.
		int dx = 2;
		// listFiles returns null when the path is not a readable directory, which leaves only the
		// two fixed entries.
		fileListStr = new String[fileList != null ? fileList.length + dx : dx];

		fileListStr[0] = activity.getString(R.string.backFolder);
		fileListStr[1] = activity.getString(R.string.chooseFolder);

		if (fileList != null)
			for (int i = dx; i < fileListStr.length; i++)
				fileListStr[i] = fileList[i - dx].getAbsolutePath();

		builder.setItems(fileListStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (item == 0) {
					// A root folder has no parent, so choosing back there opens no new dialog.
					File parentPath = filePath.getParentFile();
					if (parentPath != null)
						createBrowseDialog(editText, parentPath, activity);
				} else if (item == 1) {
					String s = editText.getText().toString();
					// Empty text gets the path alone, and text ending in a comma gets the path
					// appended directly. Any other text gets a comma first, so "/a" becomes
					// "/a,/b".
					if (s.trim().equals(""))
						editText.setText(filePath.getAbsolutePath());
					else if (s.trim().endsWith(","))
						editText.setText(s + filePath.getAbsolutePath());
					else
						editText.setText(s + "," + filePath.getAbsolutePath());
				} else {
					File file = new File(fileListStr[item]);
					if (file.isDirectory())
						createBrowseDialog(editText, file.getAbsoluteFile(),
								activity);
				}

			}

		});
		builder.show();
	}

	@Override
	public LocalFileData readJSON(JSONObject fd) {

		if (super.readJSON(fd) == null)
			return null;

		try {
			content = new File(fd.getString("canonicalPath"));
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData ", t);
			return null;
		}

		return this;
	}

	@Override
	public JSONObject writeJSON() {

		JSONObject ret = super.writeJSON();

		try {
			ret.put("canonicalPath", content.getCanonicalPath());

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData ", t);
			return null;
		}

		return ret;
	}
}
