/*
 * Reads the advertising ID and its limit-ad-tracking flag from the Google Play services
 * advertising identifier service on a worker thread. getAdvertisingInfo binds to that service with
 * an AdvertisingServiceConnection, blocks in awaitBinder until the connection callback delivers a
 * binder or the wait times out, and then calls the service through AdvertisingIdServiceProxy using
 * raw Parcel transactions. The results are packed into an immutable AdvertisingIdInfo. The service
 * is unbound before returning, whether the calls succeed or fail.
 */
package sh.lilith.lilithpsp;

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

public class AdvertisingIdClient {
    public static AdvertisingIdInfo getAdvertisingInfo(Context context) {
        try {
            // Connection callbacks are delivered on the main thread, so blocking here in
            // awaitBinder would wait for a callback that could not arrive until the wait ended.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
            } else {
                // This throws NameNotFoundException when the Play Store package is absent, and the
                // catch below rethrows it.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);

                AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                // If bindService returns false, nothing was bound, so the IOException path skips
                // the unbind.
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder binder = connection.awaitBinder();
                        // A null binder means the three-second wait timed out or the service
                        // disconnected, and the caller gets null rather than an exception.
                        if (binder == null) {
                            return null;
                        } else {
                            AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(binder);
                            // The two inversions cancel: a nonzero reply makes isAdTrackingEnabled
                            // return false, and negating that stores true in limitAdTracking, so
                            // the field equals the service's limit flag.
                            return new AdvertisingIdInfo(proxy.getAdvertisingId(), !proxy.isAdTrackingEnabled(true));
                        }
                    } finally {
                        // This runs on the null-binder path and when a remote call throws, so the
                        // binding never outlives this method.
                        context.unbindService(connection);
                    }
                } else {
                    throw new IOException("Google Play connection failed");
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unchanged; the throw keyword only tells the
            // compiler that this path ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the erased cast lets a checked
        // exception escape without a throws clause.
        throw (T) thrown;
    }

    /**
     * Hands the binder from the callback thread to the waiting caller through this object's
     * monitor; connected marks that a callback has arrived.
     */
    public static final class AdvertisingServiceConnection implements ServiceConnection {
        public IBinder binder = null;
        public volatile boolean connected = false;

        public AdvertisingServiceConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized(this) {
                this.connected = true;
                this.binder = service;
                this.notify();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized(this) {
                // A disconnect also counts as a callback, so a waiter wakes and gets a null binder
                // instead of sleeping out the timeout.
                this.connected = true;
                this.binder = null;
                this.notify();
            }
        }

        /**
         * The method waits only once and only if no callback has arrived yet; after up to 3000 ms
         * it returns whatever binder is set, possibly null.
         */
        public IBinder awaitBinder() throws InterruptedException {
            synchronized(this) {
                if (!this.connected) {
                    this.wait(3000L);
                }

                return this.binder;
            }
        }
    }
    public static final class AdvertisingIdServiceProxy implements IInterface {
        public IBinder remote;

        public AdvertisingIdServiceProxy(IBinder binder) {
            remote = binder;
        }

        public IBinder asBinder() {
            return remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1 is sent with no extra arguments, only the interface token.
                remote.transact(1, data, reply, 0);
                // This rethrows an exception that the service wrote into the reply before any
                // result is read.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public Boolean isAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean goes over the wire as 1 or 0 because Parcel has no boolean-writing
                // method here.
                data.writeInt(paramBoolean ? 1 : 0);
                remote.transact(2, data, reply, 0);
                reply.readException();
                boolean limited = reply.readInt() != 0;
                // The service reports the limit flag; it is inverted here.
                return !limited;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
    public static final class AdvertisingIdInfo {
        public final String advertisingId;
        public final Boolean limitAdTracking;

        public AdvertisingIdInfo(String advertisingId, Boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdvertisingId() {
            return advertisingId;
        }

        public Boolean getLimitAdTracking() {
            return limitAdTracking;
        }
    }
}
