package com.landato.util;

import android.provider.Settings.Secure;
import android.util.Xml;

import com.landato.PhotoView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.NetworkInterface;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

	/**
	 * Reads a SharedPreferences XML file into a map of names to values. An empty file gives no
	 * entries.
	 */
	public static HashMap<String, String> readXml(File file) throws IOException, XmlPullParserException {
		HashMap<String, String> result = new HashMap<String, String>();
		if (file.length() == 0)
			return result;
		Reader reader = new FileReader(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getAttributeValue(null, "name");
					if (name != null) {
						// strings keep their value as text, the other types in a value attribute
						if (parser.getName().equals("string"))
							result.put(name, parser.nextText());
						else if (parser.getAttributeValue(null, "value") != null)
							result.put(name, parser.getAttributeValue(null, "value"));
					}
				}
				eventType = parser.next();
			}
		} finally {
			reader.close();
		}
		return result;
	}

	/**
	 * Puts this device's MAC address after a url's trailing "macid="; any other url is returned as
	 * it is.
	 */
	public static String setMaxbellParameters(String url) {
		if (url == null || !url.endsWith("macid="))
			return url;
		String mac = getEthAddress();
		if (mac == null)
			mac = getWifiAddress();
		return mac != null ? url + mac : url;
	}

	public static String getAndroidId() {
		return Secure.getString(PhotoView.activity.getContentResolver(), Secure.ANDROID_ID);
	}

	public static String getEthAddress() {
		return getMacAddress("eth0");
	}

	public static String getWifiAddress() {
		return getMacAddress("wlan0");
	}

	/**
	 * Gives the hardware address of a network interface as "aa:bb:cc:dd:ee:ff", or null when it
	 * has none.
	 */
	private static String getMacAddress(String interfaceName) {
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			byte[] address = networkInterface != null ? networkInterface.getHardwareAddress() : null;
			if (address == null)
				return null;
			StringBuilder mac = new StringBuilder();
			for (byte b : address) {
				if (mac.length() > 0)
					mac.append(':');
				mac.append(String.format("%02x", b));
			}
			return mac.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
