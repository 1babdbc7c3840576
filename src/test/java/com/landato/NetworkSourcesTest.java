/*
 * Adds Samba, RSS and Dropbox sources through the settings form and checks that wrong or
 * unreachable settings are refused. It browses remote folders through the app's list dialogs, then
 * returns to the slideshow and waits for the expected picture. The feeds come from an HTTP server
 * the test starts on a free local port, and Dropbox reads from the local folder named by the
 * dropbox.root property. Dialogs open after background work, so each new one is waited for.
 */
package com.landato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.landato.sources.RSSSource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Network sources against servers on this machine: Samba started by .ci/samba, feeds served by the
 * test itself, and the Dropbox stand-in's local folder.
 */
public class NetworkSourcesTest extends AppTestCase {

	/**
	 * Runs the looper until the latest dialog is a different object from previous; null waits for
	 * the first dialog, and waitFor fails after its 300 turns.
	 */
	private AlertDialog nextDialog(final AlertDialog previous) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Matches the item's full text; the failure message lists the items on offer.
	 */
	private static void pick(AlertDialog dialog, String item) {
		int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
		assertTrue(item + " in " + Arrays.toString(shadowOf(dialog).getItems()), index >= 0);
		shadowOf(dialog).clickOnItem(index);
	}

	@Test
	public void sambaShareIsTestedBrowsedAndShown() throws Exception {
		jpeg(new File("/tmp/netslide-samba/share/trip"), "n.jpg", "2020:01:02 10:20:30", null, null);
		File locked = new File("/tmp/netslide-samba/share/locked");
		locked.mkdirs();
		// Read and execute bits are removed for all users, so the folder can be named but not
		// listed.
		locked.setReadable(false, false);
		locked.setExecutable(false, false);
		launch();
		ActivityController<ConfigActivity> config = openSettings();
		// Wrong password: the add must fail with a toast starting with sourceError and store
		// nothing.
		networkForm(config.get(), "Share", "wrong", "photos/trip");
		config.get().findViewById(R.id.addSourceButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(),
				ShadowToast.getTextOfLatestToast().startsWith(config.get().getString(R.string.sourceError)));
		assertEquals(0, Settings.getSourcesSize());

		EditText path = (EditText) config.get().findViewById(R.id.networkPathEditText);
		((EditText) config.get().findViewById(R.id.networkPasswordEditText)).setText("slide@show");
		// With an empty path, browsing starts from the share list.
		path.setText("");
		config.get().findViewById(R.id.networkBrowseButton).performClick();
		AlertDialog shares = nextDialog(null);
		pick(shares, "/photos/");
		AlertDialog folders = nextDialog(shares);
		// a folder that can't be listed offers only back and choose
		pick(folders, "/photos/locked/");
		AlertDialog unlisted = nextDialog(folders);
		assertEquals(2, shadowOf(unlisted).getItems().length);
		shadowOf(unlisted).clickOnItem(0);
		folders = nextDialog(unlisted);
		pick(folders, "/photos/trip/");
		shadowOf(nextDialog(folders)).clickOnItem(1);
		assertEquals("/photos/trip/", path.getText().toString());

		config.get().findViewById(R.id.addSourceButton).performClick();
		assertEquals(1, Settings.getSourcesSize());
		backToSlideshow(config);
		waitFor(() -> PhotoView.contentRef != null && "n.jpg".equals(PhotoView.contentRef.name));
	}

