package com.tortarix.mobile.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;

import com.tortarix.mobile.gps.JBDLocationManager;
import com.tortarix.mobile.gps.JLocationHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Background service that keeps the location manager, its executor and its GPS thread alive,
 * and hands the latest location to the activities bound to it.
 */
public class BackendService extends Service {

    public static BackendService globalService;

    private ScheduledExecutorService scheduledExecutorService;

    private HandlerThread gpsThread;

    private JBDLocationManager locationManager;

    private BackendServiceBinder binder;

    public static BackendService getService() {
        return globalService;
    }

    /**
     * The singleton, executor, GPS thread and location helper must exist before JBDLocationManager
     * is built, because it and its keeper read them; the service may run without the activity.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        globalService = this;
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.gpsThread = new HandlerThread("com.tortarix.gps");
        this.gpsThread.start();
        JLocationHelper.initLocationHelper(this);
        this.locationManager = new JBDLocationManager(this);
        this.binder = new BackendServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        this.scheduledExecutorService.shutdownNow();
        this.locationManager.stopAll();
        this.locationManager.cancelRunningNotification();
        this.gpsThread.quit();
        if (globalService == this) {
            globalService = null;
        }
        super.onDestroy();
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public HandlerThread getGpsThread() {
        return gpsThread;
    }

    /**
     * The service's binder, in the style of an AIDL Stub: a client in this process gets the
     * binder itself back from asInterface.
     */
    public static class BackendServiceBinder extends Binder implements BackendServiceInterface {

        private static final String DESCRIPTOR = "com.tortarix.mobile.backend.BackendServiceInterface";

        private final BackendService service;

        public BackendServiceBinder(BackendService service) {
            this.service = service;
            this.attachInterface(this, DESCRIPTOR);
        }

        public static BackendServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (BackendServiceInterface) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String getLatestLocation() {
            return service.locationManager.getLatestLocation();
        }
    }
}
