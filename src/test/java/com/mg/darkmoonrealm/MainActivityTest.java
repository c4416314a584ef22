/*
 * Runs MainActivity end to end with no storage grants at first. onCreate requests permission, and
 * after grants and the result callback the background lookup's ID appears in the TextView. The ID
 * must parse as a UUID, match the contents of .device_id.txt on external storage, and come back
 * again from a direct getZtId call.
 */
package com.mg.darkmoonrealm;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsZtIdKeptOnExternalStorage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DeviceIdUtil.STORAGE_PERMISSION_REQUEST_RESULT, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The TextView is the only child of the content frame because setContentView was given the
        // TextView itself.
        TextView ztIdView = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Polls up to 500 times with 10 ms sleeps (about 5 seconds). Each pass idles the main
        // looper so the runOnUiThread task posted by the worker runs.
        for (int i = 0; i < 500 && ztIdView.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String ztId = ztIdView.getText().toString();
        // fromString throws if the text is not a UUID, which fails the test.
        UUID.fromString(ztId);
        File saved = new File(Environment.getExternalStorageDirectory(), ".device_id.txt");
        assertEquals(ztId, new String(Files.readAllBytes(saved.toPath()), "utf-8"));
        assertEquals(ztId, DeviceIdUtil.getZtId(activity));
    }
}
