package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.facebook.Session;
import com.google.android.gms.common.wrappers.Wrappers;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.LoginActivity;
import com.zalvavik.liveplay.ui.MainActivity;

import standin.server.BackendServer;
import standin.server.TlsTunnel;

/**
 * Runs the app under Robolectric against the stand-in backend on this machine's port 80.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = HostApp.class)
public abstract class AppTestBase {
	protected static BackendServer server;
	private static TlsTunnel tunnel;

	/** The stand-in, and its HTTPS tunnel on the port of the host's https.proxyPort (surefire's system properties). */
	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start(80, new File("stubs/standin/server/seed.json"));
		tunnel = TlsTunnel.start(Integer.getInteger("https.proxyPort"), new File("stubs/standin/server/standin-tls.p12"), server.port());
	}

	/**
	 * Every test starts on the seeded data, as a new process of the app: the JVM keeps the statics of
	 * the test before, so they are set back to a new process's. HostApp calls this before App's
	 * onCreate, which already reads the session and saves Parse's installation on the stand-in.
	 */
	static void newProcess() throws Exception {
		server.reset();
		AppSession.setActiveSession(null);
		AppSession.setLoggingIn(false);
		App.setCurrentLocation(null);
		ClaimChallengeService.setClaimInProgress(false);
		ClaimChallengeService.setSecondClaimStarted(false);
		Session.setActiveSession(null);
		// The event bus and the receivers the screens of the test before subscribed to it
		HostApp.field(LocalEventBus.class, "localEventBus").set(null, null);
		HostApp.field(LocalBroadcastManager.class, "mInstance").set(null, null);
		HostApp.field(Session.class, "staticContext").set(null, null); // Facebook's token cache is read through it
		// Play services keeps the first context's package manager, and the manifest values it read through it.
		Field shared = HostApp.field(Wrappers.class, "zzhx");
		HostApp.field(Wrappers.class, "zzhw").set(shared.get(null), null);
		HostApp.field(Class.forName("com.google.android.gms.common.internal.zzp"), "zzeo").set(null, false);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		tunnel.stop();
		server.stop();
	}

	/** The login form as the user fills it in; returns the main screen it leads to. */
	protected static MainActivity login(String email, String password) throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLoginEmail) != null && login.findViewById(R.id.btnLoginEmail).isShown());
		login.findViewById(R.id.btnLoginEmail).performClick();
		((EditText) login.findViewById(R.id.etLoginFormEmail)).setText(email);
		((EditText) login.findViewById(R.id.etLoginFormPassword)).setText(password);
		login.findViewById(R.id.btnLoginEmailForm).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's requests go to the server. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	protected static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
