/*
 * Describes a file identified by a remote path string. That path is its file reference, so it also
 * feeds the base class hash. The path is added to the JSON from FileData under the "path" key and
 * read back from it; if the key is missing, reading returns null.
 */
package com.landato.datatypes;

import android.util.Log;

import org.json.JSONObject;

/**
 * Dropbox image, the reference is the path.
 * 
 */
public class DropboxFileData extends FileData {

	/** Dropbox path */
	public String path;

	@Override
	public String getFileReference() {
		return path;
	}

	@Override
	public JSONObject writeJSON() {

		JSONObject ret = super.writeJSON();

		try {
			ret.put("path", path);

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData ", t);
			return null;
		}

		return ret;
	}

	@Override
	public DropboxFileData readJSON(JSONObject dd) {

		if (super.readJSON(dd) == null)
			return null;

		try {
			path = dd.getString("path");
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData ", t);
			return null;
		}

		return this;
	}

}
