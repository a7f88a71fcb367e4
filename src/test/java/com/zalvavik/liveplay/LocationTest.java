/*
 * Tests the claim screen's location services running under Robolectric the way a host would run
 * them. Setup turns location on through the package feature and the secure setting, logs in and
 * opens the claim screen. It then builds both services from the intents the app started and
 * registers LocationService's binder for any bind to its component. The start, bind and stop lists
 * are read in the order the app produced them. One test checks that with no fix the claim goes out
 * without coordinates and that leaving the screen stops both services. The other feeds a fix to
 * LocationService's inner listener and checks that the next claim carries it.
 */
package com.zalvavik.liveplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalvavik.liveplay.service.AppCurrentLocationService;
import com.zalvavik.liveplay.service.location.LocationService;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.server.BackendServer;

/**
 * The claim screen starts AppCurrentLocationService, which starts and binds LocationService. The
 * test is the host: the device has location on and no Play services app, and it runs the services
 * the app starts and binds, as Android would.
 */
public class LocationTest extends PlayerTestBase {
	/**
	 * shadowOf(app) records the services the app starts, binds and stops, and started() and
	 * getNextStoppedService() take from those records in order.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private android.app.Activity claimScreen;
	private ServiceController<AppCurrentLocationService> current;
	private ServiceController<LocationService> location;

	@Before
	public void claimScreenWithItsLocationServices() throws Exception {
		// Location is made to count as on before the claim screen opens, so the services it starts
		// see location as on from the first call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		claimScreen = claimScreen(login("alice@example.com", "alice123"));

		// Built but not yet created, so its binder can be registered first; from then on a
		// bindService for this component gets that binder.
		location = Robolectric.buildService(LocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				location.get().onBind(null));
		// started() asserts the class of the next recorded start, so the services have to be taken
		// in the order the app started them.
		current = Robolectric.buildService(AppCurrentLocationService.class, started(AppCurrentLocationService.class))
				.create().startCommand(0, 1);
		// LocationService's start comes after AppCurrentLocationService's in the record, so it is
		// created and started second.
		location.withIntent(started(LocationService.class)).create().startCommand(0, 1);
		started(LocationService.class); // the bind, which Robolectric lists with the starts
		shadowOf(app).getNextStoppedService(); // the stop before the start, releasing any earlier one
		waitFor(() -> true);
	}

	@Test
	public void withoutPlayServicesLocationServiceEndsAndTheClaimGoesWithoutALocation() throws Exception {
		// isStoppedBySelf is true once the service has called stopSelf, which here happens during
		// its own start.
		assertTrue(shadowOf(location.get()).isStoppedBySelf());
		BackendServer.Request sent = claim(claimScreen, "Durian, and it was great");
		assertEquals("Durian, and it was great", sent.get("comment"));
		// With no fix, the claim form has no latitude or longitude field at all.
		assertNull(sent.get("latitude"));
		assertNull(sent.get("longitude"));
		// Leaving the claim screen stops AppCurrentLocationService, which lets LocationService go.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(claimScreen);
		assertEquals(AppCurrentLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying AppCurrentLocationService is what lets LocationService go, so
		// LocationService's stop is the next one in the record.
		current.destroy();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aLocationHandedToTheServiceGoesWithTheNextClaim() throws Exception {
		Location fix = new Location("fused");
		fix.setLatitude(1.2839);
		fix.setLongitude(103.8607);
		// LocationFilterListener is a non-static inner class, so its constructor takes the
		// enclosing LocationService as its only argument.
		Class<?> filter = Class.forName(LocationService.class.getName() + "$LocationFilterListener");
		Constructor<?> make = filter.getDeclaredConstructor(LocationService.class);
		make.setAccessible(true);
		((com.google.android.gms.location.LocationListener) make.newInstance(location.get())).onLocationChanged(fix);
		// Once it has a fix, AppCurrentLocationService stops itself.
		assertTrue(shadowOf(current.get()).isStoppedBySelf());

		BackendServer.Request sent = claim(claimScreen, "Chilli crab");
		// The coordinates reach the server as decimal strings, so 1.2839 is sent as "1.2839".
		assertEquals("1.2839", sent.get("latitude"));
		assertEquals("103.8607", sent.get("longitude"));
	}
}
