/*
 * Hides the system bars by setting visibility flags on the anchor view plus the window's
 * fullscreen flag, and show clears both. getInstance fills the three fields, and hide and show
 * read them on every call, so no call order is needed.
 */
package com.landato.systemui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system bars over an activity's content view.
 */
public class SystemUiHider {
	public static final int FLAG_FULLSCREEN = 0x2;
	/**
	 * Includes the fullscreen bit, so its value is 0x6 and it also turns on the fullscreen branch
	 * of hide.
	 */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	private Activity activity;
	private View anchorView;
	private int flags;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		SystemUiHider hider = new SystemUiHider();
		hider.activity = activity;
		hider.anchorView = anchorView;
		hider.flags = flags;
		return hider;
	}

	/**
	 * Nothing to prepare: hide and show apply the flags each time.
	 */
	public void setup() {
	}

	@SuppressWarnings("deprecation")
	public void hide() {
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((flags & FLAG_FULLSCREEN) != 0)
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Both bits are needed: flags 0x6 hides navigation, while 0x4 alone passes neither test
		// and gives low profile only.
		if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION)
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		anchorView.setSystemUiVisibility(visibility);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@SuppressWarnings("deprecation")
	public void show() {
		anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
