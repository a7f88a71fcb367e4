/*
 * Fetches the device's last known location once through Google Play services and checks whether
 * system location settings are on. requestLastLocation builds a SimpleLastLocationListener, whose
 * constructor creates a GoogleApiClient with itself as both connection and failure callback, then
 * connects. The result comes back asynchronously: onConnected passes the fused last location to
 * the caller's listener and disconnects, while onConnectionFailed passes null. The listener is
 * read through getReference and skipped when that returns null.
 */
package com.zalvavik.liveplay.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.exception.GTWrapperException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationUtil {
	public static interface SimpleLocationListener {
		void onLocation(Location location);
	}
	
	public static class SimpleLastLocationListener extends GeneralWeakReferenceContainer<SimpleLocationListener> implements
					GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		/**
		 * Built in the constructor and used for one connect, read and disconnect cycle.
		 */
		private GoogleApiClient mGoogleApiClient;

		public SimpleLastLocationListener(Context context, SimpleLocationListener refPointer) {
			super(refPointer);
			mGoogleApiClient = buildLocationClient(context, this, this);
		}

		@Override
		public void onConnected(Bundle bundle) {
			LogUtil.toast(SimpleLastLocationListener.class.getName(), "onConnected: bundle = " + bundle);
			SimpleLocationListener listener = getReference();
			if (listener != null) {
				listener.onLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
			}
			mGoogleApiClient.disconnect();
		}

		@Override
		public void onConnectionSuspended(int i) {
			LogUtil.toast(SimpleLastLocationListener.class.getName(), "onConnectionSuspended: i = " + i);
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			LogUtil.toast(SimpleLastLocationListener.class.getName(), "onConnectionFailed: connectionResult = " + connectionResult);
			SimpleLocationListener listener = getReference();
			if (listener != null) {
				listener.onLocation(null);
			}
		}

		/**
		 * Returns at once; the listener is called later from onConnected or onConnectionFailed.
		 */
		public void connect() {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}
	}
	
	public static GoogleApiClient buildLocationClient(Context context,
					GoogleApiClient.ConnectionCallbacks connectionCallbacks,
					GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		return new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(connectionCallbacks)
			.addOnConnectionFailedListener(connectionFailedListener)
			.addApi(LocationServices.API)
			.build();
	}

	public static void requestLastLocation(Context context, SimpleLocationListener locationListener) {
		new SimpleLastLocationListener(context, locationListener).connect();
	}

	/**
	 * A null PackageManager is treated as if the location feature were present. Before KitKat the
	 * setting is a list of allowed providers, and any non-empty value counts as on; from KitKat
	 * on, any LOCATION_MODE other than off counts. A missing setting is reported through
	 * App.resolveException and the method returns false.
	 */
	public static boolean isLocationServicesOn() {
		boolean on = false;
		Context context = App.getContext();
		PackageManager pacman = context.getPackageManager();
		if (pacman == null || pacman.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
			ContentResolver contentResolver = context.getContentResolver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				String locationProviders = Settings.Secure.getString(contentResolver,
								Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				on = ((locationProviders != null) && !locationProviders.equals(""));
			} else {
				try {
					// >=Android KitKat
					int locationResult = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
					on = (locationResult != Settings.Secure.LOCATION_MODE_OFF);
				} catch (Settings.SettingNotFoundException e) {
					App.resolveException(GTWrapperException.wrapException(e).report());
				}
			}
		}
		return on;
	}
}
