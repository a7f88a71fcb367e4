/*
 * Runs fused location updates through a Google Play services client and hands each fix to a single
 * registered listener. Clients bind, take the service from the binder, set a listener, then turn
 * periodic updates on or off or ask for one fix. A start command builds and connects the client.
 * Once it is connected, the client callback starts periodic updates if mUpdatesActive is set, and
 * it serves any single-fix request made before the connection. The nested listener classes reach
 * the service only through getReference and do nothing when it returns null. Each delivered fix
 * also produces a SignalStrength label from its accuracy.
 */
package com.zalvavik.liveplay.service.location;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.zalvavik.liveplay.component.callback.GTLocationListener;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.gtbase.googleplayservices.GTGooglePlayServicesService;
import com.zalvavik.liveplay.util.LocationUtil;
import com.zalvavik.liveplay.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationService extends GTGooglePlayServicesService {
	private static final int MILLISECONDS_PER_SECOND = 1000;
	private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 ms times 5 seconds gives a 5000 ms target interval between periodic fixes.
	 */
	private static final int UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_UPDATE_INVERVAL_IN_SECONDS = 1;
	/**
	 * 1000 ms times 1 second makes 1000 ms the fastest rate at which this service accepts fixes.
	 */
	private static final int FASTEST_UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_UPDATE_INVERVAL_IN_SECONDS;

	// Location consumers should register a GTLocationListener through
	// the Binder.
	public class LocationServiceBinder extends Binder {

		/**
		 * Returns the enclosing service instance so a bound client can call its public methods
		 * directly.
		 */
		public LocationService getService() {
			return LocationService.this;
		}
	}

	private static final String ERROR_DIALOG_TITLE = "Location Updates";
	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;
	/**
	 * Starts as true, so the first onConnected begins periodic updates without any call to
	 * setUpdatesActive.
	 */
	private boolean mUpdatesActive = true;
	private boolean mPendingServiceRequest;
	/**
	 * Set when requestSingleUpdate runs before the client is connected; onConnected checks it and
	 * retries.
	 */
	private boolean mAwaitingSingleUpdate = false;

	private final IBinder mBinder = new LocationServiceBinder();
	/**
	 * Only one listener is held, and setListener replaces any earlier one. A null listener stops
	 * delivery because processLocation skips it.
	 */
	private GTLocationListener mListener;
	private LocationFilterListener mFilterListener;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean areUpdatesActive() {
		return this.mUpdatesActive;
	}

	/**
	 * The flag is stored before acting, so onConnected still sees the wanted state if the client
	 * is not yet connected. Starting or stopping does nothing until the client is connected,
	 * except that stopping always drops the filter listener.
	 */
	public void setUpdatesActive(boolean updatesActive) {
		this.mUpdatesActive = updatesActive;

		if (this.mUpdatesActive) {
			startLocationUpdates();
		} else {
			stopLocationUpdates();
		}
	}

	public boolean isPendingServiceRequest() {
		return mPendingServiceRequest;
	}

	public void setPendingServiceRequest(boolean pendingRequest) {
		this.mPendingServiceRequest = pendingRequest;
	}

	public void setListener(GTLocationListener listener) {
		this.mListener = listener;
	}

	/**
	 * Needs a connected client and the LocationRequest built in onCreate. With no client, or one
	 * still connecting, nothing is requested here and onConnected makes the call later.
	 */
	private void startLocationUpdates() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			if (mFilterListener == null) {
				// Reuse the existing filter listener if there is one.
				mFilterListener = new LocationFilterListener(this);
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient, mLocationRequest, mFilterListener);
		}
	}

	private void stopLocationUpdates() {
		// Removal needs both a connected client and the listener that was registered; otherwise no
		// request is removed.
		if (mLocationClient != null && mLocationClient.isConnected()
				&& mFilterListener != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mLocationClient, mFilterListener);
		}
		// Reset the reference to prevent memory leaks.
		mFilterListener = null;
	}

	/**
	 * Builds the client only once, with the same LocationClientListener serving as both connection
	 * callbacks and failure listener. Later calls keep the existing client until
	 * onConnectionSuspended sets it to null.
	 */
	private void initalizeLocationClient() {
		if (mLocationClient == null) {
			LocationClientListener clientListener = new LocationClientListener(
					this);
			this.mLocationClient = LocationUtil.buildLocationClient(this,
					clientListener, clientListener);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		setErrorDialogTitle(ERROR_DIALOG_TITLE);

		// Without services, neither the client nor mLocationRequest is created, so both stay null.
		if (areServicesAvailable()) {
			initalizeLocationClient();

			mLocationRequest = LocationRequest
					.create()
					.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
					.setInterval(UPDATE_INTERVAL)
					.setFastestInterval(FASTEST_UPDATE_INTERVAL);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the base class's return value as this method's result.
		int flag = super.onStartCommand(intent, flags, startId);
		this.mPendingServiceRequest = true;

		// When services are unavailable, the service stops itself for this start id and no client
		// is built.
		if (!areServicesAvailable()) {
			stopSelfResult(startId);
		} else {
			initalizeLocationClient();
			// Skips connect when a connection is already up or under way, so repeated start
			// commands do not reconnect.
			if (!this.mLocationClient.isConnected()
					&& !this.mLocationClient.isConnecting()) {
				this.mLocationClient.connect();
			}

			this.mPendingServiceRequest = false;
			// Every start command turns periodic updates back on: now if the client is connected,
			// else in onConnected.
			setUpdatesActive(true);
		}

		return flag;
	}

	@Override
	public void onDestroy() {
		// Disconnect is skipped when there is no client, as after onConnectionSuspended or when
		// services were unavailable at creation.
		if (areServicesAvailable() && this.mLocationClient != null) {
			// Disconnect the location client
			this.mLocationClient.disconnect();
		}

		LogUtil.log("LocationService", "Shutting down...");

		super.onDestroy();
	}

	private void processLocation(Location location) {
		processLocation(location, mListener);
	}

	/**
	 * The location may be null, since getLastLocation returns null when no fix is known. The
	 * listener still receives it, but the signal strength step is skipped.
	 */
	private void processLocation(Location location,
			GTLocationListener listener) {
		if (listener != null) {
			listener.onLocationChanged(location);

			LogUtil.toast(LocationService.class.getName(),
					"Location captured: " + location);

			// For example, an accuracy of 7.5 m maps to AVERAGE, and the listener receives the
			// string "AVERAGE" from the enum's toString.
			if (location != null && location.hasAccuracy()) {
				listener.onSignalStrengthUpdate(SignalStrength.fromAccuracyValue(
						location.getAccuracy()).toString());
			}
		}
	}

	/**
	 * With a connected client, the last known fix is delivered at once. With no client at all,
	 * nothing happens and no retry is queued.
	 */
	public void requestSingleUpdate() {
		if (this.mLocationClient != null) {
			if (this.mLocationClient.isConnected()) {
				processLocation(LocationServices.FusedLocationApi
						.getLastLocation(this.mLocationClient));
				this.mAwaitingSingleUpdate = false;
			} else {
				// Deferred: onConnected sees this flag and calls this method again, which then
				// delivers the fix and clears the flag.
				this.mAwaitingSingleUpdate = true;
			}
		}
	}

	private static class LocationServiceContainer extends
			GeneralWeakReferenceContainer<LocationService> {

		private LocationServiceContainer(LocationService src) {
			super(src);
		}
	}

	private static class LocationClientListener extends LocationServiceContainer implements 
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

		private LocationClientListener(LocationService src) {
			super(src);
		}

		/*
		 * Called by Location Services when the request to connect the client
		 * finishes successfully. At this point, you can request the current
		 * location or start periodic updates
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			// Every callback fetches the service through getReference and does nothing when it is
			// null.
			LocationService reference = getReference();
			if (reference != null) {
				if (reference.mUpdatesActive) {
					reference.startLocationUpdates();
				}

				if (reference.mAwaitingSingleUpdate) {
					reference.requestSingleUpdate();
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Called when the connection to the Location Services client is
			// suspended.
			LocationService reference = getReference();
			if (reference != null) {
				reference.stopLocationUpdates();
				// Disconnects and drops the client, so the next onStartCommand builds and connects a new one.
				reference.mLocationClient.disconnect();
				reference.mLocationClient = null;
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			LocationService reference = getReference();
			if (reference != null) {
				// Hands the failure result and the number 2000 to handleConnectionFailure,
				// inherited from the base service.
				reference.handleConnectionFailure(
						2000, connectionResult);
			}
		}
	}
	
	private static class LocationFilterListener extends LocationServiceContainer implements
			LocationListener {

		private LocationFilterListener(LocationService src) {
			super(src);
		}

		@Override
		public void onLocationChanged(Location location) {
			LocationService reference = getReference();
			if (reference != null) {
				// Routes each periodic fix to the listener currently set on the service, not one
				// captured at registration.
				reference.processLocation(location);
			}
		}
		
	}

	/*
	 * Given a accuracy value as returned from the Fused Location API), returns
	 * the matching SignalStrength enum.
	 */
	public enum SignalStrength {
		SEARCHING, WEAK, AVERAGE, STRONG, ERROR;

		// Threshold values (in meters) for the accuracy levels.
		private static final int STRONG_ACCURACY_THRESHOLD = 5;
		private static final int AVERAGE_ACCURACY_THRESHOLD = 10;
		private static final int WEAK_ACCURACY_THRESHOLD = 35;

		/**
		 * Thresholds are inclusive and checked from the smallest up: 5.0 gives STRONG, 10.0 gives
		 * AVERAGE, 35.0 gives WEAK, 35.1 gives SEARCHING, and any negative value gives ERROR.
		 */
		public static SignalStrength fromAccuracyValue(float accuracy) {

			if (accuracy < 0) {
				return SignalStrength.ERROR;
			} else if (accuracy <= STRONG_ACCURACY_THRESHOLD) {
				return SignalStrength.STRONG;
			} else if (accuracy <= AVERAGE_ACCURACY_THRESHOLD) {
				return SignalStrength.AVERAGE;
			} else if (accuracy <= WEAK_ACCURACY_THRESHOLD) {
				return SignalStrength.WEAK;
			} else {
				return SignalStrength.SEARCHING;
			}
		}
	}

}
