/*
 * Carries optional per-file metadata: a location, a date, a caption and info. Only the location is
 * written, as separate "lat" and "lng" numbers. readJSON rebuilds a GPSLocation only when both
 * keys are present, and it returns null if a value fails to parse.
 */
package com.landato.datatypes;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class ExtraData {

	public GPSLocation location;

	public Date date;

	public String caption;

	public String info;

	public Object writeJSON() {
		JSONObject ret = new JSONObject();
		try {
			if (location != null) {
				ret.put("lat", location.lat);
				ret.put("lng", location.lng);
			}
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to write JSON extraData " + this, t);
			return null;
		}

		return ret;
	}

	public ExtraData readJSON(JSONObject ld) {

		try {
			if (ld.has("lat") && ld.has("lng")) {
				double lat = ld.getDouble("lat"), lng = ld.getDouble("lng");
				location = new GPSLocation(lat, lng);
			}
		} catch (Throwable t) {
			Log.w("Netslide", "Failed to read JSON extraData " + ld, t);
			return null;
		}

		return this;
	}
}
