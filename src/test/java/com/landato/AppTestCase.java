package com.landato;

import com.landato.util.TriggerManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric keeps the app's static state between tests of one run, so each test starts the app
 * as a new process would: Settings not yet initialised and no TriggerManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void freshProcess() throws Exception {
		Settings.inited = false;
		PhotoView.activity = null;
		Field instance = TriggerManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
