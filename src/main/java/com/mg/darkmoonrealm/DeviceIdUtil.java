/*
 * Builds a device identifier string and keeps storage permission handling next to it. getZtId
 * hashes a build-derived digit string together with the first available source: an advertising ID,
 * then serial plus Android ID, then the wlan0 MAC address. If none of these is available, it falls
 * back to a random UUID kept in a file on external storage. That file path needs storage
 * permissions, which checkPermission checks and requests at runtime.
 */
package com.mg.darkmoonrealm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceIdUtil {
    /**
     * File at the root of external storage. It is shared by recoverDeviceUuidFromSD and
     * saveDeviceUuidToSD, so the saved UUID can be read back later.
     */
    private static final String DEVICE_UUID_FILE_NAME = ".device_id.txt";
    /**
     * Request code passed to requestPermissions. The activity receives the user's answer later in
     * its permission-result callback under this code.
     */
    public static final int STORAGE_PERMISSION_REQUEST_RESULT = 0x400;
    public static String getZtId(Context context) {
        // Each of the twelve lengths contributes its last digit, because string concatenation
        // appends the ints one by one. For example, a BOARD of length 7 appends 7 and a BRAND of
        // length 12 appends 2, giving a 14-character string.
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        String m_szLongID = "";
        // The serial and Android ID pair is only used below API 26. From Oreo up, m_szLongID stays
        // empty.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            String serial = Build.SERIAL;
            String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            m_szLongID = serial + m_szAndroidID;
        }

        String googleAdId = "";
        try {
            googleAdId = AdvertisingIdClient.getGoogleAdId(context);
            if (googleAdId == null) {
                googleAdId = "";
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // A non-empty advertising ID takes priority over the serial and Android ID pair.
        String uniqueId = googleAdId.equals("") ? m_szLongID : googleAdId;

        if (uniqueId.equals("")) {
            String macAddress = getNewMac();
            if (macAddress == null || macAddress.equals("")) {
                // 获取UUID
                String uuidString = getUUIDFromSD();
                if (uuidString != null && !uuidString.equals("")){
                    // A UUID read from or saved to storage is returned as-is, without being
                    // combined with the build digits.
                    return uuidString;
                }
                // With every source empty, all such devices hash this same constant, so their IDs
                // differ only through the build digits.
                uniqueId = "uniqueId";
            } else {
                uniqueId = getNewMac();
            }
        }

        // Each int hash is sign-extended to a long, so the upper 32 bits of each half are all
        // zeros or all ones. For example, a hash of -5 becomes 0xFFFFFFFFFFFFFFFB.
        UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), uniqueId.hashCode());
        return deviceUuid.toString();
    }

    private static String getNewMac()
    {
        try
        {
            // Only the interface named wlan0 is used. If it has no hardware address the method
            // returns null; if it is absent or an error occurs, it returns an empty string.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all)
            {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null)
                {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes)
                {
                    // Each byte becomes two hex digits and a colon, and the trailing colon is
                    // removed after the loop. For example, bytes 0x0A and 0x1B give "0A:1B".
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0)
                {
                    res1.deleteCharAt(res1.length() - 1);
                }

                return res1.toString();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    private static String getUUIDFromSD() {

        String uuid = "";

        try
        {
            uuid = recoverDeviceUuidFromSD();
            Log.e("zjx" , "读取到的uuid: "+  uuid);
            // When nothing is stored, a fresh random UUID is saved. It is returned only if the
            // write succeeded; otherwise the empty or null value read is returned.
            if (uuid == null || uuid.equals("")) {
                String newUuid = UUID.randomUUID().toString();
                Log.e("zjx" , "生成的uuid: "+  newUuid);
                //序列化到文件中
                boolean bl = saveDeviceUuidToSD(newUuid);
                if (bl) {
                    return newUuid;
                }
            }
        }
        catch(Exception ex1)
        {
            ex1.printStackTrace();
        }
        return uuid;
    }


    /**
     * 从SD卡中读取设备号
     */
    private static String recoverDeviceUuidFromSD() {
        String strUuid = null;
        try {
            // 首先判断SD卡中是否存在存放设备号的文件
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(sdCardPath);
            File uuidFile = new File(dir, DEVICE_UUID_FILE_NAME);
            // 判断如果存放设备号的文件夹和文件都存在，则从该文件中读取设备号
            if (dir.exists() && uuidFile.exists()) {
                FileReader reader = new FileReader(uuidFile);
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[100];
                int len = 0;
                // read returns -1 at end of file, which ends the loop. The whole file is collected
                // in chunks of up to 100 characters.
                while ((len = reader.read(buffer)) > 0) {
                    sb.append(buffer, 0, len);
                }
                strUuid = sb.toString();
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            // Errors give null, just like a missing file, and getZtId treats both as empty.
            return null;
        }

        return strUuid;
    }

    /**
     * 向SD卡中存放设备号
     */
    private static boolean saveDeviceUuidToSD(String deviceUuid) {
        boolean bl = false;
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File uuidFile = new File(sdCardPath, DEVICE_UUID_FILE_NAME);

        try
        {

            // 如果该文件存在先删掉
            if (uuidFile.exists()) {
                // Any old file is removed first so the new UUID fully replaces its content.
                uuidFile.delete();
            }

            // 直接将设备号写到文本中的第一行中
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(uuidFile), "utf-8");
            try
            {
                writer.write(deviceUuid);
                writer.flush();
                writer.close();
                // Set only after write, flush and close all succeed, so a partial write reports
                // false.
                bl = true;
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
            }


        }
        catch(UnsupportedEncodingException ex1)
        {
            ex1.printStackTrace();
        }
        catch(FileNotFoundException ex2)
        {
            ex2.printStackTrace();
        }


        return bl;
    }


    /**
     * 检查 是否有储存权限
     */
    public static boolean checkPermission(Activity context) {

        // 版本判断。当手机系统不低于 23 时，才有必要去判断权限是否获取

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 检查是否拥有该权限
            boolean hasWritePermission =
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;

            boolean hasReadPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // 拥有权限，可以执行涉及 xxx 权限的操作
            if (hasWritePermission && hasReadPermission) {
                return true;
            }

            //Android6.0需要动态获取权限
            ActivityCompat.requestPermissions(
                    context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_RESULT
            );
            // Returns false while the permission request is still pending. The user's answer only
            // arrives later through the activity's permission callback.
            return false;
        }
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        return true;
    }
}
