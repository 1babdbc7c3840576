/*
 * Holds the app's configuration as static state. A fixed product level picks defaults and feature
 * gates when the class loads, and typed getters and setters read and write one SharedPreferences
 * store named currentPrefs while holding a lock on that object. init must run once before any
 * preference accessor: it may first download a remote preferences file over the local one, then
 * opens the preferences, records screen size and date formats, loads sources and triggers from
 * JSON strings kept in the preferences, and prepares a Dropbox session. save writes sources and
 * triggers back as JSON arrays, while a source with its full listings is kept separately under
 * lastSource.
 */
package com.landato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.landato.sources.Source;
import com.landato.util.Trigger;
import com.landato.util.TriggerManager;
import com.landato.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Settings {
	/**
	 * Product tiers ordered by levelCode, so a feature gate is a plain integer comparison: Lite is
	 * 0 and Maxbell is 4.
	 */
	public enum Level {
		Lite(0), Pro(1), Spi(2), Biz(3), Maxbell(4);
		/**
		 * Compared with >= in enoughLevelToUse and enoughLevelToSee. The enum's declaration order
		 * is never consulted, so this code alone defines the ranking.
		 */
		int levelCode = 0;

		Level(int code) {
			this.levelCode = code;
		}
	};

	protected static final String APP_URL = "https://play.google.com/store/apps/details?id=com.landato.netslide.paid";

	/**
	 * Declared false but set by the static block below; with the Lite level it ends up true.
	 */
	public static boolean withAds = false;
	public final static String promoUrl = null;
	public final static Source promoSource = null;
	
	/**
	 * Filled in by the static block for the current level and passed to AppKeyPair in init; the
	 * Spi branch also assigns them.
	 */
	private static String APP_KEY = null;
	private static String APP_SECRET = null;
	/**
	 * Values that getSorting parses from the stored "sorting" string; the default "0" is
	 * SORTING_NONE.
	 */
	public final static int SORTING_NONE = 0;
	public final static int SORTING_DATE = 1;
	public final static int SORTING_FILE = 2;

	/**
	 * Codes that getTransition parses from the stored "transition" string; NO_TRANSITION (-1) is
	 * the default when nothing is stored.
	 */
	public final static int NO_TRANSITION = -1;
	public final static int FADE_TRANSITION = 0;
	public final static int VERTICAL_SLIDE_TRANSITION = 1;
	public final static int HORIZONTAL_SLIDE_TRANSITION = 2;
	public final static int VERTICAL_SHRINK_TRANSITION = 3;
	public final static int HORIZONTAL_SHRINK_TRANSITION = 4;
	public final static int RANDOM_TRANSITION = 5;
	public final static int NUM_TRANSITIONS = 5;

	public final static String INTENT_ACTION_PREFIX = "netslide_";
	/**
	 * Both are assigned in init from the platform's locale-aware formats, so formatDate throws
	 * NullPointerException if called before init.
	 */
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	public static final String TAG = "Netslide";
	/**
	 * Set from DisplayMetrics in init and left at 0 until then.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * The single switch that selects every tier-dependent default and gate below; with Lite,
	 * enoughLevelToUse(Level.Pro) is false because 0 >= 1 fails.
	 */
	private static final Settings.Level level = Level.Lite;
	public static boolean macAddressRssConfigAllowed = false;
	/**
	 * Each ...ConfigAllowed field names the lowest level at which that setting is enabled, checked
	 * through enoughLevelToUse or enoughLevelToSee. For example, bufferSizeConfigAllowed is Biz
	 * (3), so a Lite build (0) may not use it.
	 */
	public static Level deleteCacheExitConfigAllowed = Level.Spi;
	public static Level bufferSizeConfigAllowed = Level.Biz;
	public static Level maxFileMBConfigAllowed = Level.Pro;
	public static Level bootTriggerConfigAllowed = Level.Pro;
	public static Level refreshRateConfigAllowed = Level.Biz;
	public static Level showBackgroundTextConfigAllowed = Level.Pro;
	public static Level editBackgroundTextConfigAllowed = Level.Biz;
	public static Level cycleSourcesCheckboxConfigAllowed = Level.Pro;
	public static Level remoteConfigAllowed = Level.Biz;
	public static Level externalVideoPlayerConfigAllowed = Level.Pro;
	public static Level colorsConfigAllowed = Level.Pro;
	public static Level tickerConfigAllowed = Level.Biz;

	/**
	 * Starts false and is switched on by every branch of the static block except Spi.
	 */
	public static boolean advancedConfigAllowed = false;
	public static boolean defaultXmlAttributes = false;
	private static boolean defaultDeleteCacheExit = true;
	private static String defaultBufferSize = "20";
	private static String defaultMaxFileMB = "50";
	/**
	 * Built from the level name at class load, giving "NETSLIDE LITE" for Lite; the Maxbell branch
	 * below replaces it.
	 */
	private static String defaultBackgroundText = "NETSLIDE "+level.toString().toUpperCase(Locale.ENGLISH);
	private static boolean defaultShowVideos = true;
	private static String defaultRefreshRate = "0";
	private static int defaultBackgroundColor = Color.BLACK;
	private static int defaultTextColor = Color.GRAY;
	private static String defaultRemoteUrlConfig = null;
	private static int defaultTickerTextSize = 40;

	static {
		// Runs after the field initializers above, because static initializers execute in textual
		// order, so each branch overrides the declared defaults for its level. A case that leaves
		// a field untouched keeps the declared value.
		switch (level) {
		case Lite: {
			withAds = true;			
			advancedConfigAllowed = true;
			defaultBufferSize = "10";
			defaultMaxFileMB = "20";
			macAddressRssConfigAllowed = false;

			defaultDeleteCacheExit = true;
			APP_KEY = "DROPBOX_APP_KEY_LITE";
			APP_SECRET = "DROPBOX_APP_SECRET_LITE";
			break;
		}
		case Pro: {
			withAds = false;
			advancedConfigAllowed = true;
			defaultBufferSize = "25";
			defaultMaxFileMB = "69";
			defaultDeleteCacheExit = true;
			macAddressRssConfigAllowed = false;
			APP_KEY = "DROPBOX_APP_KEY_PRO";
			APP_SECRET = "DROPBOX_APP_SECRET_PRO";
			break;
		}
		// Spi changes only ads and keys, so advancedConfigAllowed stays false and the buffer,
		// file-size and cache defaults keep their declared values.
		case Spi: {
			withAds = false;
			APP_KEY = "DROPBOX_APP_KEY_SPI";
			APP_SECRET = "DROPBOX_APP_SECRET_SPI";
			break;
		}
		case Biz: {
			withAds = false;
			advancedConfigAllowed = true;
			defaultBufferSize = "50";
			defaultMaxFileMB = "99";
			defaultDeleteCacheExit = false;
			macAddressRssConfigAllowed = false;
			defaultShowVideos = true;
			APP_KEY = "DROPBOX_APP_KEY_BIZ";
			APP_SECRET = "DROPBOX_APP_SECRET_BIZ";
			break;
		}
		// The only branch that turns on XML attributes, MAC-address RSS configuration and a
		// non-zero refresh rate. showControls returns false only for this level.
		case Maxbell: {
			withAds = false;
			advancedConfigAllowed = true;
			defaultXmlAttributes = true;

			defaultRefreshRate = "5";
			defaultBackgroundColor = Color.BLACK;
			defaultTextColor = Color.YELLOW;
			defaultBufferSize = "50";
			defaultMaxFileMB = "99";
			defaultDeleteCacheExit = false;
			macAddressRssConfigAllowed = true;
			defaultBackgroundText = "ACME SIGNAGE";
			defaultShowVideos = true;
			APP_KEY = "DROPBOX_APP_KEY_MAXBELL";
			APP_SECRET = "DROPBOX_APP_SECRET_MAXBELL";
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * True when the running level is at least the required one; for example Lite against Pro is 0
	 * >= 1, which is false.
	 */
	public static boolean enoughLevelToUse(Level allowedLevel) {
		return level.levelCode >= allowedLevel.levelCode;
	}

	// settings allowed up to Pro are visible at every level
	public static boolean enoughLevelToSee(Level allowedLevel) {
		// The second clause makes any gate at Pro or below visible even when it cannot be used.
		// With Lite, Pro gates are visible, while Biz gates such as remoteConfigAllowed are hidden
		// because both clauses fail (0 >= 3 and 3 <= 1).
		return level.levelCode >= allowedLevel.levelCode
				|| allowedLevel.levelCode <= Level.Pro.levelCode;
	}

	private final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Created once in init from APP_KEY and APP_SECRET; later init calls keep the existing
	 * instance.
	 */
	public static DropboxAPI<AndroidAuthSession> mDBApi;

	// R
	public static R.id RID;
	public static R.layout LAY;
	public static R.array ARR;
	public static R.string STR;
	public static R.drawable DRW;

	/**
	 * One shared generator for the whole app rather than a new one per use.
	 */
	public static Random rnd = new Random();
	public static final String testDevice = null;

	public static final float promoRatio = 0.30f;
	static final int TUTORIAL_CREATE_SOURCE = 0;
	static final int TUTORIAL_TYPE_SOURCE = 1;
	static final int TUTORIAL_NAME_SOURCE = 2;
	static final int TUTORIAL_SET_SOURCE = 3;
	static final int TUTORIAL_FINISH = 4;
	static final int TUTORIAL_BACK = 5;
	/**
	 * Written to the "version" preference on first run; a different stored value makes init show
	 * the settingsVersion toast.
	 */
	private static final String SETTINGS_VERSION = "0";
	static final int MIN_AD_DELAY = 420000;
	/**
	 * One-shot flag: set by setIndexingPropertyChanged and cleared by the first
	 * isIndexingPropertyChanged call that sees it.
	 */
	private static boolean reindexNeeded = false;
	public static boolean preloadMiniMap = false;
	public static boolean switchLocationOnAllShown = false;
	/**
	 * Parses and formats EXIF-style timestamps, with colons between the date parts and a space
	 * before the time.
	 */
	private static SimpleDateFormat exifDateFormat = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss");
	// Application
	private static TreeSet<Trigger> triggers;

	/**
	 * Ordered list of configured sources; it is null until load runs loadSources, and list
	 * positions are what getSource(int) and saveLastSourcePosition refer to.
	 */
	private static ArrayList<Source> sources;
	/**
	 * Computed once at class load from the external storage root and ends in a slash, so callers
	 * can append file names directly.
	 */
	private static String bufferFolder = Environment.getExternalStorageDirectory().getPath() + "/netslideBuffer/";

	// User properties
	private static SharedPreferences syncPrefs;

	/**
	 * Guards init so its body runs only once per process; it is set true after the first pass.
	 */
	public static Boolean inited = false;

	public static SimpleDateFormat getExifDateFormat() {
		return exifDateFormat;
	}

	/**
	 * A null date means now. The output is the date format, one space, then the time format, both
	 * taken from the system settings in init.
	 */
	public static String formatDate(Date date) {
		if (date == null)
			date = new Date();
		return new StringBuilder(dateFormat.format(date)).append(" ").append(
				timeFormat.format(date)).toString();
	}

	/**
	 * Every level except Maxbell shows the controls.
	 */
	public static boolean showControls() {
		return level != Level.Maxbell;
	}
	/**
	 * Returns bold HTML-like text: "<b>NetSlideshow Lite " plus the installed versionName, then
	 * "</b><br>". Maxbell adds a second line of device identifiers.
	 */
	public static String getVersionName() {
		StringBuffer result = new StringBuffer();
		try {
			result.append("<b>");
			result.append("NetSlideshow ");
			result.append(level);
			result.append(" ");
			// Depends on PhotoView.activity being set. If the package lookup throws
			// NameNotFoundException, the message is logged and the text built up to that point is
			// returned without its closing tags.
			result.append(PhotoView.activity.getPackageManager()
					.getPackageInfo(PhotoView.activity.getPackageName(), 0).versionName);
			if (level == Level.Maxbell) {
				result.append("<br>");
				result.append("AndroidId: " + Utils.getAndroidId() + " Ethernet: " + Utils.getEthAddress() + " Wifi: " + Utils.getWifiAddress());
			}
			result.append("</b><br>");
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(Settings.TAG, e.getMessage());
		}
		return result != null ? result.toString() : Settings.TAG;
	}

	public static boolean getPlayAudio() {
		// Every preference accessor locks syncPrefs, which is null until init assigns it, so any
		// of them called earlier throws NullPointerException on the synchronized statement.
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("playAudio", true);
		}
	}

	public static void setPlayAudio(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("playAudio", val).commit();
		}
	}

	public static String getExternalVideoPackage() {
		synchronized (syncPrefs) {
			return syncPrefs.getString("externalVideoPackage", null);
		}
	}

	public static void setExternalVideoPackage(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("externalVideoPackage", val).commit();
		}
	}

	public static boolean isExternalVideoPlayer() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("externalVideoPlayer", false);
		}
	}

	public static void setExternalVideoPlayer(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("externalVideoPlayer", val).commit();
		}
	}

	/**
	 * Squares the stored slider progress and divides by 5 with integer division: the Lite default
	 * of 10 gives 100 / 5 = 20, and any progress below 3 gives 0.
	 */
	public static int scaleBufferSizeProgress(int progress) {
		return progress * progress / 5;
	}

	/**
	 * Maps progress p to (p + 1) * 2, so 0 gives 2 and the Lite default of 20 gives 42.
	 */
	public static int scaleFileSizeProgress(int progress) {
		return (progress+1) * 2;
	}

	/**
	 * The value is stored as a string and parsed here; a non-numeric stored string throws
	 * NumberFormatException to the caller.
	 */
	public static int getBufferSizeProgress() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("buffer_size", defaultBufferSize));
		}
	}

	public static int getMaxFileSizeProgress() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("maxfile_size", defaultMaxFileMB));
		}
	}

	/**
	 * Returns the scaled value, not the raw progress that setBufferSize stores.
	 */
	public static int getBufferSize() {
		return scaleBufferSizeProgress(getBufferSizeProgress());
	}

	public static void setBufferSize(Integer val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("buffer_size", val.toString())
			.commit();
		}
	}

	/**
	 * Converts the scaled value to bytes. The Lite default of 20 gives 42 * 1024 * 1024 =
	 * 44040192, and the int result stays in range only while progress is at most 1022.
	 */
	public static int getMaxFileSize() {
		return scaleFileSizeProgress(getMaxFileSizeProgress()) * 1024 * 1024;
	}

	public static void setMaxFileSize(Integer val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("maxfile_size", val.toString())
			.commit();
		}
	}

	/**
	 * Stored as text so that getRefreshRate can parse it the same way the defaults are parsed.
	 */
	public static void setRefreshRate(Integer val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("refreshRate", val.toString())
			.commit();
		}
	}

	public static int getRefreshRate() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("refreshRate", defaultRefreshRate));
		}
	}

	public static void setTickerMsgs(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("tickerMessages", val).commit();
		}
	}

	/**
	 * Parses the stored text, so setTickerMsgs must be given a numeric string or this throws
	 * NumberFormatException; the default is 5.
	 */
	public static int getTickerMsgs() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("tickerMessages", "5"));
		}
	}

	/**
	 * The default is a comma-separated list mixing field names with separator text.
	 */
	public static String getTickerTags() {
		synchronized (syncPrefs) {
			return syncPrefs.getString("tickerTag", "title, : , description, -");
		}
	}

	public static void setTickerTags(String tags) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("tickerTag", tags).commit();
		}
	}

	public static String getTickerUrl() {
		synchronized (syncPrefs) {
			return syncPrefs.getString("tickerUrl", "");
		}
	}

	public static void setTickerUrl(String url) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("tickerUrl", url).commit();
		}
	}

	/**
	 * A fraction of the screen; the default 0.75 stands for three quarters of the way along.
	 */
	public static float getTickerRelativePosition() {
		synchronized (syncPrefs) {
			return syncPrefs.getFloat("tickerPosition", 0.75f);
		}
	}

	public static void setTickerRelativePosition(float pos) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putFloat("tickerPosition", pos).commit();
		}
	}

	public static int getTickerBackgroundColor() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("tickerBackgroundColor", defaultBackgroundColor);
		}
	}

	public static void setTickerBackgroundColor(int color) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("tickerBackgroundColor", color).commit();
		}
	}

	public static int getTickerTextColor() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("tickerTextColor", defaultTextColor);
		}
	}

	public static void setTickerTextColor(int color) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("tickerTextColor", color).commit();
		}
	}

	public static int getTickerTextSize() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("tickerTextSize", defaultTickerTextSize);
		}
	}

	public static void setTickerTextSize(int size) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("tickerTextSize", size).commit();
		}
	}
	
	public static int getOrientation() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("orientation", 0);
		}
	}

	public static void setOrientation(int o) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("orientation", o).commit();
		}
	}

	public static int getBackgroundColor() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("backgroundColor", defaultBackgroundColor);
		}
	}

	public static void setBackgroundColor(int color) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("backgroundColor", color).commit();
		}
	}

	public static int getTextColor() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("textColor", defaultTextColor);
		}
	}

	public static void setTextColor(int color) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("textColor", color).commit();
		}
	}

	/**
	 * Parsed from text; the default "0" maps to SORTING_NONE.
	 */
	public static int getSorting() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("sorting", "0"));
		}
	}

	public static void setSorting(String sorting) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("sorting", sorting).commit();
		}
	}

	public static boolean isShowBackgroundText() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("bckgroundTextShow", true);
		}
	}

	public static void setShowBackgroundText(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("bckgroundTextShow", val).commit();
		}
	}

	public static String getBackgroundText() {
		synchronized (syncPrefs) {
			return syncPrefs.getString("bckgroundText", defaultBackgroundText);
		}
	}

	public static void setBackgroundText(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("bckgroundText", val).commit();
		}
	}

	/**
	 * The delay is kept as a string and parsed as a long; the default is 10000.
	 */
	public static long getSlideShowDelay() {
		synchronized (syncPrefs) {
			String str = syncPrefs.getString("slideshow_delay", "10000");
			return Long.parseLong(str);
		}
	}

	public static void setSlideShowDelay(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("slideshow_delay", val).commit();
		}
	}

	public static String getMapZoom() {
		synchronized (syncPrefs) {
			return syncPrefs.getString("mini_map_zoom", "7");
		}
	}

	public static void setMapZoom(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("mini_map_zoom", val).commit();
		}
	}

	/**
	 * Stores the code as a string, with NO_TRANSITION (-1) as the default, so setTransition must
	 * receive the decimal text of one of the transition constants.
	 */
	public static int getTransition() {
		synchronized (syncPrefs) {
			String value = syncPrefs.getString("transition",
					Integer.toString(NO_TRANSITION));
			return Integer.parseInt(value);
		}
	}

	public static void setTransition(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("transition", val).commit();
		}
	}

	public static boolean isShowInfo() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("show_file_details", false);
		}
	}

	public static void setShowInfo(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("show_file_details", val).commit();
		}
	}

	public static boolean isDeleteCacheOnExit() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("delete_cache_exit", defaultDeleteCacheExit);
		}
	}

	public static void setDeleteCacheOnExit(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("delete_cache_exit", val).commit();
		}
	}

	public static boolean isShowCaption() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("show_caption", false);
		}
	}

	public static void setShowCaption(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("show_caption", val).commit();
		}
	}

	public static boolean isShowVideos() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("show_videos", defaultShowVideos);
		}
	}

	public static void setShowVideos(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("show_videos", val).commit();
		}
	}

	public static boolean isForceInitialReindex() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("forceReindex", false);
		}
	}

	public static void setForceReindex(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("forceReindex", val).commit();
		}
	}

	public static boolean isCycleSources() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("cycle_sources", false);
		}
	}

	public static void setCycleSources(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("cycle_sources", val).commit();
		}
	}

	public static boolean isStretch() {
		synchronized (syncPrefs) {
			return syncPrefs.getBoolean("stretch", false);
		}
	}

	public static void setStretch(boolean val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putBoolean("stretch", val).commit();
		}
	}

	/**
	 * Steps run from 0 up to TUTORIAL_BACK (5); -1, written by doTutorial, means the tutorial is
	 * over.
	 */
	public static int getTutorialStep() {
		synchronized (syncPrefs) {
			return Integer.parseInt(syncPrefs.getString("tutorialStep", "0"));
		}
	}

	public static void setTutorialStep(String val) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putString("tutorialStep", val).commit();
		}
	}

	/**
	 * Reading consumes the flag: after one true result, later calls return false until
	 * setIndexingPropertyChanged is called again.
	 */
	public static boolean isIndexingPropertyChanged() {
		boolean res = reindexNeeded;
		if (reindexNeeded)
			reindexNeeded = false;
		return res;
	}

	public static void setIndexingPropertyChanged() {
		Settings.reindexNeeded = true; 
	}

	/**
	 * Copies the contents of one file into another.
	 *
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(File src, File dst) throws IOException {
		// Opened before the try, so if this constructor throws, nothing needs closing. If the
		// output file cannot be opened, the finally block still closes the input.
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of file; an empty source
			// produces an empty destination.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Blocks the calling thread until a background download finishes, then leaves the fetched
	 * preferences in place of the app's currentPrefs.xml. init calls it before opening
	 * SharedPreferences, so the new values are the ones that get loaded.
	 */
	public static void retrieveRemoteConfig() {
		// Returns at once unless the remote-config gate is visible at this level; with Lite and a
		// Biz gate, nothing is fetched.
		if (!Settings.enoughLevelToSee(Settings.remoteConfigAllowed))
			return;
		// Network access runs on this separate thread, but join below makes the caller wait for it
		// anyway.
		Thread configFetcher = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(Settings.TAG, "Retrieving remote configuration");

				String remoteUrl = null;

				// backup current prefs
				File prefsPath = new File(Environment.getExternalStorageDirectory().getPath()+"/netslidePrefs");
				// Creates the external folder that holds both the backup and the remote file;
				// mkdirs does nothing if the folder already exists.
				prefsPath.mkdirs();
				File backupPrefsFile = new File(prefsPath+"/backupPrefs");

				File currentPrefsPath = new File(PhotoView.activity.getApplicationInfo().dataDir + "/shared_prefs/");
				currentPrefsPath.mkdirs();
				// currentPrefs.xml under shared_prefs is the file that Android uses to store the
				// "currentPrefs" SharedPreferences opened in init.
				File currentPrefsFile = new File(PhotoView.activity.getApplicationInfo().dataDir + "/shared_prefs/currentPrefs.xml");
				try {
					currentPrefsFile.createNewFile();
					// createNewFile first ensures the file exists, so an empty current-preferences
					// file still produces a (possibly empty) backup before anything is
					// overwritten.
					Settings.copy(currentPrefsFile, backupPrefsFile);
				} catch (IOException e) {
					Log.e(Settings.TAG, "Unable to backup current preferences", e);
				}

				File remotePrefsFile = new File(prefsPath+"/remotePrefs");
				try {
					remotePrefsFile.createNewFile();
					// A remotePrefs file left by an earlier fetch is parsed for its own
					// "remoteUrl" entry; an empty file skips parsing.
					if (remotePrefsFile.length() > 0) {
						HashMap<String, String> remotePrefsValues = Utils.readXml(remotePrefsFile);
						remoteUrl = remotePrefsValues.get("remoteUrl");
					}
					if ((remoteUrl == null || remoteUrl.length() < 5)
							|| !(remoteUrl.startsWith("http://") || remoteUrl.startsWith("https://"))) {
						remoteUrl = Settings.defaultRemoteUrlConfig;
					}
				} catch (Exception e) {
					Log.e(Settings.TAG, "Unable to prepare remote preferences", e);
				}

				// fetch remote preferences
				if (remoteUrl != null && remoteUrl.length() >= 5) {
					// Ensures the URL ends in macid= before Utils.setMaxbellParameters is applied
					// to it.
					if (!remoteUrl.endsWith("macid="))
						remoteUrl += "?macid=";
					try {
						remoteUrl = Utils.setMaxbellParameters(remoteUrl);
						InputStream is = null;
						OutputStream os = null;
						boolean success = false;
						try {
							// The response streams into remotePrefsFile in 64 KiB chunks; success
							// is set only if the whole copy finishes without an exception.
							byte[] buffer = new byte[65536];
							is = new URL(remoteUrl).openConnection()
									.getInputStream();
							os = new FileOutputStream(remotePrefsFile);
							int read;
							while ((read = is.read(buffer)) > 0) {
								os.write(buffer, 0, read);
							}
							success = true;
						} catch (Exception e) {
							Log.e(Settings.TAG, "Failed to fetch prefs from server");
						} finally {
							if (is != null)
								is.close();
							if (os != null)
								os.close();
						}
						// The downloaded file replaces currentPrefs.xml only if it holds more than
						// 5 bytes. Otherwise the local preferences stay as they were, though
						// remotePrefsFile keeps the short response.
						if (success && remotePrefsFile.length() > 5) {
							try {
								copy(remotePrefsFile, currentPrefsFile);
							} catch (IOException e) {
								Log.e(Settings.TAG, "Unable to prepare current preferences", e);
							}
							Log.i(Settings.TAG, "Remote config copied locally");
						} else {
							Log.i(Settings.TAG, "Remote config not copied (empty)");
						}
					} catch (Exception e) {
						Log.w(Settings.TAG, "Unable to set remote config " + e, e);
					}
				}
			}
		});
		// The progress indicator is shown after the thread starts and hidden only once join
		// returns. An interrupt while waiting ends the wait early.
		configFetcher.start();
		PhotoView.activity.setProgressVisible(true);
		try {
			configFetcher.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(Settings.TAG, "Finished retrieving remote preferences");
		PhotoView.activity.setProgressVisible(false);
	}
	
	/**
	 * Order matters: remote config must overwrite the preferences file before getSharedPreferences
	 * reads it, and syncPrefs must be set before load and the other accessors run. On later calls
	 * the body is skipped and only inited is set again.
	 */
	public static void init(Context context) {
		synchronized (Settings.inited) {
			if (!Settings.inited) {

				retrieveRemoteConfig();

				syncPrefs = context.getSharedPreferences("currentPrefs", Context.MODE_PRIVATE);
				DisplayMetrics metrics =context.getResources().getDisplayMetrics();
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				Log.i(TAG, "Metrics: " + metrics);

				// "-1" marks a store that was never versioned; it is stamped with
				// SETTINGS_VERSION. A different stored version only produces a warning toast and
				// is not rewritten.
				String version = syncPrefs.getString("version", "-1");
				if (version.equals("-1"))
					syncPrefs.edit().putString("version", SETTINGS_VERSION).commit();
				else if (!version.equals(SETTINGS_VERSION)) {
					showMessage(R.string.settingsVersion, true);
				}

				dateFormat = android.text.format.DateFormat.getDateFormat(PhotoView.activity);
				timeFormat = android.text.format.DateFormat.getTimeFormat(PhotoView.activity);

				// Sources and triggers are rebuilt from the preferences just opened.
				Settings.load();
				// Called after load so that the trigger manager works with the triggers that were
				// just loaded.
				TriggerManager.getInstance().resetTriggers();  		
				// Guarded so that repeated process-level setup keeps one Dropbox session object.
				if (mDBApi == null) {
					AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
					AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
					mDBApi = new DropboxAPI<AndroidAuthSession>(session);
					Log.i(TAG, "Prepared dropbox session");
				}

			}
			inited=true;
		}
	}

	public static int loadLastSourcePosition() {
		synchronized (syncPrefs) {
			return syncPrefs.getInt("currentSource", 0);
		}
	}

	public static void saveLastSourcePosition(int s) {
		synchronized (syncPrefs) {
			syncPrefs.edit().putInt("currentSource", s).commit();
		}
	}

	/**
	 * Replaces the in-memory sources list and trigger set with fresh ones parsed from the
	 * preferences; any unsaved changes are discarded.
	 */
	public static void load() {
		System.gc();
		Log.i(TAG, "Loading settings");
		loadSources();
		loadTriggers();

	}

	/**
	 * Sources are written without their file listings; triggers are written only if they have been
	 * loaded.
	 */
	public static void save() {
		System.gc();
		Log.i(TAG, "Saving settings");
		saveSources();
		saveTriggers();
	}

	//============================================================================
	// Triggers
	//============================================================================
	public static TreeSet<Trigger> getTriggers() {
		// Null until load has run loadTriggers; callers get the live set, not a copy.
		return triggers;
	}

	public static void removeTrigger(Trigger t) {
		// TreeSet removes by compareTo, so any trigger that compares equal is removed, even if it
		// is a different object.
		triggers.remove(t);
	}

	public static void addTrigger(Trigger t) {
		// A trigger that compares equal to one already present is not added again.
		triggers.add(t);
	}

	public static String getBufferFolder() {
		return bufferFolder;
	}

	//============================================================================
	// Sources
	//============================================================================
	public static void addSource(Source data) {
		sources.add(data);
	}

	public static void removeSource(Source data) {
		// The cached lastSource entry is cleared first so that loadLastSourceWithListings cannot
		// bring back a removed source.
		clearLastSourceWithListings();
		sources.remove(data);
	}

	public static void removeSource(int pos) {
		// A position past the end is ignored; a negative position is not checked and
		// ArrayList.remove throws for it.
		if (pos < sources.size()) {
			clearLastSourceWithListings();
			sources.remove(pos);
		}
	}

	public static void removeFileFromSource(Source source, String hashName) {
		if (source != null) {
			source.removeFileFromSeen(hashName);
		}
	}

	/**
	 * Only active sources are listed, so positions in this list can differ from positions in the
	 * sources list.
	 */
	public static ArrayList<String> getSourceNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < sources.size(); i++) {
			Source source = sources.get(i);
			if (source.isActive())
				result.add(source.getName());
		}
		return result;
	}

	public static int getSourcesSize() {
		return sources.size();
	}	

	public static Source getSource(int pos) {
		Source result = null;
		// A position past the end wraps to the first source, an empty list gives null, and a
		// negative position throws from ArrayList.get.
		if (sources.size() > 0) {
			if (pos >= sources.size())
				pos = 0;
			result = sources.get(pos);
		}
		return result;
	}

	public static Source getSource(String sourceName) {
		Source result = null;
		for (int i = 0; i < sources.size(); i++) {
			Source source = sources.get(i);
			// Returns the first source with an exactly equal name; a null name matches nothing, so
			// null is returned.
			if (source.getName().equals(sourceName)) {
				result = source;
				break;
			}
		}
		return result;
	}

	public static void clearLastSourceWithListings() {
		synchronized (syncPrefs) {
			// In Android's SharedPreferences, putString with null removes the key, so
			// loadLastSourceWithListings then returns null.
			syncPrefs.edit().putString("lastSource", null).commit();
		}
	}

	public static void saveLastSourceWithListings(Source source) {
		// Serializes the source with its file listings (true), unlike saveSources. An
		// OutOfMemoryError while storing the string is reported as a toast instead of being
		// thrown.
		JSONObject object = source.writeJSON(true);
		try {
			synchronized (syncPrefs) {
				syncPrefs.edit().putString("lastSource", object.toString()).commit();
			}
		} catch (OutOfMemoryError e) {
			Settings.showMessage(R.string.errorSaveSource, true);
		}

	}

	public static Source loadLastSourceWithListings() {
		String jsonSource;
		synchronized (syncPrefs) {
			jsonSource = syncPrefs.getString("lastSource", null);
		}
		Source result = null;
		if (jsonSource != null) {
			try {
				// Rebuilds the source with its listings from the cached JSON. Malformed JSON is
				// logged and gives null.
				result = getSourceFromJSON(new JSONObject(jsonSource), true);
			} catch (JSONException e) {
				Log.e(TAG, "Error reading JSON " + e + " " + jsonSource, e);
			}
		}
		return result;
	}

	public static Source loadFirstSource() {
		// Passes the first source from the list (or null when the list is empty) to loadSource
		// with listings.
		return loadSource(getSource(0), true);
	}

	public static Source loadSource(Source result, boolean withListings) {
		// Only a non-null source whose getSize reports zero is reloaded from stored JSON; any
		// other source is returned unchanged.
		if (result != null && result.getSize() == 0) {
			String jsonSources;
			synchronized (syncPrefs) {
				jsonSources = syncPrefs.getString("sources", null);
			}
			try {
				// Looks for the stored entry whose "name" equals the source's name and returns a
				// new instance built from it. With no match, the original object is returned.
				JSONArray jsonArray = new JSONArray(jsonSources);
				for (int i = 0; i < jsonArray.length(); i++) {
					String name = (String) jsonArray.getJSONObject(i)
							.get("name");
					// A stored entry without a string "name" throws JSONException, which is
					// logged, and the loop stops.
					if (name.equals(result.getName())) {
						result = getSourceFromJSON(jsonArray.getJSONObject(i),
								withListings);
						break;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error reading JSON " + jsonSources, e);
			}
		}
		return result;
	}

	public static void showMessage(int msg, boolean longDuration) {
		PhotoView.activity.showToast(msg, longDuration);
	}

	public static void showMessage(int msg, String extra, boolean longDuration) {
		PhotoView.activity.showToast(msg, extra, longDuration);
	}

	/**
	 * Reads one setting straight from the XML files, without SharedPreferences or syncPrefs, so it
	 * works before init. It returns a String or null.
	 */
	public static Object getQuickSetting(Context context, String name) {
		// init
		File prefsPath = new File(Environment.getExternalStorageDirectory().getPath()+"/netslidePrefs");
		prefsPath.mkdirs();
		File remotePrefsFile = new File(prefsPath+"/remotePrefs");
		String setting = null;

		// remote preferences take precedence over the current ones
		try {
			// A non-empty remotePrefs file is used on its own: if it lacks the name, null is
			// returned and the local file is not consulted.
			remotePrefsFile.createNewFile();
			if (remotePrefsFile.length() > 0) {
				HashMap<String, String> remotePrefsValues = Utils.readXml(remotePrefsFile);
				setting = remotePrefsValues.get(name);
			} else {
				// Used only when no remote file content exists; createNewFile keeps parsing from
				// failing on a missing file, and any error is logged and gives null.
				File currentPrefsFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/currentPrefs.xml");
				currentPrefsFile.createNewFile();
				HashMap<String, String> currentPrefsValues = Utils.readXml(currentPrefsFile);
				setting = currentPrefsValues.get(name);				
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to fetch", e);
		}
		return setting;
	}
	/**
	 * Parses the trigger array only until the first trigger whose type matches, and returns it.
	 * Null input, no match or bad JSON all give null.
	 */
	public static Trigger getTriggerQuick(String jsonTriggers, int type) {
		try {
			if(jsonTriggers!=null){
				JSONArray jsonArray = new JSONArray(jsonTriggers);
				for (int i = 0; i < jsonArray.length(); i++) {
					Trigger trigger = Trigger
							.readFromJSON(jsonArray.getJSONObject(i));
					if (trigger.type == type)
						return trigger;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error reading JSON " + jsonTriggers, e);
		}
		return null;
	}


	//============================================================================
	// private methods
	//============================================================================

	private static void loadTriggers() {
		// A sorted set, so the iteration order and duplicate handling follow Trigger's ordering.
		triggers = new TreeSet<Trigger>();
		String jsonTriggers;
		synchronized (syncPrefs) {
			jsonTriggers = syncPrefs.getString("triggers", null);
		}
		if (jsonTriggers != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonTriggers);
				for (int i = 0; i < jsonArray.length(); i++) {
					Trigger trigger = Trigger
							.readFromJSON(jsonArray.getJSONObject(i));
					// If an element fails to parse, the JSONException ends the loop, and the
					// triggers added so far are kept.
					Settings.addTrigger(trigger);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error reading JSON " + jsonTriggers, e);
			}
		}
		Log.i(TAG, "Loaded triggers " + triggers);
	}

	private static void saveTriggers() {
		// Skipped when triggers were never loaded, so the stored triggers are not overwritten with
		// an empty array.
		if (triggers != null) {
			JSONArray jsonArray = new JSONArray();
			Iterator<Trigger> it = triggers.iterator();
			while (it.hasNext()) {
				Trigger trigger = it.next();
				// Written in the set's sorted order, which becomes the order in the stored array.
				JSONObject object = trigger.writeJSON();
				jsonArray.put(object);
			}
			Log.i(TAG, "Saved triggers " + triggers);
			synchronized (syncPrefs) {
				syncPrefs.edit().putString("triggers", jsonArray.toString())
				.commit();
			}
		}
	}

	/**
	 * Builds a Source by reflection: the JSON "type" field must name a concrete class with a
	 * public no-argument constructor. A missing "type" gives null.
	 */
	private static Source getSourceFromJSON(JSONObject jsonObject,
			boolean withListings) {
		Source data = null;
		if (jsonObject == null) {
			return data;
		}
		try {
			String typeName = jsonObject.getString("type");
			try {
				// If instantiation fails, null is returned. If readJSON throws after
				// instantiation, the exception is logged and the instance created so far is still
				// returned.
				data = (Source) Class.forName(typeName).newInstance();
				data.readJSON(jsonObject, withListings);
			} catch (Exception e) {
				Log.d(TAG, "Unable to load source from " + jsonObject, e);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error reading JSON " + jsonObject, e);
		}
		return data;
	}

	private static void loadSources() {
		// Entries that cannot be built are skipped. If the stored JSON is malformed, the error is
		// logged and the sources parsed before it remain.
		sources = new ArrayList<Source>();
		String jsonSources;
		synchronized (syncPrefs) {
			jsonSources = syncPrefs.getString("sources", null);
		}
		if (jsonSources != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonSources);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Loaded without listings (false), matching what saveSources writes.
					Source data = getSourceFromJSON(jsonArray.getJSONObject(i),
							false);
					if (data != null) {
						Settings.addSource(data);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error reading JSON " + jsonSources, e);
			}
		}
	}

	private static void saveSources() {
		// An empty or unloaded list writes null, which removes the key, so the next loadSources
		// starts from an empty list.
		if (hasSources()) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < sources.size(); i++) {
				Source source = sources.get(i);
				// Listings are left out to keep the stored array small; the full listing is kept
				// only under lastSource.
				JSONObject object = source.writeJSON(false);
				jsonArray.put(object);
			}
			try {
				synchronized (syncPrefs) {
					syncPrefs.edit().putString("sources", jsonArray.toString())
					.commit();
				}
			} catch (OutOfMemoryError e) {
				Settings.showMessage(R.string.errorSaveSource, true);
			}
		} else {
			synchronized (syncPrefs) {
				syncPrefs.edit().putString("sources", null).commit();
			}
		}
	}

	public static boolean hasSources() {
		return (sources != null && sources.size() > 0);
	}

	public static void doTutorial(int currentStep) {
		// check for next step

		int step = getTutorialStep();
		// Moves forward one step only when the caller reports exactly the next step. For example,
		// stored 0 with currentStep 1 saves "1"; stored 1 with currentStep 3 changes nothing. A
		// stored -1 never advances.
		if (step >= 0 && currentStep == step + 1) {
			step++;
			setTutorialStep(Integer.toString(step));
		}
		// The hint shows whenever the caller is at the current step, so repeating a step repeats
		// its hint.
		if (currentStep == step) {
			// print message
			switch (step) {
			case TUTORIAL_CREATE_SOURCE:
				showMessage(R.string.hintCreateFirstSource, true);
				break;
			case TUTORIAL_TYPE_SOURCE:
				showMessage(R.string.hintChooseFirstSourceType, true);
				break;
			case TUTORIAL_NAME_SOURCE:
				showMessage(R.string.hintNameFirstSourceType, true);
				break;
			case TUTORIAL_SET_SOURCE:
				showMessage(R.string.hintSetFirstSourceType, true);
				break;
			case TUTORIAL_FINISH:
				showMessage(R.string.hintFinishFirstSourceType, true);
				showMessage(R.string.hintMoreOptions, true);
				break;
			case TUTORIAL_BACK:
				showMessage(R.string.hintBackToMain, true);
				// After the last hint the tutorial is switched off by storing -1, so later calls
				// show nothing.
				setTutorialStep("-1");
				break;
			default:
				// A step past TUTORIAL_BACK also switches the tutorial off.
				setTutorialStep("-1");
				break;
			}
		}
	}



	public static AccessTokenPair getDropboxAccess() {
		String key;
		String secret;
		synchronized (syncPrefs) {
			key =syncPrefs.getString("dbKey", null);
			secret = syncPrefs.getString("dbSecret", null);
		}
		AccessTokenPair pair = null;
		// A pair is returned if either value is stored, so one of its two fields may be null.
		if (key != null || secret != null) {
			pair = new AccessTokenPair(key, secret);
		}
		return pair;
	}

	public static void setDropboxAccess(AccessTokenPair pair) {
		synchronized (syncPrefs) {
			// Key and secret are committed as two separate edits, each persisted on its own.
			syncPrefs.edit().putString("dbKey", pair.key).commit();
			syncPrefs.edit().putString("dbSecret", pair.secret).commit();
		}
	}

	public static void clearDropboxAccess() {
		synchronized (syncPrefs) {
			// Writing null removes both keys, so getDropboxAccess then returns null.
			syncPrefs.edit().putString("dbKey", null).commit();
			syncPrefs.edit().putString("dbSecret", null).commit();
		}	
	}


}
