/*
 * Fetches an RSS feed on a new thread and collects the text of chosen child elements inside item
 * elements into one ticker string, which it hands to the photo view. Configured element names map
 * to the separator written before their text. Parsing stops after the configured number of items
 * or at the end of the document, and any failure is only logged.
 */
package com.landato.util;

import android.util.Log;

import com.landato.PhotoView;
import com.landato.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSTicker {

	public static void getTicker(final PhotoView photoView, final String url) {
		if (url != null && url.length() > 8) {
			new Thread(new Runnable() {
				public void run() {
					StringBuffer tickText = new StringBuffer();
					int msgCount = 0;
					HashMap<String, String> contentTags = new HashMap<String, String>();
					// The setting alternates name and separator. Example: title, | ,description
					// maps title to " | " (untrimmed) and description to the default " - ".
					String tagsStr[] = Settings.getTickerTags().split(",");
					String tmpTagName, tagName = null;
					for (int i = 0; i < tagsStr.length; i += 2) {
						tagName = tagsStr[i].trim();
						// use any second element as a separator
						String sep = " - ";
						if (i + 1 < tagsStr.length) {
							sep = tagsStr[i + 1];
						}
						contentTags.put(tagName, sep);
					}

					int maxMessages = Settings.getTickerMsgs();
					Log.d("Netslide", maxMessages + " Rss url: " + url + " with tags " + contentTags);
					try {
						URL feedUrl = new URL(url);
						URLConnection yc = feedUrl.openConnection();
						// The whole response is buffered with line breaks dropped before parsing.
						BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
						StringBuffer output = new StringBuffer();
						String inputLine;
						try {
							while ((inputLine = in.readLine()) != null)
								output.append(inputLine);
						} finally {
							in.close();
						}
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(output.toString()));
						int eventType = xpp.getEventType();
						boolean inItem = false;
						tagName = null;
						String sep;
						boolean firstMsg = true;
						while (eventType != XmlPullParser.END_DOCUMENT) {

							switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								tmpTagName = xpp.getName();
								// check for specific rss event
								if (tmpTagName.equals("item")) {
									inItem = true;
								} else if (inItem) {
									tagName = xpp.getName();
								}
								break;
							case XmlPullParser.END_DOCUMENT:
								break;
							case XmlPullParser.TEXT:
								if (tagName != null) {
									sep = contentTags.get(tagName);
									// The separator goes before every piece except the very first,
									// and comes from the element whose text is being added.
									if (sep != null) {
										if (firstMsg)
											firstMsg = false;
										else
											tickText.append(sep);
										String text = xpp.getText();
										// clean out any remaining html
										text = text.replaceAll("\\<.*?\\>", "");
										tickText.append(text);
									}
								}
								break;
							case XmlPullParser.END_TAG:
								// Reset on every closing tag, so text after a nested child closes
								// is not collected.
								tagName = null;
								tmpTagName = xpp.getName();
								if (tmpTagName.equals("item")) {
									inItem = false;
									msgCount++;
									// Stops early once maxMessages items have closed and publishes
									// what was gathered.
									if (msgCount >= maxMessages) {
										photoView.setTicker(tickText.toString());
										return;
									}
								}
								break;
							}
							eventType = xpp.next();
						}
						photoView.setTicker(tickText.toString());
					} catch (Exception e) {
						Log.e("Netslide", "Bad ticker input " + url + " " + e);
					}
				}
			}).start();
		}

	}
}
