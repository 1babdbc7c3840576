/*
 * Holds a downloaded file cached on local storage, with its optional map image, map link, caption
 * and info, and saves them to JSON on top of the base fields that FileData writes. The hash comes
 * from the stored hashName rather than from a digest of the file reference, so hashCode and
 * equality follow that stored name. writeJSON and readJSON call the superclass first, and they
 * return null if that call or any step here fails.
 */
package com.landato.datatypes;

import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * Actual file data as cached and downloaded.
 * 
 */
public class BufferedFileData extends FileData {

	public String hashName = null;

	/** Bufferred file */
	public File content;

	/** Map image */
	public File map;

	public String gMaps;

	/** file caption */
	public String caption;

	/** file information */
	public String info;

	@Override
	public String getHash() {
		return hashName;
	}

	/**
	 * Removes the cached file and also its map image, but only when a content file is set; if
	 * content is null, the map file is left as it is.
	 */
	public void deleteData() {
		if (content != null) {
			Log.d("Netslide", "Deleting " + content + " " + getHash());
			content.delete();
			if (map != null)
				map.delete();
		}
	}

	public Uri getContentUri() {
		return Uri.fromFile(content);
	}

	public Uri getMapUri() {
		return Uri.fromFile(map);
	}

	@Override
	public String getFileReference() {
		return content.getPath();
	}

	@Override
	public JSONObject writeJSON() {

		JSONObject ret = super.writeJSON();

		try {
			ret.put("hashName", hashName);
			// Stores the canonical path, which readJSON turns back into a File. content must be
			// non-null here; otherwise the exception is caught and the whole result becomes null.
			ret.put("content", content.getCanonicalPath());
			if (map != null)
				ret.put("map", map.getCanonicalPath());
			ret.put("gMaps", gMaps);
			ret.put("caption", caption);
			ret.put("info", info);

			if (extraData != null)
				ret.put("extraData", extraData.writeJSON());

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData " + this, t);
			return null;
		}

		return ret;
	}

	@Override
	public BufferedFileData readJSON(JSONObject fd) {

		if (super.readJSON(fd) == null)
			return null;

		try {
			// content and hashName are required, so a missing key throws and readJSON returns
			// null. The map, gMaps, caption, info and extraData keys are optional.
			content = new File(fd.getString("content"));
			hashName = fd.getString("hashName");

			if (fd.has("map"))
				map = new File(fd.getString("map"));

			if (fd.has("gMaps"))
				gMaps = fd.getString("gMaps");

			if (fd.has("caption"))
				caption = fd.getString("caption");

			if (fd.has("info"))
				info = fd.getString("info");

			if (fd.has("extraData")) {
				extraData = new ExtraData()
						.readJSON(fd.getJSONObject("extraData"));
			}

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData " + fd, t);
			return null;
		}

		return this;
	}
}
