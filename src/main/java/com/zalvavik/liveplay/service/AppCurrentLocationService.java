/*
 * Obtains one current location for the app by starting and binding LocationService, then stops
 * itself. onStartCommand starts and binds; on connection the bound LocationService is stored in
 * mLocationSvc, given a listener and asked for a single update. The listener passes each result to
 * addNewLocation, which either stores it in App and terminates, or schedules a give-up on mHandler
 * and keeps updates on. The listener and connection reach this service only through getReference
 * and skip their work when it returns null.
 */
package com.zalvavik.liveplay.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTLocationListener;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.service.location.LocationService;
import com.zalvavik.liveplay.util.LogUtil;

public class AppCurrentLocationService extends Service {
    /* The service retrieved from binding to LocationService. Callbacks reach this service through weak reference
     * containers.
     */
    private LocationService mLocationSvc;
    /**
     * Holds bindService's result, so unbindService is only called after a bind the system
     * accepted.
     */
    private boolean mLocationSvcBound;
    /**
     * Kept so the same connection instance can be passed to unbindService; replaced on every
     * startAndBindLocationService call.
     */
    private LocationServiceConnection mLocationSvcConnection;
    private final IBinder mBinder = new AppCurrentLocationServiceBinder();
    /**
     * Created on the thread that constructs the service; the delayed give-up runnable is posted
     * here and cleared in onDestroy.
     */
    private final Handler mHandler = new Handler();

    /**
     * Milliseconds: 180000 ms is three minutes.
     */
    private static final int MAX_LOCATION_LISTENING_TIME = 180000;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Callback because of successfully connecting to LocationService.
     */
    private void onBindingToLocationService() {
        if (mLocationSvc != null) {
            // Set listener and request a single location update
            CurrentLocationListener listener = new CurrentLocationListener(this);

            mLocationSvc.setListener(listener);
            mLocationSvc.requestSingleUpdate();
        }
    }

    /**
     * Callback because of Losing connection to LocationService.
     */
    private void onUnbindingFromLocationService() {
        if (mLocationSvc != null) {
            mLocationSvc.setListener(null);
            mLocationSvc.setUpdatesActive(false);
            mLocationSvc = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int stickyFlag = super.onStartCommand(intent, flags, startId);

        if (intent == null) {
            /*
             * A null intent means the system restarted this service; stop instead of tracking locations again.
             */
            terminateService(false);

            // By returning Service.START_NOT_STICKY we won't restart this service in case this case ever happens.
            stickyFlag = START_NOT_STICKY;
        } else {
            startAndBindLocationService();
        }

        return stickyFlag;
    }

    /**
     * Start and bind LocationService.
     */
    private void startAndBindLocationService() {
        // Clears any earlier binding and stops LocationService first, so a repeated start command
        // does not leave an older connection bound.
        stopAndUnbindLocationService();

        // Start LocationService
        Intent locationService = new Intent(this, LocationService.class);

        startService(locationService);
        this.mLocationSvcConnection = new LocationServiceConnection(this);
        // The returned flag decides whether stopAndUnbindLocationService later calls
        // unbindService.
        this.mLocationSvcBound = bindService(locationService, this.mLocationSvcConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stop and unbind LocationService.
     */
    private void stopAndUnbindLocationService() {
        if (this.mLocationSvcBound) {
            unbindService(this.mLocationSvcConnection);
            this.mLocationSvcBound = false;
        }

        // Called whether or not a bind succeeded, because startService above may have started
        // LocationService on its own.
        stopService(new Intent(this, LocationService.class));
    }

    @Override
    public void onDestroy() {
        // Removes a pending give-up runnable so it cannot call terminateService after the service
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        stopAndUnbindLocationService();
        LogUtil.log(AppCurrentLocationService.class.getName(),
                "Shutting down...");

        super.onDestroy();
    }

    /**
     * Update the current location of the App.
     * @param location Current location.
     */
    private void addNewLocation(Location location) {
        if (location != null) {
            App.setCurrentLocation(location);
            LogUtil.toast(AppCurrentLocationService.class.getName(),
                    "App current location set to - Lat " + location.getLatitude() + " and Long " + location.getLongitude());
            terminateService(true);
        } else {
            // Try looking for a location for certain seconds only
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.toast(AppCurrentLocationService.class
                                    .getName(),
                            "Location: give up looking for location.");
                    terminateService(true);
                }
            }, MAX_LOCATION_LISTENING_TIME);
        }

        if (this.mLocationSvcBound && this.mLocationSvc != null) {
            // After a real location, terminateService(true) has already set mLocationSvcBound to
            // false, so in practice this only runs for a null location and turns updates on
            // (location == null gives true).
            this.mLocationSvc.setUpdatesActive(location == null);
        }

    }

    /**
     * Stops the service.
     * @param unbindLocationService  Set this to true for the service to unbind itself from LocationService.
     */
    public void terminateService(boolean unbindLocationService) {
        if (unbindLocationService) {
            stopAndUnbindLocationService();
        }

        // Removes any foreground notification before stopSelf ends the started service.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Listener for current location update from LocationService.
     *
     */
    private static class CurrentLocationListener extends AppCurrentLocationServiceContainer implements GTLocationListener {
        public CurrentLocationListener(AppCurrentLocationService src) {
            super(src);
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Returns null once the service is gone, in which case the location is dropped.
            AppCurrentLocationService service = getReference();

            if (service != null) {
                service.addNewLocation(location);
            }
        }

        @Override
        public void onSignalStrengthUpdate(String newSignalStrengthString) {
            // No use
        }

        @Override
        public void onWeakSignal(boolean gpsOn) {
            // No use
        }
    }

    /**
     * Connection to LocationService retrieved from binding.
     *
     */
    private static class LocationServiceConnection extends AppCurrentLocationServiceContainer implements ServiceConnection {
        public LocationServiceConnection(AppCurrentLocationService src) {
            super(src);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            AppCurrentLocationService service = getReference();

            if (service != null) {
                // Assign binder
                service.mLocationSvc = ((LocationService.LocationServiceBinder) serviceBinder).getService();

                // Callback
                service.onBindingToLocationService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the listener, turns updates off and drops mLocationSvc so later callbacks do
            // not use a lost service.
            AppCurrentLocationService service = getReference();

            if (service != null) {
                // Callback
                service.onUnbindingFromLocationService();
            }
        }
    }

    private static class AppCurrentLocationServiceContainer extends GeneralWeakReferenceContainer<AppCurrentLocationService> {
        public AppCurrentLocationServiceContainer(AppCurrentLocationService src) {
            super(src);
        }
    }

    public class AppCurrentLocationServiceBinder extends Binder {
        public AppCurrentLocationService getService() {
            // Hands clients the service instance itself rather than a proxy.
            return AppCurrentLocationService.this;
        }
    }
}
