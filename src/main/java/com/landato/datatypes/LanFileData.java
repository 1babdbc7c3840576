package com.landato.datatypes;

import android.util.Log;

import jcifs.smb.SmbFile;

import org.json.JSONObject;

/**
 * Smb file, the reference is the SmbFile canonical path URL.
 * 
 * 
 */
public class LanFileData extends FileData {

	/** Remote SMB file */
	public SmbFile content;

	@Override
	public String getFileReference() {
		String ret = content.getCanonicalPath();

		// drop everything up to and including the '@' before the host (scheme and credentials)

		int i = ret.lastIndexOf("@", ret.indexOf("/", "smb://".length()));
		if (i >= 0)
			ret = ret.substring(i + 1, ret.length());

		return ret;
	}

	@Override
	public JSONObject writeJSON() {

		JSONObject ret = super.writeJSON();

		try {
			// The full canonical path is stored, not the trimmed reference, so readJSON can
			// rebuild the SmbFile.
			ret.put("canonicalPath", content.getCanonicalPath());

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData ", t);
			return null;
		}

		return ret;
	}

	@Override
	public LanFileData readJSON(JSONObject fd) {

		if (super.readJSON(fd) == null)
			return null;

		try {
			content = new SmbFile(fd.getString("canonicalPath"));
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData ", t);
			return null;
		}

		return this;
	}
}
