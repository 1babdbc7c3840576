/*
 * Drives the settings screen through its widgets after launching the slideshow and opening
 * settings from it, then checks what reaches Settings and what the screen shows. The tests cover
 * saving and reloading general options, the lite limits on transitions and cycling, the checks on
 * a new local source, the folder browser, and editing, capping and removing entries in the source
 * list.
 */
package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigActivityTest extends AppTestCase {
	/**
	 * Every box is checked here, and the reopened screen must show each one still checked.
	 */
	private static final int[] BOXES = { R.id.showCaptionCheckbox, R.id.showInfoCheckbox, R.id.stretchImageCheckbox,
			R.id.forceInitReindex };
	// spinner and the position picked in it
	private static final int[][] SPINNERS = { { R.id.sortingCombobox, 2 }, { R.id.minimapCombobox, 0 },
			{ R.id.delayCombobox, 1 }, { R.id.orientationCombobox, 2 }, { R.id.transitionCombobox, 1 } };

	@Test
	public void generalSettingsAreSavedOnLeavingAndShownOnReturn() {
		launch();
		ActivityController<ConfigActivity> config = openSettings();
		for (int box : BOXES)
			((CheckBox) config.get().findViewById(box)).setChecked(true);
		// The asserts below expect these positions to be stored as: sorting 2 to SORTING_FILE,
		// minimap 0 to zoom "-1", delay 1 to 5000 ms, and transition 1 to FADE_TRANSITION.
		for (int[] spinner : SPINNERS)
			((Spinner) config.get().findViewById(spinner[0])).setSelection(spinner[1]);
		((SeekBar) config.get().findViewById(R.id.maxSizeSlider)).setProgress(30);
		// Settings are read only after the screen is torn down, so they must be written on
		// leaving.
		config.pause().stop().destroy();
		assertEquals(Settings.SORTING_FILE, Settings.getSorting());
		assertEquals("-1", Settings.getMapZoom());
		assertEquals(5000, Settings.getSlideShowDelay());
		assertEquals(Settings.FADE_TRANSITION, Settings.getTransition());

		// Built with no intent, so the widgets can only take their state from what was stored.
		ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		for (int box : BOXES)
			assertTrue(((CheckBox) again.findViewById(box)).isChecked());
		for (int[] spinner : SPINNERS)
			assertEquals(spinner[1], ((Spinner) again.findViewById(spinner[0])).getSelectedItemPosition());
		assertEquals(30, ((SeekBar) again.findViewById(R.id.maxSizeSlider)).getProgress());
		// the slideshow reads its orientation from the stored preferences file
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				Robolectric.buildActivity(PhotoView.class).create().get().getRequestedOrientation());
	}

	@Test
	public void aboveLiteControlsAnswerLimitedVersionOrStayHidden() {
		launch();
		ConfigActivity config = openSettings().get();
		Spinner transitions = (Spinner) config.findViewById(R.id.transitionCombobox);
		transitions.setSelection(4);
		// The spinner shadow defers the selection listener to layout, so the looper must run
		// before the toast and the return to position 1 can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(config.getString(R.string.liteTransitions), ShadowToast.getTextOfLatestToast());
		assertEquals(1, transitions.getSelectedItemPosition());

		CheckBox cycle = (CheckBox) config.findViewById(R.id.cycleSourcesCheckbox);
		// A click goes through the box's own handler as a tap does; the test expects the box to
		// uncheck itself and show the limited-version toast.
		cycle.performClick();
		assertFalse(cycle.isChecked());
		assertEquals(config.getString(R.string.limitedVersion) + " Pro", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, config.findViewById(R.id.bufferSizeLayout).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.tickerColorsLayout).getVisibility());
	}

	@Test
	public void localSourceNeedsNameAndFolder() {
		launch();
		ConfigActivity config = openSettings().get();
		addSource(config, ConfigActivity.LOCAL_SOURCE_POS, "", R.id.localPathEditText, "/sdcard");
		assertEquals(config.getString(R.string.invalidData), ShadowToast.getTextOfLatestToast());
		// Cleared so the next assertion can't pass on the first attempt's toast.
		ShadowToast.reset();
		// A path of a single space must count as missing.
		addSource(config, ConfigActivity.LOCAL_SOURCE_POS, "Photos", R.id.localPathEditText, " ");
		assertEquals(config.getString(R.string.invalidData), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Settings.getSourcesSize());
	}

	@Test
	public void browsingChoosesAFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "photos");
		folder.mkdirs();
		launch();
		ConfigActivity config = openSettings().get();
		config.findViewById(R.id.localBrowseButton).performClick();
		AlertDialog root = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(config.getString(R.string.backFolder), shadowOf(root).getItems()[0]);
		assertEquals(config.getString(R.string.chooseFolder), shadowOf(root).getItems()[1]);
		// Folder entries follow the back and choose items, so the created folder must sit at index
		// 2 or later.
		int item = java.util.Arrays.asList(shadowOf(root).getItems()).indexOf(folder.getAbsolutePath());
		assertTrue(item >= 2);
		shadowOf(root).clickOnItem(item);
		// The folder's own dialog also starts with back and choose; item 1 puts that folder into
		// the path field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(folder.getAbsolutePath(),
				((EditText) config.findViewById(R.id.localPathEditText)).getText().toString());
	}

	@Test
	public void sourceListEditsRemovesAndKeepsTwoAtLite() {
		launch();
		ConfigActivity config = openSettings().get();
		addSource(config, ConfigActivity.LOCAL_SOURCE_POS, "One", R.id.localPathEditText, "/a");
		LinearLayout list = (LinearLayout) config.findViewById(R.id.sourcesListContent);
		// Each row holds the label at child 0, the active box at 1, the edit button at 2 and the
		// remove button at 3.
		row(list, 0).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("One", ((EditText) config.findViewById(R.id.sourceName)).getText().toString());
		assertEquals("/a", ((EditText) config.findViewById(R.id.localPathEditText)).getText().toString());
		Button add = (Button) config.findViewById(R.id.addSourceButton);
		// While an entry is being edited, the add button reads as update; after the update it
		// reads as add again.
		assertEquals(config.getString(R.string.updateButton), add.getText().toString());
		((EditText) config.findViewById(R.id.localPathEditText)).setText("/d");
		add.performClick();
		assertEquals(1, list.getChildCount());
		// The update rewrites the same row, shown as name:path, instead of adding a new one.
		assertEquals("One:/d", ((TextView) row(list, 0).getChildAt(0)).getText().toString());
		assertEquals(config.getString(R.string.addSourceButton), add.getText().toString());

		addSource(config, ConfigActivity.LOCAL_SOURCE_POS, "Two", R.id.localPathEditText, "/b");
		addSource(config, ConfigActivity.LOCAL_SOURCE_POS, "Three", R.id.localPathEditText, "/c");
		// At the lite limit of two sources, the third add is refused with a toast.
		assertEquals(config.getString(R.string.sourcesLimit), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getChildCount());
		// the type spinner already shows local: each edit fills the form, and an update is no new source
		row(list, 0).getChildAt(2).performClick();
		row(list, 1).getChildAt(2).performClick();
		assertEquals("Two", ((EditText) config.findViewById(R.id.sourceName)).getText().toString());
		((EditText) config.findViewById(R.id.localPathEditText)).setText("/e");
		add.performClick();
		assertEquals("One:/d", ((TextView) row(list, 0).getChildAt(0)).getText().toString());
		assertEquals("Two:/e", ((TextView) row(list, 1).getChildAt(0)).getText().toString());
		((CheckBox) row(list, 1).getChildAt(1)).setChecked(false);
		assertFalse(Settings.getSource("Two").isActive());
		row(list, 0).getChildAt(3).performClick();
		assertEquals(1, list.getChildCount());
		// Once row 0 is removed, the remaining source moves to index 0.
		assertEquals("Two", Settings.getSource(0).getName());
	}

	private static LinearLayout row(LinearLayout list, int index) {
		return (LinearLayout) list.getChildAt(index);
	}
}
