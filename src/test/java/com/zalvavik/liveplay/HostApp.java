package com.zalvavik.liveplay;

import android.content.Context;

import com.zalvavik.liveplay.component.App;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

/**
 * App as Robolectric hosts it. Robolectric makes the manifest's receivers before the application's
 * onCreate (a device makes them on a broadcast, after it), and PushIntentReceiver's statics read
 * App's context: so the context is there from attachBaseContext. App.onCreate sets the URL stream
 * handler factory, which a JVM takes once, and Robolectric makes App for every test: so the factory
 * of the test before is taken away first, and so is Parse's, which Parse.initialize takes once.
 */
public class HostApp extends App {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			Field context = App.class.getDeclaredField("mContext");
			context.setAccessible(true);
			context.set(null, this);
			Field factory = URL.class.getDeclaredField("factory");
			factory.setAccessible(true);
			factory.set(null, null);
			Field handlers = URL.class.getDeclaredField("handlers");
			handlers.setAccessible(true);
			((Map<?, ?>) handlers.get(null)).clear();
			Method resetPlugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			resetPlugins.setAccessible(true);
			resetPlugins.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
