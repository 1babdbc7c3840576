/*
 * Decodes image files at a reduced size, reads EXIF metadata into an ExtraData record and masks
 * map images into a PNG file. It also sorts local and SMB file listings by extension. Settings
 * supplies the size limit and the video switch on every call, so changes apply without rebuilding
 * anything. The mask, its paint and both file filters are static and built lazily on first use,
 * then reused by every later call.
 */
package com.landato.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.landato.PhotoView;
import com.landato.R;
import com.landato.Settings;
import com.landato.datatypes.ExtraData;
import com.landato.datatypes.FileData;
import com.landato.datatypes.GPSLocation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class ImageManager {

	private static final String[] DATE_TAGS = { "Date/Time Original", "Date/Time Digitized" };
	private static final String[] LAT_TAGS = { "GPS Latitude Ref", "GPS Latitude" };
	private static final String[] LNG_TAGS = { "GPS Longitude Ref", "GPS Longitude" };
	private static final String[] INFO_TAGS = new String[] { "Make", "Model", "Scene Capture",
			"White Balance Mode", "Exposure Mode" };
	private static final String[] CAPTION_TAGS = { "Image Description", "Windows XP Title",
			"Windows XP Subject", "Windows XP Comment" };

	private static final String[] imgExtensions = new String[] { "JPG", "JPEG", "BMP", "PNG", "TIF", "GIF" };
	private static final String[] vidExtensions = new String[] { "MPG", "MPEG", "AVI", "WMV", "MP4", "3GP", "MOV" };

	/**
	 * Reads the file in 1024-char chunks with the platform default charset and returns it whole;
	 * an empty file gives an empty string.
	 */
	public static String loadFileAsString(String filePath) throws IOException {

		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}

	public static Bitmap decodeSampledBitmap(String source, int reqWidth, int reqHeight) {
		return decodeSampledBitmap(source, reqWidth, reqHeight, 1);
	}

	/**
	 * reqWidth is forced to be the larger side so a portrait request is not matched against a
	 * landscape image on the wrong axis. scaleDivider shrinks the target further; it climbs by one
	 * after each out-of-memory retry.
	 */
	public static Bitmap decodeSampledBitmap(String source, int reqWidth, int reqHeight, int scaleDivider) {

		// if screen is horizontal, make sure sides are matched properly
		// so the image does not get unnecessarily small
		if (reqWidth < reqHeight) {
			int tmp = reqWidth;
			reqWidth = reqHeight;
			reqHeight = tmp;
		}

		Options options = new Options();
		// Bounds-only pass: the decoder fills outWidth and outHeight without allocating pixels,
		// which calculateInSampleSize needs next.
		options.inJustDecodeBounds = true;
		Bitmap tmp = BitmapFactory.decodeFile(source, options);

		// do not enlarge images
		options.inSampleSize = ImageManager.calculateInSampleSize(options, reqWidth / scaleDivider,
				reqHeight / scaleDivider);

		// decode bitmap file
		options.inJustDecodeBounds = false;

		Bitmap bitmap = null;

		try {
			bitmap = BitmapFactory.decodeFile(source, options);

		} catch (OutOfMemoryError e) {
			Log.e("Netslide", "OOME decoding image (" + source + ")");
			if (bitmap != null)
				bitmap.recycle();
			bitmap = null;
			System.gc();
			// Retries run with dividers 2, 3 and 4, each halving, thirding or quartering the
			// target. After the attempt with divider 4 also fails, a message is shown and null is
			// returned.
			if (scaleDivider < 4) {
				bitmap = decodeSampledBitmap(source, reqWidth, reqHeight, scaleDivider + 1);
			} else {
				Settings.showMessage(R.string.errorDecodingImage, source, false);
			}
		}
		if (tmp != null)
			tmp.recycle();

		return bitmap;
	}

	/**
	 * The longer image side is divided by the matching requested side and rounded. Example: a
	 * 4000x3000 image for 1280x800 gives round(3.125) = 3, and for 640x400 gives round(6.25) = 6.
	 * An image within both bounds keeps 1, so it is never enlarged.
	 */
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			if (width < height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Android ignores the quality value for PNG, which is lossless.
	 */
	public static void compressBitmap(Bitmap scaledBitmap, FileOutputStream fos) {
		scaledBitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
	}

	/**
	 * Never returns null: if the metadata cannot be read, the logged exception leaves every field
	 * of the fresh ExtraData unset.
	 */
	public static ExtraData getExtraData(File tmpFile) {

		ExtraData extraData = new ExtraData();

		try {
			Metadata metadata = ImageMetadataReader.readMetadata(tmpFile);
			HashMap<String, String> allTags = new HashMap<String, String>();
			for (Directory directory : metadata.getDirectories()) {
				for (Tag tag : directory.getTags()) {
					// All directories go into one map keyed by tag name, so a later directory
					// overwrites an earlier tag of the same name.
					allTags.put(tag.getTagName(), tag.getDescription());
				}
			}

			// Date parsing
			for (String tagName : DATE_TAGS) {
				String tagVal = allTags.get(tagName);
				if (tagVal != null) {
					// The first tag present in DATE_TAGS order wins. A date that fails to parse
					// jumps to the outer catch, so info, caption and location then stay unset.
					extraData.date = Settings.getExifDateFormat().parse(tagVal);
					break;
				}
			}

			// Info parsing
			for (String tagName : INFO_TAGS) {
				String tagVal = allTags.get(tagName);
				if (tagVal != null) {
					if (extraData.info == null)
						extraData.info = "";
					// Values are joined in INFO_TAGS order, each followed by a space; captions
					// below use a newline instead.
					extraData.info += tagVal.trim() + " ";
				}
			}

			// Caption parsing
			for (String tagName : CAPTION_TAGS) {
				String tagVal = allTags.get(tagName);
				if (tagVal != null) {
					if (extraData.caption == null)
						extraData.caption = "";
					extraData.caption += tagVal.trim() + "\n";
				}
			}

			String latRef = allTags.get(LAT_TAGS[0]);
			String latVal = allTags.get(LAT_TAGS[1]);
			String lngRef = allTags.get(LNG_TAGS[0]);
			String lngVal = allTags.get(LNG_TAGS[1]);
			try {
				// split up into degrees, minutes and seconds
				Float lat = null, lng = null;
				if (latRef != null && latVal != null) {
					// The description is split on spaces, and the last character of each of the
					// three parts is dropped. Example: 52° 22' 12.5" gives 52, 22 and 12.5, and
					// these reach convertToDegree after the reference value. Degrees and minutes
					// are truncated to whole numbers.
					String[] tmp = latVal.split(" ");
					int degree = (int) Double.parseDouble(tmp[0].substring(0, tmp[0].length() - 1));
					int min = (int) Double.parseDouble(tmp[1].substring(0, tmp[1].length() - 1));
					float sec = (float) Double.parseDouble(tmp[2].substring(0, tmp[2].length() - 1));
					lat = GPSLocation.convertToDegree(latRef + " " + degree + " " + min + " " + sec);
				}

				if (lngRef != null && lngVal != null) {
					String[] tmp = lngVal.split(" ");
					int degree = (int) Double.parseDouble(tmp[0].substring(0, tmp[0].length() - 1));
					int min = (int) Double.parseDouble(tmp[1].substring(0, tmp[1].length() - 1));
					float sec = (float) Double.parseDouble(tmp[2].substring(0, tmp[2].length() - 1));
					lng = GPSLocation.convertToDegree(lngRef + " " + degree + " " + min + " " + sec);
				}
				// A location is only set when both coordinates parsed; any parse failure is caught
				// below and keeps date, info and caption.
				if (lat != null && lng != null)
					extraData.location = new GPSLocation(lat, lng);
			} catch (Exception e) {
				Log.e("Netslide", "Trouble getting location (lat/lng): " + latVal + "/" + lngVal + " (" + e + ")");
			}
		} catch (Exception e) {
			Log.i("Netslide", "Could not read exif info from " + tmpFile + "(" + e + ")");
		}

		return extraData;
	}

	/**
	 * Reads the whole stream into memory and decodes it. The caller keeps ownership of the stream,
	 * which is not closed here. An existing result file is overwritten.
	 */
	public static File prepareMap(File result, InputStream fis) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096]; // To hold file contents

		int bytes_read; // How many bytes in buffer
		// Read the entire resource into a local byte buffer.
		while (true) {
			bytes_read = fis.read(buffer);
			if (-1 == bytes_read)
				break;
			baos.write(buffer, 0, bytes_read);
		}

		baos.close();

		byte[] allfile = baos.toByteArray();

		Bitmap map = BitmapFactory.decodeByteArray(allfile, 0, allfile.length);

		// create mask for map border
		if (mask == null) {
			// The mask is sized from the activity's map size on the first call only, so
			// PhotoView.activity must be set by then. Later calls reuse that size.
			int[] size = PhotoView.activity.getMapSize();
			mask = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(PhotoView.activity.getResources(), R.drawable.mapmask), size[0], size[1], false);
			paint = new Paint();
		}
		Bitmap result2 = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(result2);
		paint.setFilterBitmap(false);
		canvas.drawBitmap(map, 0f, 0f, paint);
		// DST_IN keeps the map's pixels only where the mask is opaque, scaling their alpha by the
		// mask's alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0f, 0f, paint);
		// Cleared because the paint is shared, so the next call's map draw must not use the mask
		// mode.
		paint.setXfermode(null);

		result.createNewFile();
		FileOutputStream fos = new FileOutputStream(result);
		result2.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		map.recycle();
		result2.recycle();
		return result;
	}

	/**
	 * Created together by prepareMap and kept for the life of the process.
	 */
	static Bitmap mask = null;
	static Paint paint = null;

	static SmbFileFilter smbFilter = null;

	/**
	 * Built once and cached. Directories pass regardless of size; files must be within the size
	 * limit and end in a listed extension, with videos only when enabled.
	 */
	public static SmbFileFilter getSmbFileFilter() {
		if (smbFilter == null) {
			smbFilter = new SmbFileFilter() {
				@Override
				public boolean accept(SmbFile file) {
					try {
						// directories are always accepted
						if (file.isDirectory())
							return true;
						if (file.length() <= Settings.getMaxFileSize()) {
							// Matching is by suffix without the dot on an upper-cased name, so
							// photo.jpg matches JPG. Locale.UK keeps the upper-casing stable
							// across device locales.
							String name = file.getName().toUpperCase(Locale.UK);
							for (int i = 0; i < imgExtensions.length; i++) {
								if (name.endsWith(imgExtensions[i]))
									return true;
							}
							if (Settings.isShowVideos()) {
								for (int i = 0; i < vidExtensions.length; i++) {
									if (name.endsWith(vidExtensions[i]))
										return true;
								}
							}
							return false;
						}
						return false;
					} catch (SmbException e) {
						return false;
					}
				}
			};
		}
		return smbFilter;
	}

	static FileFilter filter = null;

	/**
	 * Local counterpart of the SMB filter, applying the same rules.
	 */
	public static FileFilter getFileFilter() {
		if (filter == null) {
			filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					// directories are always accepted
					if (file.isDirectory())
						return true;
					// filter on image type
					if (file.length() <= Settings.getMaxFileSize()) {
						String name = file.getName().toUpperCase(Locale.UK);
						for (int i = 0; i < imgExtensions.length; i++) {
							if (name.endsWith(imgExtensions[i]))
								return true;
						}
						if (Settings.isShowVideos()) {
							for (int i = 0; i < vidExtensions.length; i++) {
								if (name.endsWith(vidExtensions[i]))
									return true;
							}
						}
						return false;
					}
					return false;
				}
			};
		}
		return filter;
	}

	private static boolean isImage(String file) {
		// filter on image type
		for (int i = 0; i < imgExtensions.length; i++) {
			if (file.toUpperCase(Locale.UK).endsWith(imgExtensions[i]))
				return true;
		}
		return false;
	}

	private static boolean isVideo(String file) {
		// filter on video type
		for (int i = 0; i < vidExtensions.length; i++) {
			if (file.toUpperCase(Locale.UK).endsWith(vidExtensions[i]))
				return true;
		}
		return false;
	}

	// 0: image, 1: video, -1: not supported
	public static int getValidType(String name) {
		// Images are checked first; a video name only counts while videos are enabled.
		if (isImage(name))
			return FileData.TYPE_IMAGE;
		if (Settings.isShowVideos() && isVideo(name)) {
			return FileData.TYPE_VIDEO;
		}
		return -1;
	}

	/**
	 * Searches anywhere in the string, case-sensitively and only for the upper-case extensions, in
	 * array order. The result is the index just past the first hit. Example: IMG.JPG?x gives 4 + 3
	 * = 7. Video extensions are searched only when no image one is found and videos are enabled;
	 * otherwise -1.
	 */
	public static int findExtensionEnd(String str) {
		int sectIndEnd = -1;

		for (int i = 0; i < imgExtensions.length; i++) {
			sectIndEnd = str.indexOf(imgExtensions[i]);
			if (sectIndEnd > -1) {
				sectIndEnd += imgExtensions[i].length();
				break;
			}
		}
		if (sectIndEnd == -1 && Settings.isShowVideos()) {
			for (int i = 0; i < vidExtensions.length; i++) {
				sectIndEnd = str.indexOf(vidExtensions[i]);
				if (sectIndEnd > -1) {
					sectIndEnd += vidExtensions[i].length();
					break;
				}
			}
		}
		return sectIndEnd;
	}
}
