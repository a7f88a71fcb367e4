package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Push registration with Parse (the stand-in's ParseHost, over HTTPS through its tunnel) and its end at logout, and a
 * push as Parse delivers it: the RECEIVE broadcast with com.parse.Data, then the OPEN broadcast of its notification.
 */
public class PushTest extends PlayerTestBase {
	@Test
	public void loginRegistersThePlayerForPushWithParseAndLogoutUnregistersThem() throws Exception {
		// The host runs a background task once the main thread's current message is handled, as a device does
		// (waking a pool thread takes longer than returning from a handler): the login's handler clears
		// loggingIn right after completeLogin starts PushUtil.loginUser, whose session check needs it cleared.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(task)));
		MainActivity main = login("alice@example.com", "alice123");
		waitFor(() -> server.state().parse.objects("_Installation").size() == 1
				&& server.state().parse.objects("_Installation").get(0).has("user"));
		JSONObject installation = server.state().parse.objects("_Installation").get(0);
		assertEquals("[\"\"]", installation.getJSONArray("channels").toString()); // the broadcast channel
		assertEquals("android", installation.getString("deviceType"));
		JSONObject user = server.state().parse.objects("_User").get(0);
		assertEquals(user.getString("objectId"), installation.getJSONObject("user").getString("objectId"));
		assertEquals("1", user.getString("user_id"));
		assertEquals("1", user.getString("game_id"));
		waitFor(() -> true);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast == null || !toast.contains("com.parse.push"));

		// The logout deletes her Parse user through Parse's eventually queue; Ben's login links the installation anew.
		assertTrue(shadowOf(main).clickMenuItem(R.id.option_logout));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null); // the login screen the logout opens
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> server.state().parse.objects("_User").isEmpty());
		login("ben@example.com", "ben123");
		waitFor(() -> server.state().parse.objects("_User").size() == 1 && server.state().parse.objects("_Installation").get(0)
				.getJSONObject("user").getString("objectId").equals(server.state().parse.objects("_User").get(0).getString("objectId")));
		assertEquals("2", server.state().parse.objects("_User").get(0).getString("user_id"));
		assertEquals(1, server.state().parse.objects("_Installation").size());
	}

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
