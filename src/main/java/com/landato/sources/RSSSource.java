/*
 * Builds a slideshow list by downloading a feed as text and extracting image URLs, with optional
 * per-image delay and transition, from the text that follows each match of a search string.
 * doIndexing fetches and scans the feed on a background thread and passes the result to sort, and
 * copyToLocal later streams one chosen image URL to a local file. testSource checks reachability
 * on a separate TestConnection thread with a time limit. The url and filter are the only
 * configuration and round-trip through JSON.
 */
package com.landato.sources;

import android.util.Log;

import com.landato.PhotoView;
import com.landato.R;
import com.landato.Settings;
import com.landato.datatypes.FileData;
import com.landato.datatypes.UrlFileData;
import com.landato.util.ImageManager;
import com.landato.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Images listed in an RSS/XML feed
 *
 * url is where the XML can be retrieved and the filter (xmlFilter) 
 * is a search string to grab file locations and parameters. 
 * 
 * If the filter is "http", the complete image url will be fetched
 *
 */
public class RSSSource extends Source {

	String url;	
	String xmlFilter;
	
	/**
	 * Upper case because attributes are searched in the upper-cased section, so the feed's casing
	 * does not matter.
	 */
	static final String TRANS_ATT = "TRANSITION=\"";
	static final String DELAY_ATT = "DELAY=\"";
	
	public RSSSource() { 
		super();
	}
	
	public String getUrl() {
		return url;
	}

	public String getXmlFilter() {
		return xmlFilter;
	}

	public RSSSource(String name, String url,
			String xmlFilter) {
		super(name);
		this.url = url;
		this.xmlFilter = xmlFilter;		
	}
	
	@Override
	public File copyToLocal(FileData fileData, File dest) throws Exception {
		dest.createNewFile();
		URL url = new URL(((UrlFileData)fileData).url);
		// Copies in 64 KiB chunks, checking for interruption after each one, so a cancelled
		// download stops but leaves a partial file.
		byte[] buffer = new byte[65536];
		int length;
		InputStream is = url.openStream();
		FileOutputStream os = new FileOutputStream(dest);
		try { 
		    do {
		    	length = is.read(buffer);
		    	if(length > 0) {
		    		os.write(buffer, 0, length);
		        } else {
		        	break;
		        }
		        if(Thread.interrupted()) {
			        	throw new Exception("Interrupt flagged");
		        }
		    } while (true);
		} finally { 
			is.close(); 
			os.close(); 
		}
		return dest;					
	}

