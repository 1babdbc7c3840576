/*
 * Checks the slideshow screen on a first launch with no sources. It covers the overlay hint,
 * controls that hide after a while and return on a tap, the settings screen the slideshow opens,
 * and the banner shown when no ad arrives, which opens APP_URL.
 */
package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PhotoViewTest extends AppTestCase {

	@Test
	public void launchWithoutSourceShowsTheFirstSourceHint() {
		PhotoView photoView = launch();
		assertEquals(View.VISIBLE, photoView.findViewById(R.id.mainOverlayView).getVisibility());
		assertEquals(photoView.getString(R.string.hintFirstSource),
				((TextView) photoView.findViewById(R.id.overlayTextView)).getText().toString());

		View controls = photoView.findViewById(R.id.fullscreen_content_controls);
		// Six seconds of looper time are expected to be enough for the controls to hide
		// themselves.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		// A tap on the content must bring the controls back within a second.
		photoView.findViewById(R.id.fullscreen_content).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	@Test
	public void settingsButtonOpensConfigWithFiveTabsAndTheVersion() {
		launch();
		ConfigActivity config = openSettings().get();
		// With no sources yet, opening settings is expected to show a toast asking for the first
		// one.
		assertEquals(config.getString(R.string.hintCreateFirstSource), ShadowToast.getTextOfLatestToast());
		TabHost tabHost = (TabHost) config.findViewById(R.id.tabhost);
		// Robolectric's TabHost keeps its tab specs itself, by tag
		for (int tab = 1; tab <= 5; tab++)
			assertNotNull(shadowOf(tabHost).getSpecByTag("Tab " + tab));
		assertTrue(((TextView) config.findViewById(R.id.helpVersionTextView)).getText().toString()
				.startsWith("NetSlideshow Lite 1.0"));
	}

	@Test
	public void withoutAnAdServedTheOwnBannerShowsAndOpensTheStore() {
		PhotoView photoView = launch();
		View adBasic = photoView.findViewById(R.id.adBasic);
		assertEquals(View.GONE, adBasic.getVisibility());
		// the first ad comes 140 to 420 seconds after the start
		ShadowLooper.idleMainLooper(420, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, adBasic.getVisibility());
		adBasic.performClick();
		// The click must start a view intent whose data is APP_URL.
		Intent store = shadowOf(photoView).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Settings.APP_URL, store.getDataString());
	}
}
