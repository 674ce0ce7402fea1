/*
 * Looks up the user-visible alias of a bonded Bluetooth device by MAC address, after checking for
 * the Bluetooth permission that fits the device's Android version and the app's target SDK.
 * getBluetoothDeviceAlias returns the alias at once when that permission is held. Otherwise it
 * starts a permission request and returns a result marked false. The answer then arrives in
 * onRequestPermissionsResult: on a full grant it looks up the alias of the setter's active device
 * and pushes it to the setter, and on a denial it asks the setter to send device info without an
 * alias. setContext and setActivity must be called before any lookup, because both fields are used
 * without null checks.
 */
package com.ralritra.playbackengine;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.IntStream;

public class PlaybackenginePluginPermissionsListener implements PluginRegistry.RequestPermissionsResultListener,
        BluetoothAliasGetter {

    /**
     * Request code used both to send the permission request and to recognise its result; results
     * carrying any other code are left for other listeners.
     */
    public static final int RC_BLUETOOTH_PERM = 75;
    /**
     * Delay in milliseconds, as postDelayed expects, before asking again after an empty result.
     */
    private static final int PERMISSION_REQUEST_TIMEOUT = 1000;
    private static String TAG = "PlaybackenginePluginPermissionsListener";

    private BluetoothAliasSetter _bluetoothAliasSetter;
    private Context _context;
    private Activity _activity;


    /**
     * Always returns a one-element array, which _hasBluetoothPermissions relies on when it reads
     * index 0.
     */
    private String[] _createPermissionsList() {
        if (_usingAndroidVersion31AndAbove()) {
            return new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            return new String[]{Manifest.permission.BLUETOOTH};
        }
    }


    /**
     * Returns the alias of the first bonded device whose address matches, ignoring case, or null
     * if none matches, there are no bonded devices or no Bluetooth adapter. bluetoothMacAddress
     * must not be null.
     */
    private String _getBluetoothDeviceAlias(String bluetoothMacAddress) {
        Log.i(TAG, "getBluetoothDeviceAlias");
        BluetoothAdapter bluetoothAdapter;
        String foundBluetoothDeviceAlias = null;
        int targetSdkVersion = _context.getApplicationInfo().targetSdkVersion;

        // Same test as _usingAndroidVersion31AndAbove: on Android 12+ with target 31+ the adapter
        // comes from BluetoothManager, otherwise from the older default-adapter call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
            BluetoothManager bluetoothManager = (BluetoothManager) _context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // A device without Bluetooth has no adapter, and so no bonded devices.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
        Iterator<BluetoothDevice> iterator = null;
        if (bondedDevices != null) {
            iterator = bondedDevices.iterator();
        }

        if (iterator != null) {
            // Stops at the first match. Both addresses are upper-cased first, so "aa:bb" and
            // "AA:BB" compare equal.
            while (iterator.hasNext() && foundBluetoothDeviceAlias == null) {
                BluetoothDevice device = iterator.next();
                Log.i(TAG, "device: " + device.getName());
                Log.i(TAG, "device alias: " + device.getAlias());
                Log.i(TAG, "device type: " + device.getType());
                Log.i(TAG, "getBluetoothDeviceName: " + device.getAlias());
                if (device.getAddress().toUpperCase().equals(bluetoothMacAddress.toUpperCase())) {
                    foundBluetoothDeviceAlias = device.getAlias();
                }
            }
        }

        return foundBluetoothDeviceAlias;
    }

    private boolean _hasBluetoothPermissions() {
        // Checks only the single permission chosen for this Android version and target SDK.
        return (_activity.checkSelfPermission(_createPermissionsList()[0]) == PackageManager.PERMISSION_GRANTED);
    }

    private void _requestPermissions() {
        Log.d(TAG, "_requestPermissions");
        _activity.requestPermissions(_createPermissionsList(),
                RC_BLUETOOTH_PERM);
    }

    private void _requestPermissionsWithinRunnable(int delay){
        Log.d("PERMISSIONS", "Requesting permissions");

        // The no-argument Handler binds to the calling thread's Looper, so the delayed request
        // runs later on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                _requestPermissions();
             }
            }, delay);
    }

    /**
     * Runs after a full grant. If there is no setter or no active device address, nothing is sent
     * and the setter hears nothing.
     */
    private void _setBluetoothDeviceAliasOnSetter() {
        if (_bluetoothAliasSetter != null) {
            String activeDeviceAddress = _bluetoothAliasSetter.getActiveDeviceAddress();

            if (activeDeviceAddress != null) {
                BluetoothAliasResult bluetoothAliasResult = new BluetoothAliasResult(true, _getBluetoothDeviceAlias(activeDeviceAddress));
                _bluetoothAliasSetter.setBluetoothDeviceAlias(bluetoothAliasResult);
            }
        }
    }

    /**
     * grantResults is not read here. The method returns true only when the returned permissions
     * include the one this platform asks for. For example, on Android 12+ with target 31+, a
     * result listing only BLUETOOTH gives false.
     */
    public boolean _grantedPermissionsContainCorrectPermissions(String[] permissions, int[] grantResults) {
        return (Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH_CONNECT) && _usingAndroidVersion31AndAbove()) ||
               (Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH) && !_usingAndroidVersion31AndAbove());
    }

    public boolean _usingAndroidVersion31AndAbove(){
        int targetSdkVersion = _context.getApplicationInfo().targetSdkVersion;
        // Both conditions must hold. An app targeting below 31 still uses BLUETOOTH even on an
        // Android 12 device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S;
    }

    @Override
    public BluetoothAliasResult getBluetoothDeviceAlias(String bluetoothMacAddress) {
        if (_hasBluetoothPermissions()) {
            return new BluetoothAliasResult(true, _getBluetoothDeviceAlias(bluetoothMacAddress));
        } else {
            // A false result means the alias is not known yet. After the grant, the alias goes to
            // the setter for its active device, not directly to this caller.
            _requestPermissions();
            return new BluetoothAliasResult(false, null);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: " + requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));

        // An empty result: ask again after a delay
        if (requestCode == RC_BLUETOOTH_PERM && permissions.length == 0 && grantResults.length == 0){
            _requestPermissionsWithinRunnable(PERMISSION_REQUEST_TIMEOUT);
            return true;
        } else if(requestCode == RC_BLUETOOTH_PERM && permissions.length > 0 && grantResults.length > 0 && _grantedPermissionsContainCorrectPermissions(permissions, grantResults)) {
            // Every entry must be granted. A single denial takes the branch that sends device info
            // without an alias.
            boolean allPermissionsGranted = IntStream.of(grantResults).allMatch(v -> v == PackageManager.PERMISSION_GRANTED);

            if (allPermissionsGranted) {
                _setBluetoothDeviceAliasOnSetter();
            } else {
                if (_bluetoothAliasSetter != null) {
                    _bluetoothAliasSetter.sendDeviceInfoWithoutBluetoothAlias();
                }
            }

            return true;
        } else {
            // Returning false tells the plugin registry this listener did not handle the result.
            return false;
        }
    }

    /**
     * Needed before any permission check or request, since both use this activity.
     */
    public void setActivity(Activity activity) {
        this._activity = activity;
    }

    /**
     * Optional: without it, results after a permission callback are dropped.
     */
    public void setBluetoothAliasSetter(BluetoothAliasSetter bluetoothAliasSetter) {
        _bluetoothAliasSetter = bluetoothAliasSetter;
    }

    /**
     * Needed for the SDK checks and for getting the Bluetooth adapter.
     */
    public void setContext(Context context){
        this._context = context;
    }
}
