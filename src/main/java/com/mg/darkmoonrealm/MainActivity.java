/*
 * Shows the device ID from DeviceIdUtil.getZtId in a TextView that fills the screen. If
 * checkPermission returns true in onCreate, the ID is shown at once. Otherwise the activity waits
 * for the result with the matching request code and shows the ID whether or not permission was
 * granted.
 */
package com.mg.darkmoonrealm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class MainActivity extends Activity {
    private TextView ztIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ztIdView = new TextView(this);
        setContentView(ztIdView);
        if (DeviceIdUtil.checkPermission(this)) {
            showZtId();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 不管是否授权，getZtId 都能给出设备号
        if (requestCode == DeviceIdUtil.STORAGE_PERMISSION_REQUEST_RESULT) {
            showZtId();
        }
    }

    private void showZtId() {
        // getGoogleAdId 不能在主线程调用
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ztId = DeviceIdUtil.getZtId(MainActivity.this);
                Log.i("zjx", "设备号: " + ztId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ztIdView.setText(ztId);
                    }
                });
            }
        }).start();
    }
}
