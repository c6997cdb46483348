/*
 * Base for the Robolectric tests. Before each test it makes sure the local server runs and clears
 * both static activity slots, so none leaks from an earlier test. Subclasses call launch to open
 * the app as the launcher would, and waitFor to pump the main looper while worker threads reach
 * the server.
 */
package com.norbevia.engsaying;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.AppServer;

/** Starts the server's stand-in and launches the app as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	android.app.Application app;

	@Before
	public void startServer() throws Exception {
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		Application.mContext = null;
		FirebaseDialogActivity.mContext = null;
	}

	/** Runs the main looper until done holds, while the app's threads talk to the stand-in. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms looper time plus a 20 ms sleep, roughly 20 seconds, before
		// failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The drawable resource an ImageView shows. */
	static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The launcher's MAIN/LAUNCHER entry, resolved to its target activity. */
	MainActivity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher entry is an alias; its targetActivity names the class to build.
		String target = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity;
		MainActivity main = Robolectric.buildActivity(Class.forName(target).asSubclass(MainActivity.class), intent).setup().get();
		// Returns only once the first list page has arrived.
		waitFor(() -> main.premium_layout.json_array.length() > 0);
		return main;
	}
}
