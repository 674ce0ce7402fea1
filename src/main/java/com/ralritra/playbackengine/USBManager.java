/*
 * Tracks the USB audio devices attached to an Android host, their permission state and their open
 * connections, and reports changes to a Flutter method channel. A broadcast receiver registered in
 * the constructor reacts to attach, detach and permission intents by rescanning devices, updating
 * the per-device status table and calling notifyChange. Calls from the Flutter side scan devices,
 * request permission, open a device to get its file descriptor, close it, or read its details,
 * each finding the device by name in the list built by the last scan. The shared tables are
 * guarded by synchronized(this), and a device can be opened only after configureUSBAudio(true) and
 * once its status is not "no", "requesting" or "rejected".
 */
package com.ralritra.playbackengine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class USBManager {

    private static String TAG = "USBMgr";

    /**
     * Set by configureUSBAudio; while false, _openDevice and requestPermission return at once. It
     * is read outside any lock, hence volatile.
     */
    volatile boolean _enabled = false;
    Context _context;
    UsbManager _usbMgr;
    /**
     * Audio-capable devices from the last _detectUSBAudioDevices scan; the public open, close and
     * info methods search only this list, by device name.
     */
    ArrayList<UsbDevice> _usbAudioDeviceTable;
    /**
     * Status per device name: "no", "requesting", "granted", "rejected", "open" or "error".
     * notifyChange sends this same map object to Flutter.
     */
    HashMap<String, String> _permissionStatusTable;
    /**
     * Live connections by device name; an entry stays until _closeDevice, a detach or destroy
     * removes it.
     */
    HashMap<String, UsbDeviceConnection> _openDeviceTable;
    /**
     * Device name to decimal "vendorId:productId", e.g. vendor 1234 and product 5 give "1234:5".
     */
    HashMap<String, String> _audioDeviceIDTable;
    /**
     * Fair single-permit semaphore that serializes the two logging methods with each other.
     */
    Semaphore _sem;
    private static final String ACTION_USB_PERMISSION = "com.ralritra.playbackengine.USB_PERMISSION";
    MethodChannel _channel;


    private static final int USB_SUB_CLASS_CONTROL   = 0x01;
    private static final int USB_SUB_CLASS_STREAMING = 0x02;

    /**
     * Raw interface protocol values that rawAudioProtocolToOrdinalAudioProtocol maps to the
     * ordinals 1, 2 and 3 below.
     */
    private static final int USB_AUDIO_PROTOCOL_SPECIFIER_1 = 0x00;
    private static final int USB_AUDIO_PROTOCOL_SPECIFIER_2 = 0x20;
    private static final int USB_AUDIO_PROTOCOL_SPECIFIER_3 = 0x30;

    private static final int ORDINAL_USB_AUDIO_PROTOCOL_1 = 1;
    private static final int ORDINAL_USB_AUDIO_PROTOCOL_2 = 2;
    private static final int ORDINAL_USB_AUDIO_PROTOCOL_3 = 3;

    /**
     * Lets destroy unregister the receiver only once; a second destroy skips the call.
     */
    private boolean _receiverRegistered = false;

    public USBManager(Context context) {
        // The application context keeps the receiver registration independent of any single
        // Activity.
        _context = context.getApplicationContext();
        _usbMgr = (UsbManager)_context.getSystemService(Context.USB_SERVICE);

        IntentFilter ifilt = new IntentFilter();
        ifilt.addAction(ACTION_USB_PERMISSION);
        ifilt.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        ifilt.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ifilt.addAction(UsbManager.EXTRA_PERMISSION_GRANTED);
        // RECEIVER_NOT_EXPORTED limits delivery to this app and the system; requestPermission
        // makes its permission intent explicit with setPackage so it still reaches this receiver.
        _context.registerReceiver(_usbReceiver, ifilt, Context.RECEIVER_NOT_EXPORTED);
        _receiverRegistered = true;

        _usbAudioDeviceTable = new ArrayList<>();
        _permissionStatusTable = new HashMap<String, String>();
        _audioDeviceIDTable = new HashMap<String, String>();
        _openDeviceTable = new HashMap<String, UsbDeviceConnection>();
        _sem = new Semaphore(1, true);
    }

    /**
     * Logs one line with the device's identity, permission and class codes, then one line per
     * interface with class, subclass and protocol in hex.
     */
    public void _logUSBDevice(UsbDevice dev) {
        boolean hasPermission = _usbMgr.hasPermission(dev);
        String dname = dev.getDeviceName();
        int vid = dev.getVendorId();
        int pid = dev.getProductId();
        int did = UsbDevice.getDeviceId(dev.getDeviceName());
        String prodName = dev.getProductName();
        String manuf = dev.getManufacturerName();
        int deviceClass = dev.getDeviceClass();
        int deviceSubclass = dev.getDeviceSubclass();
        int deviceProtocol = dev.getDeviceProtocol();
        PBELog.i(TAG, String.format("> %s havePermission:%b vendorid:%d productid:%d class:%xh subclass:%xh protocol:%xh manufacturer:%s product:%s",
            dname, hasPermission, vid, pid, deviceClass, deviceSubclass, deviceProtocol, manuf, prodName));

        for (int i  = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            int acls = iface.getInterfaceClass();
            int scls = iface.getInterfaceSubclass();
            int ip = iface.getInterfaceProtocol();
            String intfNm = iface.getName();
            PBELog.i(TAG, String.format("   interface %d > class:%xh subclass:%xh protocol:%xh %s", i, acls, scls, ip, intfNm));
        }
    }

    /**
     * Rebuilds the device list and ID table from the system's current device list under the lock.
     * The status table is not cleared, so the statuses of devices still attached carry over and
     * are refreshed by _updatePermissions.
     */
    private void _detectUSBAudioDevices() {
        synchronized(this) {
            _usbAudioDeviceTable.clear();
            _audioDeviceIDTable.clear();
            HashMap<String,UsbDevice> deviceList = _usbMgr.getDeviceList();
            for (Map.Entry<String,UsbDevice> elt : deviceList.entrySet()) {
                UsbDevice dev = elt.getValue();
                boolean isAudio = false;
                // Stops at the first qualifying interface; an interface of another class sets
                // isAudio false but the scan goes on. Example: a HID interface followed by an
                // audio streaming interface with protocol 0x20 qualifies on the second; protocol
                // 0x30 never qualifies.
                for (int i = 0; !isAudio && i < dev.getInterfaceCount(); i++) {
                    UsbInterface iface = dev.getInterface(i);
                    int acls = iface.getInterfaceClass();
                    int scls = iface.getInterfaceSubclass();
                    int protocol = iface.getInterfaceProtocol();
                    if (acls == UsbConstants.USB_CLASS_AUDIO) {
                        if (scls == USB_SUB_CLASS_STREAMING) {
                            isAudio = (protocol == USB_AUDIO_PROTOCOL_SPECIFIER_2 ||
                                       protocol == USB_AUDIO_PROTOCOL_SPECIFIER_1);
                        } else if (scls == USB_SUB_CLASS_CONTROL) {
                            isAudio = (protocol == USB_AUDIO_PROTOCOL_SPECIFIER_2 ||
                                    protocol == USB_AUDIO_PROTOCOL_SPECIFIER_1);
                        }
                    } else {
                        isAudio = false;
                    }
                }

                if (isAudio) {
                    // Status is refreshed before the device joins the list, so anything reading
                    // the list also finds a status for it.
                    _updatePermissions(dev);
                    _usbAudioDeviceTable.add(dev);
                }

            }
        }
    }

    /**
     * Reports open only when a connection is stored and its descriptor is non-negative; a
     * getFileDescriptor that throws IllegalArgumentException counts as closed. Only the table
     * lookup holds the lock.
     */
    private boolean _isOpen(UsbDevice dev) {
        String devname = dev.getDeviceName();
        boolean res = false;
        UsbDeviceConnection devCon = null;
        synchronized(this) {
            devCon = _openDeviceTable.getOrDefault(devname, null);
        }
        if (devCon == null) return false;
        int fd = -1;
        try {
            fd = devCon.getFileDescriptor();
        } catch (IllegalArgumentException ex) {
            return false;
        }
        res = (fd >= 0);
        return res;
    }

    /**
     * Derives the status from the system's hasPermission and the current connection: without
     * permission any open connection is closed and the status becomes "no", or stays "rejected";
     * with permission it becomes "open" if the connection is live, else "granted". A "requesting"
     * status is overwritten either way.
     */
    private void _updatePermissions(UsbDevice dev) {
        boolean hasPermission = _usbMgr.hasPermission(dev);
        String devname = dev.getDeviceName();
        synchronized(this) {
            _audioDeviceIDTable.put(devname, "" + dev.getVendorId() + ":" + dev.getProductId());
            String status = _permissionStatusTable.getOrDefault(devname, "no");

            if (!hasPermission) {
                if (_isOpen(dev)) {
                    _closeDevice(dev);
                }
                // Uses the status read before _closeDevice, so "rejected" survives even though
                // _closeDevice has just written "no".
                _permissionStatusTable.put(devname, status.equals("rejected") ? "rejected" : "no");
            } else {
                if (_isOpen(dev)) {
                    _permissionStatusTable.put(devname, "open");
                } else if (hasPermission) {
                    _permissionStatusTable.put(devname, "granted");
                }
            }
        }
    }

    /**
     * Sends both tables to Flutter under the lock; with no channel set, the change is dropped.
     */
    private void notifyChange() {
        if (_channel == null) return;
        synchronized(this) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("devicesPermissionStatus", _permissionStatusTable);
            args.put("devicesIDs", _audioDeviceIDTable);
            _channel.invokeMethod("onUsbAudioDeviceUpdate", args);
        }
    }

    /**
     * Removes and closes the stored connection and sets the status to "no" even when nothing was
     * stored; close errors are logged, not thrown.
     */
    private void _closeDevice(UsbDevice dev) {
        String devName = dev.getDeviceName();
        synchronized(this) {
            UsbDeviceConnection devCon = _openDeviceTable.remove(devName);
            _permissionStatusTable.put(devName, "no");
            if (devCon != null) {
                try {
                    devCon.close();
                } catch (RuntimeException ex) {
                    PBELog.d(TAG, String.format("error closing %s: %s", devName, ex));
                }
            } else {
                PBELog.d(TAG, String.format("error closing %s; null devCon", devName));
            }
        }

    }

    /**
     * Returns true at once if already open. Otherwise it opens through the system UsbManager,
     * checks the descriptor, and only then stores the connection with status "open"; each failure
     * sets "error" and returns false.
     */
    private boolean _openDevice(UsbDevice dev) {
        if (!_enabled) {
            return false;
        }

        String devname = dev.getDeviceName();
        // "granted", "open" and "error" pass this check, so a device marked "error" can be tried
        // again.
        String status = _permissionStatusTable.getOrDefault(devname, "no");
        if (status.equals("no") || status.equals("requesting") || status.equals("rejected")) return false;

        if (_isOpen(dev)) return true;

        UsbDeviceConnection devCon = null;

        synchronized(this) {
            // If a stored connection exists but _isOpen rejected its descriptor, it is reused
            // here; the descriptor check below then closes it and marks "error".
            devCon = _openDeviceTable.getOrDefault(devname, null);
        }

        if (devCon == null) {
            try {
                devCon = _usbMgr.openDevice(dev);
            } catch (IllegalArgumentException ex) {
                PBELog.d(TAG, String.format("permission granted for %s, but exception opening", devname));
                synchronized(this) {
                    _permissionStatusTable.put(devname, "error");
                }
                return false;
            }
        }

        // openDevice returns null when the device cannot be opened.
        if (devCon == null) {
            PBELog.d(TAG, String.format("permission granted for %s, but error opening", devname));
            synchronized(this) {
                _permissionStatusTable.put(devname, "error");
            }
            return false;
        }

        int fd = -1;
        try {
            fd = devCon.getFileDescriptor();
        } catch (IllegalArgumentException ex) {
            fd = -1;
        }

        // Only a positive descriptor counts as success; the connection is closed here because it
        // has not been stored anywhere yet.
        if (fd <= 0) {
            PBELog.d(TAG, String.format("permission granted for %s, but error getting file descriptor", devname));
            devCon.close();
            synchronized(this) {
                _permissionStatusTable.put(devname, "error");
            }
            return false;
        }

        // Connection and "open" status are written under one lock, so a reader holding the lock
        // sees both or neither.
        synchronized(this) {
            _openDeviceTable.put(devname, devCon);
            _permissionStatusTable.put(devname, "open");
        }

        PBELog.d(TAG, String.format("permission granted for %s; device opened (fd:%d)", devname, fd));
        return true;
    }

    /**
     * Bound to the main looper so processPermissionResponse can run notifyChange on the main
     * thread.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Rescans, waits 500 ms, then opens the device if permitted or marks it "rejected", and posts
     * notifyChange to the main thread. It blocks its caller for at least 500 ms, and interruptions
     * during the sleeps are ignored.
     */
    private void processPermissionResponse(UsbDevice device, boolean permit) {
        _detectUSBAudioDevices();

        try { Thread.sleep(500); } catch(InterruptedException e) { }

        if (permit) {
            boolean opened = _openDevice(device);
            if (!opened) {
                // After a failed open it waits a further 200 ms before the notification is posted.
                try { Thread.sleep(200); } catch(InterruptedException e) { }
            }
        } else {
            PBELog.d(TAG, "permission denied for device "+device);
            synchronized(this) {
                _permissionStatusTable.put(device.getDeviceName(), "rejected");
            }
        }
        _mainHandler.post(()->notifyChange());
    }

    /**
     * Dispatches on the intent action: a permission result, an attach, or a detach.
     */
    private BroadcastReceiver _usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PBELog.d(TAG, "recvd "+action);

            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing extra defaults to false, so the device is recorded as "rejected".
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if (device == null) {
                    PBELog.d(TAG, String.format("permission granted message recvd but null device"));
                    return;
                }

                synchronized(USBManager.this) {
                    // Only records the result; the device is not opened until openUSBDevice is
                    // called.
                    _permissionStatusTable.put(device.getDeviceName(), granted ? "granted" : "rejected");
                }
                notifyChange();

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // On attach the full device list is rescanned, since the intent's device is not
                // used.
                _detectUSBAudioDevices();
                notifyChange();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    String devname = device.getDeviceName();
                    PBELog.d(TAG, String.format("detached %s", devname));
                    // All under one lock: _closeDevice writes "no" for the name, so the following
                    // remove is what drops it from the map sent to Flutter, and the rescan leaves
                    // the device out of the list.
                    synchronized(USBManager.this) {
                        _closeDevice(device);
                        _permissionStatusTable.remove(devname);
                        _openDeviceTable.remove(devname);
                        _audioDeviceIDTable.remove(devname);
                        _detectUSBAudioDevices();
                    }
                    notifyChange();
                }
            }
        }
    };


    /**
     * Abstracts closing so closeAllConnections works on any connection type.
     */
    public static interface ConnectionCloser<T> {
        void close(T con);
    }

    /**
     * Copies the keys first so entries can be removed while iterating without
     * ConcurrentModificationException; each name is set to "no", and a failing close is logged
     * while the rest continue. The caller must hold whatever lock guards both maps.
     */
    public static <T> void closeAllConnections(HashMap<String,T> openDeviceTable, HashMap<String,String> permissionStatusTable, ConnectionCloser<T> closer) {
        List<String> keys = new ArrayList<>(openDeviceTable.keySet());
        for (String key: keys) {
            T devCon = openDeviceTable.remove(key);
            permissionStatusTable.put(key, "no");
            if (devCon != null) {
                try {
                    closer.close(devCon);
                } catch (RuntimeException ex) {
                    PBELog.d(TAG, String.format("error closing %s: %s", key, ex));
                }
            }
        }
    }

    /**
     * Unregisters the receiver, ignoring runtime errors, then closes every stored connection under
     * the lock. No notification is sent.
     */
    public void destroy() {
        if (_receiverRegistered) {
            try {
                _context.unregisterReceiver(_usbReceiver);
            } catch (RuntimeException ex) { }
        }
        _receiverRegistered = false;
        synchronized(this) {
            closeAllConnections(
                _openDeviceTable, 
                _permissionStatusTable,
                new ConnectionCloser<UsbDeviceConnection>() {
                    public void close(UsbDeviceConnection con) { con.close(); }
                });
        }
    }
    /**
     * Until a channel is set, notifyChange sends nothing.
     */
    public void setMethodChannel(MethodChannel ch) {
        _channel = ch;
    }
    public boolean hasMethodChannel() {
        return _channel != null;
    }
    /**
     * Disabling does not close open connections; it only stops new opens and permission requests.
     */
    public void configureUSBAudio(boolean enable) {
        _enabled = enable;
    }


    /**
     * Does nothing for a name not in the last scan.
     */
    public void closeUSBDevice(String deviceName) {
        synchronized(this) {
            for (UsbDevice dev: _usbAudioDeviceTable) {
                if (dev.getDeviceName().equals(deviceName)) {
                    _closeDevice(dev);
                    return;
                }
            }
        }
    }
    /**
     * Returns the descriptor of the named device or -1. It notifies only when the device was not
     * open before, so a second call on an open device returns the same descriptor silently.
     */
    public int openUSBDevice(String deviceName) {
        synchronized(this) {
            for (UsbDevice dev: _usbAudioDeviceTable) {
                if (dev.getDeviceName().equals(deviceName)) {
                    boolean wasOpen = _isOpen(dev);
                    boolean res = _openDevice(dev);
                    if (res) {
                        UsbDeviceConnection devCon = _openDeviceTable.getOrDefault(deviceName, null);
                        if (devCon != null) {
                            int fd = devCon.getFileDescriptor();
                            if (fd > 0 && !wasOpen) notifyChange();
                            return fd;
                        } else {
                            // _openDevice reported success but no connection is stored, so the
                            // status is recomputed from the system state.
                            _updatePermissions(dev);
                        }
                        return -1;
                    }
                }
            }

        }
        return -1;
    }
    /**
     * Any value other than the three known ones, for example 0x10, falls back to ordinal 1; 0x30
     * gives 3 and 0x00 gives 1.
     */
    public int rawAudioProtocolToOrdinalAudioProtocol(int pval) {
        switch (pval) {
            case USB_AUDIO_PROTOCOL_SPECIFIER_3: return ORDINAL_USB_AUDIO_PROTOCOL_3;
            case USB_AUDIO_PROTOCOL_SPECIFIER_2: return ORDINAL_USB_AUDIO_PROTOCOL_2;
            case USB_AUDIO_PROTOCOL_SPECIFIER_1: return ORDINAL_USB_AUDIO_PROTOCOL_1;
            default: return ORDINAL_USB_AUDIO_PROTOCOL_1;
        }
    }
    /**
     * Takes the highest raw protocol across interfaces with subclass 1 or 2, testing only the
     * subclass. Example: protocols 0x00 and 0x20 give 0x20, so the result is 2.
     */
    public int getDeviceAudioProtocol(UsbDevice dev) {
        int maxProtocol = 0;
        int nifcs = dev.getInterfaceCount();
        for (int i = 0; i < nifcs; i++) {
            UsbInterface iface = dev.getInterface(i);
            int subcls = iface.getInterfaceSubclass();
            switch (subcls) {
                case USB_SUB_CLASS_CONTROL:
                case USB_SUB_CLASS_STREAMING:
                    int curProtocol = iface.getInterfaceProtocol();
                    maxProtocol = Math.max(curProtocol, maxProtocol);
            }
        }
        return rawAudioProtocolToOrdinalAudioProtocol(maxProtocol);
    }
    /**
     * Returns an empty map when the name is not in the last scan. "deviceId" uses the same decimal
     * form as _audioDeviceIDTable, while "product and vendor id" is four-digit hex: vendor 1234
     * and product 5 give "1234:5" and "04d2:0005".
     */
    public HashMap<String,String> getUSBAudioDeviceInformation(String deviceName) {
        HashMap<String,String> tab = new HashMap<String,String>();
        synchronized(this) {
            for (UsbDevice dev: _usbAudioDeviceTable) {
                if (!dev.getDeviceName().equals(deviceName)) continue;
                boolean hasPermission = _usbMgr.hasPermission(dev);
                String prodNm = dev.getProductName();
                String manufNm = dev.getManufacturerName();
                int vid = dev.getVendorId();
                int pid = dev.getProductId();
                int deviceClass = dev.getDeviceClass();
                int deviceSubclass = dev.getDeviceSubclass();
                int deviceProtocol = dev.getDeviceProtocol();
                int audioProtocol = getDeviceAudioProtocol(dev);
                tab.put("deviceId", String.format("%d:%d", vid, pid));
                tab.put("name", prodNm);
                tab.put("type", "usbdac");
                tab.put("vendor id", String.format("%d", vid));
                tab.put("product id", String.format("%d", pid));
                tab.put("product and vendor id", String.format("%04x:%04x", vid, pid));
                tab.put("product name", prodNm);
                tab.put("manufacturer name", manufNm);
                tab.put("device class", String.format("%d", deviceClass));
                tab.put("device subclass", String.format("%d", deviceSubclass));
                tab.put("device protocol", String.format("%d", deviceProtocol));
                tab.put("device audio protocol", String.format("%d", audioProtocol));
                break;
            }
        }

        return tab;
    }
    /**
     * Refreshes the status of every listed device, then asks the system only for the named device
     * and only while its status is "no", marking it "requesting" until the receiver records the
     * answer. It notifies Flutter whether or not a request was sent.
     */
    public void requestPermission(String deviceName) {
        if (!_enabled) return;
        PBELog.d(TAG, "requestPermission");
        synchronized(this) {
            for (UsbDevice dev: _usbAudioDeviceTable) {
                _updatePermissions(dev);
                if (dev.getDeviceName().equals(deviceName)) {
                    String status = _permissionStatusTable.getOrDefault(deviceName, "no");
                    if (!status.equals("no")) {
                        continue;
                    }
                    _permissionStatusTable.put(deviceName, "requesting");
                    Intent i = new Intent(ACTION_USB_PERMISSION);
                    i.setPackage(_context.getPackageName());
                    // The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this intent
                    // when it replies, which needs a mutable PendingIntent.
                    PendingIntent pi = PendingIntent.getBroadcast(_context, 0, i,
                        PendingIntent.FLAG_MUTABLE);
                    _usbMgr.requestPermission(dev, pi);
                }
            }
        }
        notifyChange();
    }
    /**
     * Public entry point: scans, then notifies Flutter.
     */
    public void detectUSBAudioDevices() {
        _detectUSBAudioDevices();
        notifyChange();
    }

    /**
     * An interrupted wait for the semaphore returns without logging.
     */
    public void logUSBAudioDevices() {
        try {
            _sem.acquire();
        } catch (InterruptedException ex) { return; }
        PBELog.i(TAG, String.format("Connected usb audio devices: %d", _usbAudioDeviceTable.size()));
        for (UsbDevice dev: _usbAudioDeviceTable) {
            _logUSBDevice(dev);
        }
        _sem.release();
    }

    /**
     * Logs every attached USB device, not only audio ones, plus whether the system reports USB
     * host support.
     */
    public void logUSBDevices() {
        try {
            _sem.acquire();
        } catch (InterruptedException ex) { return; }
        HashMap<String,UsbDevice> deviceList = _usbMgr.getDeviceList();
        PackageManager packageManager = _context.getPackageManager();
        PBELog.i(TAG, String.format("supports usb host mode: %b", packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)));
        PBELog.i(TAG, String.format("Connected usb devices: %d", deviceList.size()));
        for (Map.Entry<String,UsbDevice> dev : deviceList.entrySet()) {
            _logUSBDevice(dev.getValue());
        }
        _sem.release();
    }

}
