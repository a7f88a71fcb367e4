package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalvavik.liveplay.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push as Parse delivers it: the RECEIVE broadcast with com.parse.Data, then the OPEN broadcast of its notification. */
public class PushTest extends PlayerTestBase {
	@Test
	public void openedPushBringsTheMainScreenWithTheAlert() throws Exception {
		login("alice@example.com", "alice123");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", "{\"alert\":\"Ben Lim challenged you\",\"sound\":\"default\"}"));
		waitFor(() -> true);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Ben Lim challenged you", shadowOf(shown.get(0)).getContentText());

		shown.get(0).contentIntent.send();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("Ben Lim challenged you", main.getStringExtra("alertMessage"));
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Take a photo of a sunrise"));
	}
}
