/*
 * Holds a latitude and longitude pair and turns it into display forms: a comma-separated string, a
 * geo URI, and a small map image. The map image is fetched from a static map web service and
 * cached in the buffer folder. convertToDegree parses a space-separated degrees-minutes-seconds
 * string into signed decimal degrees.
 */
package com.landato.datatypes;

import com.landato.Settings;
import com.landato.util.ImageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class GPSLocation {

	double lat, lng;

	public GPSLocation(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Expects a reference letter followed by degrees, minutes and seconds. For example, "S 33 30
	 * 36" gives 33 + 30/60 + 36/3600 = 33.51, which is negated to -33.51 for S or W. A leading
	 * minus on the degrees is dropped, so the sign comes only from the letter.
	 */
	public static float convertToDegree(String stringDMS) {
		String[] DMS;

		DMS = stringDMS.split(" ");

		float result;

		if (DMS[1].trim().startsWith("-")) {
			DMS[1] = DMS[1].trim().substring(1);
			result = Float.parseFloat(DMS[1]) + Float.parseFloat(DMS[2])
					/ 60.0F + Float.parseFloat(DMS[3]) / 3600.0F;

		} else {

			result = Float.parseFloat(DMS[1]) + Float.parseFloat(DMS[2])
					/ 60.0F + Float.parseFloat(DMS[3]) / 3600.0F;
		}
		if (DMS[0].equalsIgnoreCase("S") || DMS[0].equalsIgnoreCase("W"))
			result = -result;

		return result;
	}

	@Override
	public String toString() {
		return lat + "," + lng;
	}

	public File getMiniMap(File bufferDir) throws Exception {

		// The file name encodes the coordinates and zoom, with spaces and dots turned into
		// underscores. Each location and zoom level therefore gets its own cached image, and later
		// calls skip the download.
		String mapName = lat + "_" + lng + "map" + Settings.getMapZoom();
		mapName = Settings.getBufferFolder()
				+ mapName.replace(" ", "_").replace(".", "_");
		File ret = new File(mapName);

		if (!ret.exists()) {
			InputStream stream = null;
			try {
				URL url = new URL(
						"https://maps.googleapis.com/maps/api/staticmap?center="
								+ lat + "," + lng + "&zoom=" + Settings.getMapZoom()
								+ "&size=" + 200 + "x" + 200 + "&sensor=false");
				stream = new BufferedInputStream(url.openStream());

				ImageManager.prepareMap(ret, stream);

			} finally {
				if (stream != null)
					stream.close();// this also closes connection
			}

		}
		return ret;
	}

	public String getGMap() {
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
		return String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng);
	}

}
