/*
 * Robolectric tests that run the PhotoView slideshow against real files written under the emulated
 * external storage. Each test writes JPEG or video files into folders, then play launches the app,
 * stores the sorting, info and fade settings, adds each folder as a local source through the
 * config screen and returns to the slideshow. The tests then poll with waitFor on
 * PhotoView.contentRef, a static field shared with the app that names the item on screen, while
 * clicking buttons, switching sources or firing the video error listener. The map test first
 * installs a JVM-wide https handler that serves a generated PNG for map requests.
 */
package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SlideshowTest extends AppTestCase {
	/**
	 * Robolectric's emulated external storage; every test folder is created below it, so the
	 * local-source paths typed in play point here.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	/**
	 * Settings store sorting and transition as strings, so a constant such as
	 * Settings.SORTING_FILE is passed as its decimal text. Each folder becomes a local source
	 * whose name is the folder's name, which is why the refresh toast later ends in "photos".
	 */
	private PhotoView play(int sorting, File... folders) throws Exception {
		PhotoView photoView = launch();
		Settings.setSorting(String.valueOf(sorting));
		Settings.setShowInfo(true);
		Settings.setTransition(String.valueOf(Settings.FADE_TRANSITION));
		ActivityController<ConfigActivity> config = openSettings();
		for (File folder : folders)
			addSource(config.get(), ConfigActivity.LOCAL_SOURCE_POS, folder.getName(), R.id.localPathEditText,
					folder.getPath());
		backToSlideshow(config);
		return photoView;
	}

	/**
	 * Stays false until some item is shown, so waitFor can poll it from the first instant; only
	 * names are compared, so equal file names in two folders would look the same.
	 */
	private static boolean showing(String name) {
		return PhotoView.contentRef != null && name.equals(PhotoView.contentRef.name);
	}

	@Test
	public void nextPreviousPauseAndRefresh() throws Exception {
		File folder = new File(storage, "photos");
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" })
			jpeg(folder, name, "2020:01:02 10:20:30", null, null);
		final PhotoView photoView = play(Settings.SORTING_FILE, folder);
		// Also waits for hasNext so that the next button has an item to move to.
		waitFor(() -> showing("a.jpg") && photoView.slider.hasNext());
		photoView.slider.currentSource.clearShown();
		assertEquals(3, photoView.slider.currentSource.getSize());
		String info = ((TextView) photoView.findViewById(R.id.fileText)).getText().toString();
		// The info line must open with the EXIF date parsed by the app's EXIF format and printed
		// again by Settings.formatDate, not with the raw EXIF text.
		assertTrue(info, info.startsWith(Settings.formatDate(Settings.getExifDateFormat().parse("2020:01:02 10:20:30"))));
		photoView.findViewById(R.id.nextButton).performClick();
		waitFor(() -> showing("b.jpg"));
		photoView.findViewById(R.id.prevButton).performClick();
		waitFor(() -> showing("a.jpg"));

		// The play button toggles pause, so two clicks must leave the slider running again.
		photoView.findViewById(R.id.playButton).performClick();
		assertTrue(photoView.slider.isPaused());
		photoView.findViewById(R.id.playButton).performClick();
		assertFalse(photoView.slider.isPaused());
		photoView.findViewById(R.id.refreshButton).performClick();
		assertEquals(photoView.getString(R.string.indexing) + " photos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortingByDateFollowsTheFilesDates() throws Exception {
		File folder = new File(storage, "dated");
		// All three files share one EXIF date, so only the file times can order them. Times start
		// at 1500000000000 ms and are one day (86400000 ms) apart: b at +0, c at +1 day, a at +2
		// days, the reverse of name order for a.
		String[] oldestFirst = { "b.jpg", "c.jpg", "a.jpg" };
		for (int i = 0; i < oldestFirst.length; i++)
			jpeg(folder, oldestFirst[i], "2020:01:02 10:20:30", null, null)
					.setLastModified(1500000000000L + i * 86400000L);
		play(Settings.SORTING_DATE, folder);
		final List<String> shown = new ArrayList<String>();
		// Records each newly shown name once, in the order it first appears, until three distinct
		// names have been seen; a repeat of an earlier name is not added.
		waitFor(() -> {
			if (PhotoView.contentRef != null && !shown.contains(PhotoView.contentRef.name))
				shown.add(PhotoView.contentRef.name);
			return shown.size() == 3;
		});
		assertEquals(Arrays.asList(oldestFirst), shown);
	}

	@Test
	public void sourcesSpinnerSwitchesSource() throws Exception {
		File one = new File(storage, "one"), two = new File(storage, "two");
		jpeg(one, "a.jpg", "2020:01:02 10:20:30", null, null);
		jpeg(two, "z.jpg", "2020:01:02 10:20:30", null, null);
		// a.jpg lives only in the first source and z.jpg only in the second, so the shown name
		// proves which source is playing.
		PhotoView photoView = play(Settings.SORTING_FILE, one, two);
		waitFor(() -> showing("a.jpg"));
		((Spinner) photoView.findViewById(R.id.sourcesCombobox)).setSelection(1);
		waitFor(() -> showing("z.jpg"));
		// unticking the source that plays hands the slideshow to the other one
		ActivityController<ConfigActivity> config = openSettings();
		LinearLayout list = (LinearLayout) config.get().findViewById(R.id.sourcesListContent);
		((CheckBox) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).setChecked(false);
		backToSlideshow(config);
		waitFor(() -> showing("a.jpg"));
	}

	@Test
	public void videoPlaysInTheVideoViewAndABadOneIsSkipped() throws Exception {
		File folder = new File(storage, "videos");
		jpeg(folder, "a.jpg", "2020:01:02 10:20:30", null, null);
		// The file has an mp4 name but only text in it, so any real player would reject it.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"))) {
			out.write("not really a video".getBytes());
		}
		final PhotoView photoView = play(Settings.SORTING_FILE, folder);
		waitFor(() -> showing("a.jpg") && photoView.slider.hasNext());
		photoView.findViewById(R.id.nextButton).performClick();
		waitFor(() -> showing("clip.mp4"));
		final VideoView videoView = (VideoView) photoView.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(View.INVISIBLE, photoView.findViewById(R.id.imageView).getVisibility());

		// Calls the shadow's stored error listener directly with what 1 (MediaPlayer's unknown
		// error); idling the main looper then runs whatever the app posted, so the toast exists
		// before it is read.
		shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(photoView.getString(R.string.badVideo) + " (clip.mp4)", ShadowToast.getTextOfLatestToast());
		// a.jpg is the only other item, so skipping the bad video leads back to it with the video
		// view hidden again.
		waitFor(() -> showing("a.jpg") && videoView.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void geotaggedPhotoShowsTheMiniMapThatOpensTheMap() throws Exception {
		answerMapRequests();
		File folder = new File(storage, "geo");
		// EXIF rationals: 47/1 degrees, 0 minutes, 0 seconds. The map intent below expects -122,
		// so this longitude comes out west.
		jpeg(folder, "g.jpg", "2020:01:02 10:20:30", "47/1,0/1,0/1", "122/1,0/1,0/1");
		// another place whose latitude and longitude have the same sum
		jpeg(folder, "h.jpg", "2020:01:02 10:20:30", "48/1,0/1,0/1", "123/1,0/1,0/1");
		final PhotoView photoView = play(Settings.SORTING_FILE, folder);
		final View miniMap = photoView.findViewById(R.id.miniMap);
		waitFor(() -> showing("g.jpg") && miniMap.getVisibility() == View.VISIBLE);
		// Kept so that it can be compared with h.jpg's map file once the slideshow moves on.
		File gMap = PhotoView.contentRef.map;
		miniMap.performClick();
		// The click on the mini map must start an activity with a geo URI whose coordinates have
		// six decimal places.
		Intent map = shadowOf(photoView).getNextStartedActivity();
		assertEquals("geo:47.000000,-122.000000", map.getDataString());
		// No click here: the slideshow must move on to h.jpg by itself.
		waitFor(() -> showing("h.jpg") && miniMap.getVisibility() == View.VISIBLE);
		// Two places with the same coordinate sum must still get separate map files.
		assertNotEquals(gMap, PhotoView.contentRef.map);
	}

	/**
	 * Static so that a handler installed by an earlier test, which reads this field, still serves
	 * the bytes built by the latest call.
	 */
	private static byte[] mapImage;

	/** The map server can't be reached from here: https requests get a plain map image instead. */
	private static void answerMapRequests() {
		// A 200 by 200 image filled with one green colour, encoded as PNG.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF88CC88);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		mapImage = png.toByteArray();
		try {
			// Returning null for any other protocol leaves Java's default handler in charge. For
			// https, only the maps.googleapis.com host is answered; every other https host fails
			// with an IOException.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (!url.getHost().equals("maps.googleapis.com"))
						throw new IOException("No network here: " + url);
					// connect does nothing, and each getInputStream call returns a new stream over
					// the PNG bytes, so repeated reads all start at the first byte.
					return new URLConnection(url) {
						@Override
						public void connect() {
						}

						@Override
						public InputStream getInputStream() {
							return new ByteArrayInputStream(mapImage);
						}
					};
				}
			});
		} catch (Error alreadySet) {
			// one factory a JVM: an earlier test set it
		}
	}
}
