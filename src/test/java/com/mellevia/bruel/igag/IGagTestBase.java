package com.mellevia.bruel.igag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import ninegag.NineGagServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the stand-in 9gag server, points the JVM proxy at it, and starts iGag as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class IGagTestBase {
	protected NineGagServer server;
	protected GagActivity activity;

	@Before
	public void startServer() throws Exception {
		// The path is relative to the working directory the tests run in.
		server = new NineGagServer(new File("stubs/ninegag/gags.txt"));
		int port = server.start();
		// The JVM proxy settings send the app's HTTP and HTTPS traffic to the local server. The
		// trust store makes its TLS certificate accepted.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		System.setProperty("javax.net.ssl.trustStore", NineGagServer.keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", NineGagServer.KEY_STORE_PASSWORD);
		// These statics outlive one test, so each test starts logged out and without HD.
		GagLoader.isLoggedIn = false;
		Global.isHD = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected GagActivity startApp() {
		return Robolectric.buildActivity(GagActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (background work goes on meanwhile). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// idle() runs work posted to the main thread, such as AsyncTask results. The sleep
			// lets background threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Runs whatever the step that satisfied the condition posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts iGag and returns the first row once its image has loaded. */
	protected GagActivity.LolViewHolder loadedFirstRow() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		waitForRowImage(activity);
		return (GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag();
	}

	protected static void waitForRowImage(final GagActivity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag()).isLoaded;
			}
		});
	}

	/** Waits for the feed's current load to finish and lays the list out. */
	protected static void waitForFeed(final GagActivity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.loadImagesTask.getStatus() == android.os.AsyncTask.Status.FINISHED;
			}
		});
	}
}
