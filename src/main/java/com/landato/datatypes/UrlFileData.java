/*
 * Describes a file reached through a URL, which serves as both its file reference and its string
 * form, so the base hash is computed from the URL. The URL is added to the base JSON under the
 * "url" key. If that key is missing, reading returns null.
 */
package com.landato.datatypes;

import android.util.Log;

import org.json.JSONObject;

/**
 * Http image, the reference is the URL.
 * 
 */
public class UrlFileData extends FileData {

	/** Image URL */
	public String url;

	@Override
	public String getFileReference() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}

	@Override
	public UrlFileData readJSON(JSONObject fd) {

		if (super.readJSON(fd) == null)
			return null;

		try {
			url = fd.getString("url");
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData " + t);
			return null;
		}

		return this;
	}

	@Override
	public JSONObject writeJSON() {

		JSONObject ret = super.writeJSON();

		try {
			ret.put("url", url);
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData " + t);
			return null;
		}

		return ret;
	}
}
