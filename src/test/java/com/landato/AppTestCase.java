package com.landato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.landato.util.TriggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric keeps the app's static state between tests of one run, so each test starts the app
 * as a new process would: Settings not yet initialised, no TriggerManager and no Dropbox session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceSpinnerShadow.class)
public abstract class AppTestCase {
	protected ActivityController<PhotoView> photo;

	@Before
	public void freshProcess() throws Exception {
		Settings.inited = false;
		PhotoView.activity = null;
		PhotoView.contentRef = null;
		Settings.mDBApi = null;
		Field instance = TriggerManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected PhotoView launch() {
		photo = Robolectric.buildActivity(PhotoView.class).setup();
		return photo.get();
	}

	/** Presses the settings button and goes to the screen it starts. */
	protected ActivityController<ConfigActivity> openSettings() {
		photo.get().findViewById(R.id.settingsButton).performClick();
		Intent intent = shadowOf(photo.get()).getNextStartedActivity();
		photo.pause().stop();
		return Robolectric.buildActivity(ConfigActivity.class, intent).setup();
	}

	protected void backToSlideshow(ActivityController<ConfigActivity> config) {
		config.pause().stop().destroy();
		photo.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a source type on the Sources tab, as a user does, and names the source. */
	protected static void chooseSource(ConfigActivity config, int typePosition, String name) {
		((Spinner) config.findViewById(R.id.sourceTypeCombobox)).setSelection(typePosition);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) config.findViewById(R.id.sourceName)).setText(name);
	}

	/** Fills the Sources tab's form for the source type at typePosition and presses add. */
	protected void addSource(ConfigActivity config, int typePosition, String name, int pathField, String path) {
		chooseSource(config, typePosition, name);
		((EditText) config.findViewById(pathField)).setText(path);
		config.findViewById(R.id.addSourceButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, on a clock that moves half a second a turn, until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int turn = 0; turn < 300; turn++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		fail("Timed out waiting");
	}

	/** Writes a small JPEG with an EXIF date and, when given, a GPS position. */
	protected static File jpeg(File folder, String name, String exifDate, String gpsLatitude, String gpsLongitude)
			throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
		if (gpsLatitude != null) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsLatitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsLongitude);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		}
		exif.saveAttributes();
		return file;
	}
}
