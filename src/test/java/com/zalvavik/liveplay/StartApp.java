package com.zalvavik.liveplay;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the stand-in backend on port 80 and its HTTPS tunnel, then the manifest's launcher activity, as
 * the host starts it. Prints what the screen shows and writes target/start.png.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		waitFor(() -> true);
		Thread.sleep(500);
		waitFor(() -> true);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		for (String text : texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
		File png = new File("target/start.png");
		screenshot(activity, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
