/*
 * Robolectric tests for three things: the storage-permission check, the advertising-ID path of
 * getZtId, and the main-thread guard in getGoogleAdId. The advertising-ID test installs a package
 * named for Play services and maps the identifier intent to a local Binder. It then runs getZtId
 * off the main thread and pumps the main looper until the result is ready.
 */
package com.mg.darkmoonrealm;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilTest {
    @Test
    public void checkPermissionRequestsBothUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no grants, checkPermission returns false and requests both storage permissions with
        // request code 0x400.
        assertFalse(DeviceIdUtil.checkPermission(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0x400, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Grants are held by the application, so an activity built afterwards sees them, returns
        // true and requests nothing.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DeviceIdUtil.checkPermission(granted));
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void getZtIdUsesGoogleAdId() throws Exception {
        // Google Play 服务的替身：对 1 号调用回答广告 id
        final Application context = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // This makes getGoogleAdId's getPackageInfo check pass instead of throwing.
        shadowOf(context.getPackageManager()).installPackage(gms);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms.packageName);
        // bindService with this exact intent now connects to the Binder below. That Binder checks
        // the interface token and answers transaction 1 with "ad-id".
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(gms.packageName, "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        reply.writeString(code == 1 ? "ad-id" : null);
                        return true;
                    }
                });

        // getZtId runs on a worker thread because getGoogleAdId refuses the main thread. The loop
        // idles the main looper so the service-connected callback is delivered while the worker
        // waits on its queue.
        FutureTask<String> ztId = new FutureTask<String>(() -> DeviceIdUtil.getZtId(context));
        new Thread(ztId).start();
        while (!ztId.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The UUID's low 64 bits must equal "ad-id".hashCode(), widened to long with its sign. No
        // .device_id.txt may be written on this path.
        assertEquals("ad-id".hashCode(), UUID.fromString(ztId.get()).getLeastSignificantBits());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".device_id.txt").exists());
    }

    @Test(expected = IllegalStateException.class)
    public void getGoogleAdIdRefusesMainThread() throws Exception {
        // The test thread is Robolectric's main looper thread, so the guard throws.
        AdvertisingIdClient.getGoogleAdId(RuntimeEnvironment.getApplication());
    }
}
