/*
 * Base for slideshow file metadata: name, date, type, delay, transition and optional ExtraData.
 * Subclasses supply getFileReference, and identity derives from it. getHash digests the class name
 * plus the reference, and hashCode and equals build on that, so two entries of the same class with
 * the same reference compare equal. writeJSON and readJSON handle the shared fields and return
 * null on failure, which lets subclass overrides stop early.
 */
package com.landato.datatypes;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Meta data for a slideshow file.
 * 
 */
public abstract class FileData {

	public String name = null;

	public Date date = null;

	public static final int TYPE_IMAGE = 0, TYPE_VIDEO = 1;
	public int type = -1;

	public int delay = -1;

	public int transition = -1;

	public ExtraData extraData = null;

	/**
	 * Shared MD5 digest. It stays null if the algorithm is unavailable, and getHash then builds a
	 * name from the class name and the reference's hashCode.
	 */
	static MessageDigest md = null;
	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	};

	public abstract String getFileReference();

	@Override
	public String toString() {
		return getFileReference();
	}

	@Override
	public int hashCode() {
		return getHash().hashCode();
	}

	public String getHash() {
		String hash = null;
		if (md == null)
			hash = getClass().getName() + getFileReference().hashCode();
		else
			try {
				hash = Base64
						.encodeToString(
								md.digest((getClass().getName() + getFileReference())
										.getBytes()), Base64.NO_PADDING
										| Base64.NO_WRAP);
				// Replacing slash, equals and plus with X leaves only letters and digits in the
				// hash.
				hash = hash.replace("/", "X").replace("=", "X")
						.replace("+", "X");
			} catch (Exception e) {
				// If digesting throws, the hash falls back to the Base64-encoded name. When name
				// is also null, it uses the object identity, which makes the hash unique to this
				// instance.
				if (name != null)
					hash = Base64.encodeToString(name.getBytes(),
							Base64.NO_PADDING | Base64.NO_WRAP);
				else
					hash = "x" + System.identityHashCode(this);
			}
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		String refHash = ((FileData) o).getHash();
		try {
			ret = getHash().equals(refHash);
		} catch (Exception e) {
			Log.e("Netslide", "Failed equals check", e);
		}
		return ret;
	}

	public JSONObject writeJSON() {

		JSONObject ret = new JSONObject();
		try {

			if (date != null)
				ret.put("date", date.getTime());
			ret.put("name", name);
			ret.put("type", type);

		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON fileData " + this, t);
			return null;
		}

		return ret;
	}

	public FileData readJSON(JSONObject fd) {

		try {

			if (fd.has("date"))
				date = new Date(fd.getLong("date"));

			// name and type are required keys. date is optional and stored as epoch milliseconds.
			name = fd.getString("name");
			type = fd.getInt("type");
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON fileData " + fd, t);
			return null;
		}

		return this;
	}
}
