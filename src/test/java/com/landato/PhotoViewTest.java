package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class PhotoViewTest extends AppTestCase {

	@Test
	public void launchWithoutSourceShowsTheFirstSourceHint() {
		PhotoView photoView = Robolectric.buildActivity(PhotoView.class).setup().get();
		assertEquals(View.VISIBLE, photoView.findViewById(R.id.mainOverlayView).getVisibility());
		assertEquals(photoView.getString(R.string.hintFirstSource),
				((TextView) photoView.findViewById(R.id.overlayTextView)).getText().toString());

		View controls = photoView.findViewById(R.id.fullscreen_content_controls);
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		photoView.findViewById(R.id.fullscreen_content).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	@Test
	public void settingsButtonOpensConfigWithFiveTabsAndTheVersion() {
		PhotoView photoView = Robolectric.buildActivity(PhotoView.class).setup().get();
		photoView.findViewById(R.id.settingsButton).performClick();
		Intent intent = shadowOf(photoView).getNextStartedActivity();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		TabHost tabHost = (TabHost) config.findViewById(R.id.tabhost);
		// Robolectric's TabHost keeps its tab specs itself, by tag
		for (int tab = 1; tab <= 5; tab++)
			assertNotNull(shadowOf(tabHost).getSpecByTag("Tab " + tab));
		assertTrue(((TextView) config.findViewById(R.id.helpVersionTextView)).getText().toString()
				.startsWith("NetSlideshow Lite 1.0"));
	}

	@Test
	public void withoutAnAdServedTheOwnBannerShowsAndOpensTheStore() {
		PhotoView photoView = Robolectric.buildActivity(PhotoView.class).setup().get();
		View adBasic = photoView.findViewById(R.id.adBasic);
		assertEquals(View.GONE, adBasic.getVisibility());
		ShadowLooper.idleMainLooper(Duration.ofSeconds(420).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, adBasic.getVisibility());
		adBasic.performClick();
		Intent store = shadowOf(photoView).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Settings.APP_URL, store.getDataString());
	}
}
