/*
 * Reads the advertising ID and tracking setting from Google Play services by binding to its
 * advertising identifier service and making raw Binder transactions. getGooglePlayServicesInfo
 * binds a GooglePlayServicesConnection, blocks until the binder arrives or a timeout passes, wraps
 * the binder in GooglePlayServicesInterface to issue two transactions, and unbinds afterwards. The
 * results come back in an immutable GooglePlayServicesInfo.
 */
package com.galnotra.sdk.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Implementation of the GooglePlayServices client side.
 *
 */
public class GooglePlayServicesClient {

    /**
     * Must run off the main thread because getBinder blocks for up to 3 seconds waiting for the
     * connection callback, which Android delivers on the main thread.
     */
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(final Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }

        // Throws PackageManager.NameNotFoundException when the Play Store package is not
        // installed, so the call fails before any binding.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        final GooglePlayServicesConnection gpsConnection = new GooglePlayServicesConnection();

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If binding is refused an IOException is thrown; a null binder after a successful bind
        // yields null instead.
        if (context.bindService(intent, gpsConnection, Context.BIND_AUTO_CREATE)) {
            try {
                IBinder binder = gpsConnection.getBinder();
                if (binder == null) {
                    return null;
                }
                GooglePlayServicesInterface gpsInterface = new GooglePlayServicesInterface(binder);
                return new GooglePlayServicesInfo(gpsInterface.getGpsAdid(), gpsInterface.getTrackingEnabled(true));
            } finally {
                // Runs on every exit from the try, including the null return and a
                // RemoteException, so the connection is not left bound.
                context.unbindService(gpsConnection);
            }
        }
        throw new IOException("Google Play connection failed");
    }

    /**
     * Google Play Services 信息
     */
    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }

    /**
     * Boilerplate for a Google Play Services Client.
     */
    private static final class GooglePlayServicesConnection implements ServiceConnection {
        /**
         * Set by either callback so getBinder skips waiting once the outcome is known; volatile
         * because it is written on the callback thread.
         */
        private volatile boolean mConnectFinished = false;
        private IBinder mService = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            synchronized (this) {
                mConnectFinished = true;
                mService = iBinder;
                this.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (this) {
                mConnectFinished = true;
                mService = null;
                this.notify();
            }
        }

        /**
         * Waits at most once for 3000 ms; if no callback came, or the service disconnected,
         * mService is still null and the caller gets null.
         */
        public IBinder getBinder() throws InterruptedException {
            synchronized (this) {
                if (!mConnectFinished) {
                    this.wait(3000);
                }
            }
            return mService;
        }
    }

    /**
     * The Google Play Services Interface.
     *
     */
    private static final class GooglePlayServicesInterface implements IInterface {
        private IBinder binder;

        public GooglePlayServicesInterface(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /**
         * Get the GPS ADID.
         */
        public String getGpsAdid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1 asks for the ID; readException rethrows any remote failure
                // before the string is read.
                binder.transact(0x01, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        /**
         * Determine whether tracking is enabled in the GPS settings.
         */
        public Boolean getTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            Boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The flag goes in as an int, 1 for true and 0 for false, after the interface
                // token.
                data.writeInt(paramBoolean ? 0x01 : 0x00);
                binder.transact(0x02, data, reply, 0);
                reply.readException();
                limitAdTracking = (0 != reply.readInt());
            } finally {
                reply.recycle();
                data.recycle();
            }
            // The reply says whether ad tracking is limited, so it is inverted: a reply of 1 gives
            // limitAdTracking true and a result of false.
            return limitAdTracking == null ? null : !limitAdTracking;

        }
    }
}