	@Test
	public void rssFeedsFromPresetAndCustomFilterAreTestedAndShown() throws Exception {
		byte[] image = Files.readAllBytes(jpeg(new File("target/feed"), "r.jpg", "2020:01:02 10:20:30", null, null).toPath());
		// Port 0 lets the system pick a free port, which is read back for base.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String base = "http://localhost:" + server.getAddress().getPort();
		// The one item names one image in its link and another in its enclosure, so the two
		// filters pick different pictures.
		final String feed = "<rss><channel><title>Feed</title><item><title>One</title><link>" + base
				+ "/img/one.jpg</link><enclosure url=\"" + base + "/img/two.jpg\" type=\"image/jpeg\"/></item></channel></rss>";
		server.createContext("/", exchange -> {
			// Any path under /img/ gets the JPEG bytes, so one.jpg and two.jpg are the same image;
			// every other path gets the feed.
			byte[] body = exchange.getRequestURI().getPath().startsWith("/img/") ? image : feed.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			launch();
			ActivityController<ConfigActivity> config = openSettings();
			ConfigActivity screen = config.get();
			// Nothing is expected to answer on port 1, so the error toast must appear.
			rssForm(screen, 0, "Preset", "http://localhost:1/feed");
			screen.findViewById(R.id.addSourceButton).performClick();
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.sourceError)));
			rssForm(screen, 0, "Preset", base + "/feed");
			screen.findViewById(R.id.addSourceButton).performClick();
			rssForm(screen, 7, "Custom", base + "/feed");
			assertEquals(View.VISIBLE, screen.findViewById(R.id.rssXmlFilterEditText).getVisibility());
			((EditText) screen.findViewById(R.id.rssXmlFilterEditText)).setText("enclosure url=");
			screen.findViewById(R.id.addSourceButton).performClick();
			// The preset stores http as its filter and so takes the link; the custom source keeps
			// the typed text and takes the enclosure.
			assertEquals("http", ((RSSSource) Settings.getSource("Preset")).getXmlFilter());
			assertEquals("enclosure url=", ((RSSSource) Settings.getSource("Custom")).getXmlFilter());

			backToSlideshow(config);
			waitFor(() -> PhotoView.contentRef != null && "one.jpg".equals(PhotoView.contentRef.name));
			((Spinner) photo.get().findViewById(R.id.sourcesCombobox)).setSelection(1);
			waitFor(() -> "two.jpg".equals(PhotoView.contentRef.name));
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void dropboxSignInBrowseAndShow() throws Exception {
		// the server's dates are English whatever the device's language
		Locale.setDefault(Locale.GERMANY);
		File account = new File("target/dropbox");
		// No EXIF date is given, and the file time is set to 1500000000000 ms, which the caption
		// must show.
		jpeg(new File(account, "Camera/2020"), "d.jpg", null, null, null).setLastModified(1500000000000L);
		System.setProperty("dropbox.root", account.getAbsolutePath());
		launch();
		ActivityController<ConfigActivity> config = openSettings();
		chooseSource(config.get(), ConfigActivity.DROPBOX_SOURCE_POS, "Box");
		config.get().findViewById(R.id.dropboxBrowseButton).performClick();
		assertNull(Settings.getDropboxAccess());
		// the sign-in screen comes and goes
		config.pause().resume();
		assertTrue(Settings.getDropboxAccess() != null);
		AlertDialog root = nextDialog(null);
		pick(root, "Camera");
		shadowOf(nextDialog(root)).clickOnItem(1);
		assertEquals("/Camera", ((EditText) config.get().findViewById(R.id.dropboxPathEditText)).getText().toString());

		((CheckBox) config.get().findViewById(R.id.dropboxDoSubfoldersCheckbox)).setChecked(true);
		config.get().findViewById(R.id.addSourceButton).performClick();
		assertEquals(1, Settings.getSourcesSize());
		backToSlideshow(config);
		waitFor(() -> PhotoView.contentRef != null && "d.jpg".equals(PhotoView.contentRef.name));
		// The caption must start with that time as formatted by the app's own formatDate, under
		// the German default locale set above.
		assertTrue(PhotoView.contentRef.info.startsWith(Settings.formatDate(new Date(1500000000000L))));
	}

	private static void networkForm(ConfigActivity config, String name, String password, String folder) {
		chooseSource(config, ConfigActivity.NETWORK_SOURCE_POS, name);
		((EditText) config.findViewById(R.id.networkHostEditText)).setText("localhost");
		((EditText) config.findViewById(R.id.networkUserEditText)).setText("netslide");
		((EditText) config.findViewById(R.id.networkPasswordEditText)).setText(password);
		((EditText) config.findViewById(R.id.networkPathEditText)).setText(folder);
	}

	private static void rssForm(ConfigActivity config, int feedType, String name, String url) {
		chooseSource(config, ConfigActivity.RSS_SOURCE_POS, name);
		((Spinner) config.findViewById(R.id.rssTypeSpinner)).setSelection(feedType);
		// Lets the deferred spinner listener handle the feed type before the URL is typed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) config.findViewById(R.id.rssUrlEditText)).setText(url);
	}
}
