/*
 * Holds one configured trigger: a type, plus an hour and quarter used by the time types. Equality
 * and ordering look only at the type, and the record round-trips through JSON.
 */
package com.landato.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a system event for which netslide can be configured to react.
 */
public class Trigger implements Comparable {

	public static final int START_TIME = 0;
	public static final int END_TIME = 1;
	public static final int BATT_CHARGING = 3;
	public static final int BATT_LOW = 4;
	public static final int BOOTED = 5;

	public int type;
	boolean start;
	public int hour;
	/**
	 * Quarter of the hour; the alarm code multiplies it by 15 for minutes.
	 */
	public int quarter;

	public Trigger(int hour, int quarter, boolean start) {
		this.hour = hour;
		this.quarter = quarter;
		this.start = start;
		if (start)
			type = START_TIME;
		else
			type = END_TIME;
	}

	public Trigger(int type) {
		this.type = type;
	}

	public Trigger(int type, int hour, int quarter) {
		this.type = type;
		this.hour = hour;
		this.quarter = quarter;
	}

	@Override
	public String toString() {
		return "Trigger: " + type;
	}

	@Override
	public boolean equals(Object o) {
		// Time is ignored, so any two start-time triggers are equal.
		return (o instanceof Trigger && ((Trigger) o).type == type);
	}

	/**
	 * Hour and minute are read only for time types, else -1. Returns null when a key is missing.
	 */
	public static Trigger readFromJSON(JSONObject e) {
		Trigger t = null;
		try {
			int type = e.getInt("type");
			int hour = -1, minute = -1;
			if (type == START_TIME || type == END_TIME) {
				hour = e.getInt("hour");
				minute = e.getInt("minute");
			}
			t = new Trigger(type, hour, minute);
		} catch (JSONException ex) {
			Log.e("Netslide", "Error reading JSON " + e, ex);
		}
		return t;
	}

	public JSONObject writeJSON() {
		JSONObject e = null;
		try {
			e = new JSONObject();
			e.put("type", type);
			e.put("hour", hour);
			// Stored under the minute key, which readFromJSON reads back into quarter.
			e.put("minute", quarter);
		} catch (JSONException ex) {
			Log.e("Netslide", "Error writing JSON " + this, ex);
		}
		return e;
	}

	@Override
	public int compareTo(Object arg0) {
		// Descending by type. Equal types compare as 0, so a sorted set keeps one trigger per
		// type.
		return ((Trigger) arg0).type - type;
	}
}
