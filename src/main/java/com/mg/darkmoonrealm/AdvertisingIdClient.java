/*
 * Reads the Google advertising ID by binding to the Play services identifier service and making
 * one raw Binder call. getGoogleAdId rejects the main thread and checks that the Play services
 * package is installed, throwing if it is not. It then binds and waits up to 10 seconds for the
 * binder, which the connection callback hands over through a one-slot queue, and sends transaction
 * 1 with the interface token to read back a string. After a successful bind the connection is
 * always unbound, and a failed bind or a timeout returns null rather than throwing.
 */
package com.mg.darkmoonrealm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * 从 Google Play 服务读取广告 id，不能在主线程调用
     */
    public static String getGoogleAdId(Context context) throws Exception {
        // onServiceConnected is delivered on the main thread, so blocking the main thread on the
        // queue below would never receive the binder and would only wait out the full timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // 没有安装 Google Play 服务时抛出 NameNotFoundException
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // With capacity 1, offer drops any extra binder instead of blocking the main-thread
        // callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            // poll returns null once the 10 seconds pass with no connection.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                return null;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                // readException rethrows any exception the service wrote into the reply, so the
                // string is read only after a clean reply.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}
