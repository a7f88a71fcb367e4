package com.zalvavik.liveplay.gtbase.googleplayservices;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.support.v4.app.NotificationCompat;

import com.zalvavik.liveplay.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base of the services that work through Google Play services. Subclasses check
 * areServicesAvailable() before building a client, and pass a failed connection to
 * handleConnectionFailure.
 */
public abstract class GTGooglePlayServicesService extends Service {
	private String errorDialogTitle;

	/**
	 * The title of the error shown when a connection fails.
	 */
	public void setErrorDialogTitle(String errorDialogTitle) {
		this.errorDialogTitle = errorDialogTitle;
	}

	/**
	 * True when Google Play services is installed, enabled and up to date on this device.
	 */
	public boolean areServicesAvailable() {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {
			LogUtil.log(getClass().getName(), "Google Play services not available: "
					+ GoogleApiAvailability.getInstance().getErrorString(resultCode));
			return false;
		}

		return true;
	}

	/**
	 * A service cannot show a dialog, so an error the user can resolve is shown as a notification
	 * that starts the resolution; any other error is only logged.
	 */
	protected void handleConnectionFailure(int requestCode, ConnectionResult connectionResult) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int errorCode = connectionResult.getErrorCode();

		LogUtil.log(getClass().getName(), "Google Play services connection failed: " + availability.getErrorString(errorCode));

		PendingIntent resolution = connectionResult.hasResolution() ? connectionResult.getResolution()
				: (availability.isUserResolvableError(errorCode) ? availability.getErrorResolutionPendingIntent(this, errorCode, requestCode) : null);

		if (resolution != null) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setContentTitle(errorDialogTitle)
					.setContentText(availability.getErrorString(errorCode))
					.setContentIntent(resolution)
					.setAutoCancel(true);

			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(requestCode, builder.build());
		}
	}
}
