package com.zalvavik.liveplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.zalvavik.liveplay.component.App;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

/**
 * App as Robolectric hosts it. Robolectric makes
 * the manifest's receivers before the application's onCreate (a device makes them on a broadcast,
 * after it), and PushIntentReceiver's statics read App's context: so the context is there from
 * attachBaseContext. App.onCreate sets the URL stream handler factory and initializes Parse, which
 * a JVM takes once each: the test before's are taken away first (with Parse's current user and installation),
 * and the other statics and the stand-in's data are set back (AppTestBase.newProcess). The manifest's normal
 * permissions are granted before App's onCreate, as a device grants them at install: Facebook's web login checks
 * them, and Parse's eventually queue, made while Parse initializes, starts only with ACCESS_NETWORK_STATE.
 */
public class HostApp extends App {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			field(App.class, "mContext").set(null, this);
			field(URL.class, "factory").set(null, null);
			((Map<?, ?>) field(URL.class, "handlers").get(null)).clear();
			Method resetPlugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			resetPlugins.setAccessible(true);
			resetPlugins.invoke(null);
			Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins"); // the cached current user and installation
			Method instance = corePlugins.getDeclaredMethod("getInstance"), resetCore = corePlugins.getDeclaredMethod("reset");
			instance.setAccessible(true);
			resetCore.setAccessible(true);
			resetCore.invoke(instance.invoke(null));
			Field queue = field(Class.forName("com.parse.Parse"), "eventuallyQueue");
			Object before = queue.get(null);
			if (before != null) { // the process before's run loop ends with it
				Method pause = queue.getType().getDeclaredMethod("pause");
				pause.setAccessible(true);
				pause.invoke(before);
			}
			queue.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onCreate() {
		try {
			AppTestBase.newProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
		super.onCreate();
	}

	static Field field(Class<?> c, String name) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
