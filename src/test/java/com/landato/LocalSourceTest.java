package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LocalSourceTest extends AppTestCase {

	@Test
	public void addedFolderIsIndexedAndShown() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "photos");
		jpeg(folder, "a.jpg", "2020:01:02 10:20:30", null, null);
		jpeg(folder, "b.jpg", "2021:01:02 10:20:30", null, null);
		final PhotoView photoView = launch();
		ActivityController<ConfigActivity> config = openSettings();
		addSource(config.get(), ConfigActivity.LOCAL_SOURCE_POS, "Holidays", R.id.localPathEditText, folder.getPath());
		backToSlideshow(config);

		assertEquals(View.GONE, photoView.findViewById(R.id.mainOverlayView).getVisibility());
		final ImageView imageView = (ImageView) photoView.findViewById(R.id.imageView);
		waitFor(() -> imageView.getDrawable() != null);
		assertTrue(PhotoView.contentRef.name.endsWith(".jpg"));
	}
}
