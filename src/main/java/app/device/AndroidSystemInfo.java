/*
 * Supplies Android values to the shared SystemInfo by installing an instance through register,
 * which needs the application Context. The constructor reads everything that depends on the
 * Context once, so the read methods later return only stored fields, fixed strings or Build
 * values. The host name is the Bluetooth adapter's name when the device reports the Bluetooth
 * feature and the app holds the Bluetooth permission; otherwise it is built from manufacturer and
 * model.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.collect.immutable.SystemInfo;

import java.io.File;

public final class AndroidSystemInfo extends SystemInfo {
    private final String manufacturer;
    private final String dataDir;
    /**
     * True only when both the feature check and the permission check passed at construction; it is
     * not rechecked later.
     */
    private final boolean bluetoothAvailable;

    public static void register(Context applicationContext) {
        SystemInfo.setInstance(new AndroidSystemInfo(applicationContext));
    }

    @Override
    protected String readJavaVersionName() {
        return "Android Java";
    }

    @Override
    protected String readJavaVendor() {
        return "Google";
    }

    @Override
    protected String readJavaVersion() {
        return "1.6";
    }

    @Override
    protected String readOsName() {
        return "Android";
    }

    @Override
    protected String readOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    protected String readUserHome() {
        return dataDir;
    }

    @Override
    protected String hostNameFromCommand() {
        if (bluetoothAvailable) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter falls through to the device name.
            if (adapter != null) return adapter.getName();
        }

        return deviceName();
    }

    protected String deviceName() {
        // The manufacturer is prefixed only if it is non-empty and does not start with Unknown;
        // for example a manufacturer of Maker and model Tab give Maker Tab.
        return manufacturer.length() > 0 && !manufacturer.startsWith("Unknown")
            ? manufacturer + " " + Build.MODEL
            : Build.MODEL;
    }

    private String capitalize(String name) {
        if (name.length() > 0) {
            char first = name.charAt(0);
            if (Character.isLowerCase(first)) {
                name = Character.toUpperCase(first) + name.substring(1);
            }
        }

        return name;
    }

    private AndroidSystemInfo(Context applicationContext) {
        File dataStorage = Environment.isExternalStorageEmulated()
            ? Environment.getExternalStorageDirectory()
            : null;
        if (dataStorage == null)
            dataStorage = applicationContext.getFilesDir();

        // Trimmed before capitalizing, so a value of " maker" is stored as Maker.
        manufacturer = capitalize(Build.MANUFACTURER.trim());
        dataDir = applicationContext.getFilesDir().getPath();
        boolean bluetoothFeat = applicationContext.getPackageManager()
            .hasSystemFeature("android.hardware.bluetooth");
        bluetoothAvailable = bluetoothFeat &&
            applicationContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH") ==
                PackageManager.PERMISSION_GRANTED;
    }
}