	@Override
	protected boolean doIndexing(final Indexing indexingLevel) {
		new Thread(new Runnable() { public void run() {
			HashSet<FileData> tmpList = new HashSet<FileData>();
			try {
				// The rewritten URL is stored back into the field, so later indexing, testSource
				// and writeJSON use it.
				url = Utils.setMaxbellParameters(url);
				URL url_ = new URL(url); 
				URLConnection yc = url_.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream())); 
				String inputLine;
				StringBuffer output = new StringBuffer();
				try {
					// readLine drops line breaks, so the whole feed becomes one string and a
					// section can span several source lines.
					while ((inputLine = in.readLine()) != null) {
						    output.append(inputLine);
					}
				} finally {
					in.close(); 
				}

				if(xmlFilter==null || xmlFilter.trim().equals("")) {
					Log.w("Netslide", "No xml filter, using default (http)");
					xmlFilter = "http";
				}
				
				int ind = 0;
				while ((ind = output.indexOf(xmlFilter, ind))>=0 && ind< output.length()) {
					// For any filter other than "http" the scan skips past the match, so the
					// section starts just after the filter text; with "http" the section begins at
					// the URL itself.
					if(!xmlFilter.equalsIgnoreCase("http"))
							ind = ind+xmlFilter.length();
					// The section ends at the first ">" or escaped "&gt;". A match with no ">"
					// after it throws in substring and ends the scan through the outer catch.
					int endInd = output.indexOf(">", ind);
					int altEndInd = output.indexOf("&gt;", ind);
					if(altEndInd>0)
							endInd = Math.min(endInd, altEndInd);
					String section = output.substring(ind, endInd);
					String sectionUpperCase = section.toUpperCase(Locale.UK);
					int sectIndEnd = ImageManager.findExtensionEnd(sectionUpperCase);
					if(sectIndEnd > -1) {
						// The URL start is the last "HTTP" at or before the extension end, which
						// picks the URL nearest the extension when a section holds several.
						int sectIndStart = sectionUpperCase.lastIndexOf("HTTP", sectIndEnd);
						//process defaults, then attributes if applicable
						int delay = (int)((Settings.getSlideShowDelay()/1000));
						int transition = Settings.getTransition();
						// Attributes are read only when Settings.defaultXmlAttributes is set; a
						// value that is not a number keeps the default.
						if(Settings.defaultXmlAttributes) {
							String delayStr = grabAttribute(sectionUpperCase, DELAY_ATT);
							if (delayStr != null) { 
								try {
									delay = Integer.parseInt(delayStr);
								} catch (Exception e) {
									Log.w("Netslide","Could not parse attribute "+DELAY_ATT + " " + delayStr);
								}
							}
							String transitionStr = grabAttribute(sectionUpperCase, TRANS_ATT);
							if (transitionStr != null) { 
								try {
									transition = Integer.parseInt(transitionStr);
								} catch (Exception e) {
									Log.w("Netslide","Could not parse attribute "+TRANS_ATT + " " + transitionStr);
								}
							}
						}
						//build urlElemet
						if(sectIndStart >= 0) {
							// Cut from the original section rather than the upper-cased copy, so
							// the URL keeps its casing.
							String imageUrl = section.substring(sectIndStart, sectIndEnd);
							UrlFileData urlFileData = new UrlFileData();
							urlFileData.url = imageUrl;
							urlFileData.type = ImageManager.getValidType(imageUrl);
							int indNameStart = imageUrl.lastIndexOf("/");
							if(indNameStart > -1) {
								urlFileData.name = imageUrl.substring(indNameStart + 1, imageUrl.length());
							} else {
								urlFileData.name = name + getSize();
							}
							urlFileData.delay = delay;
							urlFileData.transition = transition;							
							tmpList.add(urlFileData);
						}
					}
					// Moves one past the current position so the next indexOf finds the following
					// match.
					ind = ind+1;
				}
			} catch (Exception e) { 
				// For a promo source any failure is shown to the user and closes the activity.
				// Either way, sort still runs below with the items found before the error.
				if(Settings.promoSource!=null) {
					Settings.showMessage(R.string.promoNetError, true);
					PhotoView.activity.finish(); 
				}
				Log.e("Netslide","Bad input " + e); }
			sort(tmpList, indexingLevel);
		}}).start();
		return true;
	}

	/**
	 * Grab content between XX=" and next "
	 * 
	 * @param content
	 * @param attName
	 * @return
	 */
	private String grabAttribute(String content, String attName) {
		// Uses the last occurrence, so a repeated attribute takes its final value. For example, a
		// section ending in DELAY="7" yields "7". With no closing quote, substring throws, and
		// that ends the whole scan.
		int transDelayStartInd = content.lastIndexOf(attName);
		String val = null;
		if(transDelayStartInd > - 1 ) {
			int transDelayEndInd = content.indexOf("\"", attName.length()+transDelayStartInd);
			val = content.substring(attName.length()+transDelayStartInd, transDelayEndInd);
		}
		return val;
	}

	@Override
	public String testSource() {
		// Runs the check on its own thread so the wait can be bounded by the timeout below.
		TestConnection testCon = new TestConnection();
		testCon.start();
		try {
			// Waits at most 60 s. Result stays null on success; a test still running then has
			// failed.
			testCon.join(60000);
			if (testCon.isAlive())
				testCon.result = "No answer within 60 s";
		} catch (InterruptedException e) {
			testCon.result = e.toString();
		}
		return testCon.result;
	}

	@Override
	protected boolean isInnerConfigured() {
		// A blank URL counts as unconfigured; the filter may be empty, since indexing falls back
		// to "http".
		return ( (url != null) && !url.trim().equals(""));
	}

	@Override
	public String toString() {
		return url + " " + xmlFilter;
	}

	@Override
	public JSONObject writeJSON(boolean withListings) {
		JSONObject object = super.writeJSON(withListings);
		try {
			object.put("url", url);
			object.put("xmlFilter", xmlFilter);
		} catch (JSONException jsone) {
			Log.e("Netslide","Could not write JSON",jsone);
		}
		return object;
	}

	@Override
	public RSSSource readJSON(JSONObject object, boolean withListings) {
		// Returns null if "url" or "xmlFilter" is missing, after the base fields have already been
		// read.
		super.readJSON(object, withListings); 
		try {
			url = object.getString("url");
			xmlFilter = object.getString("xmlFilter");
		} catch(Throwable t) {
			Log.w("Netslide","Failed to read JSON fileData " + object,t);
			return null;
		}
		return this;
	}

	@Override
	protected JSONObject writeJSONFileData(FileData fd) {
		return ((UrlFileData)fd).writeJSON();
	}

	@Override
	protected FileData readJSONFileData(JSONObject object) {
		return new UrlFileData().readJSON(object);
	}

	/**
	 * Opens and closes a connection to the current url. result stays null on success or holds the
	 * exception text, and it is volatile so the waiting thread sees the value written here.
	 */
	public class TestConnection extends Thread {
		public volatile String result = null;

		@Override
		public void run() {
			try {
					URL urlCon = new URL(url); 
					URLConnection yc = urlCon.openConnection(); 
					yc.getInputStream().close();
			} catch (Exception e) {
				result = e.toString();
			}
		}
	}	
}
