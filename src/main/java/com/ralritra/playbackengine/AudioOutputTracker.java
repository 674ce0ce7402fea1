/*
 * Tracks which Android output device media audio is routed to and reports it to a Flutter host
 * over a MethodChannel as a string map. Device add/remove callbacks, Android Auto connection
 * changes and Bluetooth alias broadcasts all lead to a probe that plays a short-lived AudioTrack,
 * reads its routed device and, in the retry loop, tries again on a timer until that device is
 * listed as an output. The result is posted to the main thread and run through an ordered resolver
 * chain (Android Auto, Bluetooth, standard). The first resolver that matches fills and sends the
 * report. A change arriving while a retrying detection runs is queued until that detection ends,
 * and becoming-noisy and removal flags ride along with the report of the detection they caused.
 */
package com.ralritra.playbackengine;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Observer;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import androidx.car.app.connection.CarConnection;

public class AudioOutputTracker implements BluetoothAliasSetter {

    /**
     * Immutable snapshot of the extra flags reported with one detection: available says whether
     * the becoming-noisy receiver was registered, becameNoisy whether a noisy broadcast fell
     * inside the window, and fromRemoval whether an output removal triggered the detection.
     */
    public static final class DetectionSignals {
        final boolean available;
        final boolean becameNoisy;
        final boolean fromRemoval;

        public DetectionSignals(boolean available, boolean becameNoisy, boolean fromRemoval) {
            this.available = available;
            this.becameNoisy = becameNoisy;
            this.fromRemoval = fromRemoval;
        }
    }

    static String TAG = "AudioOutputTracker";

    Context _context = null;
    MethodChannel _channel;
    AudioManager _audioManager;
    AudioDeviceCallback _audioDeviceCb = null;
    /**
     * Device of the latest successful probe. The resolvers read it rather than their device
     * argument, which is the same object because the iteration control passes this field in.
     */
    AudioDeviceInfo _currentAudioDevice;
    /**
     * Report sent to the host. It is cleared and rebuilt for each new device, updated by alias
     * results, and copied under this object's lock by getCurrentOutput.
     */
    HashMap<String, String> _currentAudioDeviceData = new HashMap<>();
    /**
     * Sizes the probe AudioTrack: 1536000 16-bit samples give a buffer of 3072000 bytes.
     */
    short[] _buffer;
    /**
     * True from the start of a retrying detection until it succeeds or gives up. requestDetection
     * checks it under the lock to decide whether to start a detection or queue one.
     */
    volatile boolean _detecting = false;
    BluetoothAliasGetter _bluetoothAliasGetter;
    /**
     * Ten seconds: a noisy broadcast older than 10000 ms when a detection finishes is reported as
     * not noisy.
     */
    private static long BECAME_NOISY_WINDOW_MS = 10 * 1000;

    volatile private BroadcastReceiver _becomingNoisyReceiver = null;
    /**
     * Elapsed realtime of the last noisy broadcast; 0 means none is pending.
     */
    volatile private long _becameNoisyAtMs = 0;
    /**
     * Removal flag of the detection now running, set by startDetection and consumed when that
     * detection finishes or gives up.
     */
    volatile private boolean _inFlightFromRemoval = false; 
    /**
     * Both pending fields are guarded by this object's lock; the removal flag is ORed across every
     * change queued during one detection.
     */
    private boolean _pendingDetection = false;
    private boolean _pendingFromRemoval = false;
    
    private static final DetectionSignals NO_SIGNALS = new DetectionSignals(false, false, false);
    /**
     * Signals of the last finished retry-loop detection, read by notifyDeviceTypeMatch; one-shot
     * probes reset it to NO_SIGNALS so their reports carry no signal keys.
     */
    volatile private DetectionSignals _detectionSignals = NO_SIGNALS;

    private static String DEVICE_NAME_ANDROID_AUTO = "Android Auto";

    private static String DEVICE_TYPE_BLUETOOTH = "bluetooth";
    private static String DEVICE_TYPE_CAR       = "car";
    private static String DEVICE_TYPE_HDMI      = "hdmi";
    private static String DEVICE_TYPE_HEADPHONES= "headphones";
    private static String DEVICE_TYPE_INTERNAL  = "internal";
    private static String DEVICE_TYPE_USB       = "usb";
    private static String DEVICE_TYPE_SPEAKER   = "speaker";

    private static String AUDIO_DEVICE_DATA_KEY_ALIAS = "alias";
    private static String AUDIO_DEVICE_DATA_KEY_BLUETOOTH_PROFILE = "btprofile";
    private static String AUDIO_DEVICE_DATA_KEY_DEVICE_ID = "deviceId";
    private static String AUDIO_DEVICE_DATA_KEY_NAME = "name";
    private static String AUDIO_DEVICE_DATA_KEY_TYPE = "type";
    private static String AUDIO_DEVICE_DATA_KEY_TELEPHONY = "telephony";
    private static String AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE_ID = "android type id";
    private static String AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE = "android type";
    private static String AUDIO_DEVICE_DATA_KEY_BECAME_NOISY = "became noisy broadcast";
    private static String AUDIO_DEVICE_DATA_KEY_FROM_REMOVAL = "detection from removal";

    /**
     * Applies the synchronous alias lookup. On denial or a null alias the map simply gets no alias
     * key, and the setter methods further down can still add one and resend.
     */
    private void _handleBluetoothAliasResult(BluetoothAliasResult result) {
        if (!result.granted || result.alias == null) {
            PBELog.w(TAG, "bluetooth permission denied, cannot get device alias");
            return;
        }

        PBELog.d(TAG, "bluetooth permission granted: device alias is: " + result.alias);

        // include the alias in the data object
        _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_ALIAS, result.alias);
    }

    /**
     * Base of the resolver chain. Each validateDevice must end in notifyDeviceTypeMatch, which
     * writes and sends the report and stops the chain, or in notifyDeviceTypeMismatch, which hands
     * off to the next resolver. deviceName and deviceType are the hooks a subclass overrides to
     * change what gets reported.
     */
    abstract public class AudioDeviceTypeResolution {
        private AudioDeviceTypeResolution() {}

        /**
         * Default no-op hooks; resolvers that register listeners override both, and the tracker's
         * own initialize and destroy call them for every resolver.
         */
        public void initialize() {}
        public void destroy() {}
        public abstract void validateDevice(
                AudioDeviceInfo device,
                HashMap<String, String> data,
                DeviceResolutionIterationControl control);

        public String deviceType(AudioDeviceInfo device) {
            // The host type comes from the stored current device, which is the object passed as
            // device; for example TYPE_BLUETOOTH_A2DP gives "bluetooth".
            return AudioOutputTracker.getHostAppDeviceType(_currentAudioDevice.getType());
        }

        public String deviceName(AudioDeviceInfo device) {
            return device.getProductName().toString();
        }

        /**
         * One-shot probe outside the retry loop. It passes finished false, so it leaves _detecting
         * and any queued change alone and reports without detection signals; its false result is
         * dropped, so a failed probe is not retried.
         */
        public void restartDetection() {
            doDetectActiveDevice(false);
        }

        public void notifyDeviceTypeMismatch(AudioDeviceInfo device,
                                             HashMap<String, String> data,
                                             DeviceResolutionIterationControl control) {
            control.invokeNextTypeResolution();
        }

        /**
         * Runs inside notifyCurrentAudioDeviceUpdate's synchronized block, right after that method
         * cleared the map, so the report holds only this device's keys plus any alias a resolver
         * added first. The device id is simply the name, so two outputs with the same product name
         * share an id.
         */
        public void notifyDeviceTypeMatch(AudioDeviceInfo device,
                                          HashMap<String, String> data,
                                          DeviceResolutionIterationControl control) {
            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_NAME, deviceName(device));

            String type = deviceType(device);
            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_TYPE, type);

            // the device name doubles as the device id

            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_DEVICE_ID, _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_NAME));

            if (type.equals(DEVICE_TYPE_BLUETOOTH)) {

                // The profile follows the Android type: A2DP gives "a2dp", SCO "sco", BLE headset
                // "headset", and BLE speaker or broadcast "unknown".
                _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_BLUETOOTH_PROFILE, AudioOutputTracker.getHostAppBluetoothProfile(_currentAudioDevice.getType()));
            }

            // Only SCO and TYPE_TELEPHONY outputs get this key; for others it is absent rather
            // than "false".
            if (AudioOutputTracker.isTelephonyDevice(_currentAudioDevice.getType())) {
                _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_TELEPHONY, "true");
            }

            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_TYPE, deviceType(device));
            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE_ID, String.format("%d", _currentAudioDevice.getType()));
            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE, AudioOutputTracker.deviceTypeToString(_currentAudioDevice.getType()));

            //the detection signals are only reported while the becoming-noisy receiver is registered
            DetectionSignals signals = _detectionSignals;
            if (signals.available) {
                _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_BECAME_NOISY, signals.becameNoisy ? "true" : "false");
                _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_FROM_REMOVAL, signals.fromRemoval ? "true" : "false");
            }

            PBELog.d(TAG, String.format("_channel:%d", _channel != null ? 1 : 0));
            // sendCurrentAudioDeviceData removes the two signal keys after sending, so only this
            // first report of the device carries them.
            AudioOutputTracker.this.sendCurrentAudioDeviceData();

            PBELog.i(TAG, String.format("current audio device -> name:'%s' id:%d native type: '%s' ARC type: '%s'",
                    device.getProductName(),
                    device.getId(),
                    AudioOutputTracker.deviceTypeToString(device.getType()),
                    AudioOutputTracker.getHostAppDeviceType(device.getType())));


            // if we need to invoke additional resolutions, be careful NOT to stop iteration!!
            control.stop();
        }
    }

    /**
     * Last resort in the chain: it matches any device, so a pass that reaches it always ends with
     * the generic product name and mapped type.
     */
    public class StandardAudioDeviceTypeResolution extends AudioDeviceTypeResolution {
        private StandardAudioDeviceTypeResolution() {
            super();
        }

        @Override
        public void validateDevice(AudioDeviceInfo device, HashMap<String, String> data, DeviceResolutionIterationControl control) {
            notifyDeviceTypeMatch(device, data, control);
            return;
        }
    }

    /**
     * Reports the remote-submix output as the car while Android Auto is connected; the connection
     * state comes from a CarConnection observer set up in initialize.
     */
    public class AndroidAutoDeviceTypeResolution extends AudioDeviceTypeResolution {

        private Observer observer = null;
        boolean androidAutoConnected = false;
        CarConnection carConnection = null;

        private AndroidAutoDeviceTypeResolution() {
            super();
        }

        @Override
        public void initialize() {
            // initialize can run again after destroy: the observer object survives destroy and is
            // reused, while carConnection is nulled so a fresh one gets observed.
            if (observer == null) {
                observer = new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        // Values that are not Integer are ignored without restarting detection.
                        if (!(o instanceof Integer)) return;
                        Integer connectionType = (Integer) o;

                        // Only a native or projection connection counts as connected. Every
                        // change, including a disconnect, restarts detection so the car resolver
                        // can match or stop matching.
                        if (connectionType == CarConnection.CONNECTION_TYPE_NATIVE || connectionType == CarConnection.CONNECTION_TYPE_PROJECTION) {
                            androidAutoConnected = true;
                        } else {
                            androidAutoConnected = false;
                        }
                        restartDetection();
                    }
                };
            }

            if (carConnection == null) {
                carConnection = new CarConnection(_context);
                carConnection.getType().observeForever(observer);
            }
        }

        @Override
        public void destroy() {
            if (carConnection != null && observer != null) {
                carConnection.getType().removeObserver(observer);
            }
            carConnection = null;
        }

        @Override
        public void validateDevice(AudioDeviceInfo device, HashMap<String, String> data, DeviceResolutionIterationControl control){
            // TYPE_REMOTE_SUBMIX maps to "internal" in getHostAppDeviceType, so without this match
            // an Android Auto route would be reported as internal.
            if (_currentAudioDevice.getType() == AudioDeviceInfo.TYPE_REMOTE_SUBMIX && androidAutoConnected) {
                notifyDeviceTypeMatch(device, data, control);
                return;
            }

            notifyDeviceTypeMismatch(device, data, control);
            return;
        }

        @Override
        public String deviceName(AudioDeviceInfo device) {
            return DEVICE_NAME_ANDROID_AUTO;
        }

        @Override
        public String deviceType(AudioDeviceInfo device) {
            return DEVICE_TYPE_CAR;
        }
    }

    /**
     * Matches outputs whose host type is bluetooth while an alias getter is set. It also listens
     * for name and alias broadcasts for the current device and reprobes when the alias differs
     * from the one in the report.
     */
    public class BluetoothAudioDeviceTypeResolution extends AudioDeviceTypeResolution{
        final BluetoothActionBroadcastReceiver bluetoothActionReceiver = new BluetoothActionBroadcastReceiver();

        public class BluetoothActionBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == BluetoothDevice.ACTION_NAME_CHANGED || intent.getAction() == BluetoothDevice.ACTION_ALIAS_CHANGED) {
                    Object device = null;

                    // Without BLUETOOTH_CONNECT the broadcast is ignored, since the device's
                    // address and alias are not read.
                    if (_context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)  return;
                    if ((device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)) != null && _currentAudioDevice != null && _currentAudioDeviceData != null) {
                        if (device instanceof BluetoothDevice) {
                            // Both addresses are upper-cased before comparing, so a difference in
                            // letter case alone does not prevent a match.
                            String address = ((BluetoothDevice) device).getAddress().toUpperCase();
                            String currentDeviceAddress = _currentAudioDevice.getAddress().toUpperCase();

                            if (currentDeviceAddress.equals(address)) {
                                String deviceAlias = _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_ALIAS);
                                String newAlias = ((BluetoothDevice) device).getAlias();

                                // A missing stored alias or any difference, including a null new
                                // alias, triggers a one-shot reprobe that rebuilds and resends the
                                // whole report.
                                if (deviceAlias == null || !deviceAlias.equals(newAlias))
                                    restartDetection();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void initialize() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ALIAS_CHANGED);

            _context.registerReceiver(bluetoothActionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void destroy() {
            if (bluetoothActionReceiver != null) {
                _context.unregisterReceiver(bluetoothActionReceiver);
            }
        }

        @Override
        public void validateDevice(AudioDeviceInfo device, HashMap<String, String> data, DeviceResolutionIterationControl control) {
            // With no alias getter set, Bluetooth outputs fall through to the standard resolver
            // and are reported without an alias.
            if (AudioOutputTracker.getHostAppDeviceType(_currentAudioDevice.getType()).equals(DEVICE_TYPE_BLUETOOTH) && _bluetoothAliasGetter != null) {
                PBELog.i(TAG, "request bluetooth alias");

                BluetoothAliasResult result = _bluetoothAliasGetter.getBluetoothDeviceAlias(_currentAudioDevice.getAddress());

                // The device is reported even without an alias; once the permission result comes
                // back, the alias follows through the setter.
                _handleBluetoothAliasResult(result);

                notifyDeviceTypeMatch(device, data, control);
                return;
            } else {
                notifyDeviceTypeMismatch(device, data, control);
                return;
            }
        }
    }

    /**
     * Order matters: Android Auto must see remote submix before the standard resolver, which
     * always matches, would report it as internal.
     */
    private final AudioDeviceTypeResolution[] resolvers = {
            new AndroidAutoDeviceTypeResolution(),
            new BluetoothAudioDeviceTypeResolution(),
            new StandardAudioDeviceTypeResolution()
    };

    /**
     * Drives one pass over the resolvers for one detected device. Each pass carries its own UUID,
     * and once a newer pass replaces resolutionInvocationIdentifier, an older control can no
     * longer advance.
     */
    public class DeviceResolutionIterationControl {
        private Integer index = null;
        public final UUID identifier;
        private final AudioDeviceTypeResolution[] resolvers;
        private boolean continueIteration = true;

        public DeviceResolutionIterationControl(AudioDeviceTypeResolution[] resolvers,
                                                UUID identifier) {
            this.resolvers = resolvers;
            this.identifier = identifier;
        }

        public void invokeNextTypeResolution() {
            if (!continueIteration) return;

            UUID rid = resolutionInvocationIdentifier;
            // Reference comparison is enough because the control holds the very UUID object stored
            // in the field.
            if (rid == null || rid != identifier) return;

            // index starts null, so the first call selects resolver 0. With three resolvers,
            // mismatches at 0 and 1 reach the standard one at 2; an index of 3 would end the pass
            // without a report.
            if (index == null) index = 0 ; else index++;
            if (index < resolvers.length) {
                AudioDeviceTypeResolution resolver = resolvers[index];
                resolver.validateDevice(_currentAudioDevice, _currentAudioDeviceData, this);
            }
        }

        public void stop() {
            continueIteration = false;
        }
    }

    /**
     * Identifier of the newest resolution pass, set under the lock in
     * notifyCurrentAudioDeviceUpdate.
     */
    UUID resolutionInvocationIdentifier = null;

    /**
     * Only stores the context and the audio manager; nothing is registered until initialize runs.
     */
    public AudioOutputTracker(Context context)
    {
        this._context = context;
        _buffer = new short[1536000];
        _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Example: noisy at 100000 ms elapsed time; a check at 106000 gives 6000, within the 10000
     * window, so true; at 111000 it gives 11000, so false.
     */
    private boolean audioBecameNoisy()
    {
        long noisyAt = _becameNoisyAtMs;
        if (noisyAt == 0) return false;

        return SystemClock.elapsedRealtime() - noisyAt <= BECAME_NOISY_WINDOW_MS;
    }

    /**
     * Called once for each finished retry-loop detection, under the lock. The noisy timestamp is
     * cleared only when that detection came from a removal, so a detection started by an added
     * device leaves it for a removal detection that follows within the window.
     */
    private DetectionSignals takeDetectionSignals()
    {
        boolean fromRemoval = _inFlightFromRemoval;

        DetectionSignals signals = new DetectionSignals(_becomingNoisyReceiver != null, audioBecameNoisy(), fromRemoval);

        //the noisy timestamp is consumed by the removal detection it covers
        if (fromRemoval) _becameNoisyAtMs = 0;
        _inFlightFromRemoval = false;

        return signals;
    }

    //ACTION_AUDIO_BECOMING_NOISY arrives as a system broadcast, not through the AudioDeviceCallback.
    //We timestamp it, tell the host, and let the next detection consume the timestamp.
    private void startBecomingNoisyReceiver() {
        // The field doubles as the availability flag that takeDetectionSignals reports, and this
        // check prevents a second registration.
        if (_becomingNoisyReceiver != null) return;

        BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                _becameNoisyAtMs = SystemClock.elapsedRealtime();
                PBELog.i(TAG, "audio became noisy");

                MethodChannel ch = _channel;
                if (ch != null) ch.invokeMethod("onAudioBecameNoisy", null);
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        try {
            // The three-argument form with the export flag is used from API level 33 on; older
            // levels use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) _context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else _context.registerReceiver(noisyReceiver, filter);
        } catch (Exception e) {
            PBELog.e(TAG, "could not register the becoming-noisy receiver", e);
            // On failure the field stays null, so takeDetectionSignals reports available false and
            // later reports leave out both signal keys.
            return;
        }

        _becomingNoisyReceiver = noisyReceiver;
    }

    private void stopBecomingNoisyReceiver() {
        if (_becomingNoisyReceiver == null) return;

        _context.unregisterReceiver(_becomingNoisyReceiver);
        _becomingNoisyReceiver = null;
    }

    /**
     * Entry point for every device change. The lock covers both the check and startDetection, and
     * detectActiveDevice sets _detecting before the lock is released, so a concurrent request is
     * queued instead of starting a parallel retry loop.
     */
    private void requestDetection(boolean fromRemoval)
    {
        synchronized (this)
        {
            if (!_detecting)
            {
                startDetection(fromRemoval);
                return;
            }

            _pendingDetection = true;
            // Example: a removal and then an addition during one detection leave a single queued
            // detection with fromRemoval true.
            _pendingFromRemoval = _pendingFromRemoval || fromRemoval;

            PBELog.d(TAG, String.format("a detection is already running; this change waits for its own (fromRemoval:%b)", fromRemoval));
        }
    }

    /**
     * Called only with the lock held, from requestDetection or when a finished or failed detection
     * picks up a queued change.
     */
    private void startDetection(boolean fromRemoval)
    {
        _inFlightFromRemoval = fromRemoval;
        detectActiveDevice(10, 10);
    }

    // the routed device is probed with manual retry logic
    private void detectActiveDevice(int retries, int afterDelayMs)
    {
        // Each call is one attempt. startDetection passes 10 retries and a 10 ms first delay, and
        // each failure calls again with one fewer retry and 500 ms, so at most 10 probes run over
        // about 10 + 9 × 500 = 4510 ms of delays before retries reaches 0.
        _detecting = true;

        // The give-up path does the success cleanup without a report: it clears the running flag,
        // consumes the removal flag with its noisy timestamp, and starts any queued change.
        if (retries <= 0) {
            PBELog.e(TAG, "error detecting audio output");

            boolean pending = false;
            boolean pendingFromRemoval = false;
            synchronized (this) {
                _detecting = false;
                if (_inFlightFromRemoval) _becameNoisyAtMs = 0;
                _inFlightFromRemoval = false;

                pending = _pendingDetection;
                pendingFromRemoval = _pendingFromRemoval;
                _pendingDetection = false;
                _pendingFromRemoval = false;

                if (pending) {
                    PBELog.d(TAG, String.format("detection gave up; answering the change queued behind it (fromRemoval:%b)", pendingFromRemoval));
                    startDetection(pendingFromRemoval);
                }
            }

            return;
        }
        PBELog.d(TAG, String.format("detecting audio output (retries left: %d)", retries - 1));

        // Each attempt gets its own timer thread, so the probe and its AudioTrack work stay off
        // the caller's thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One task a timer: its thread ends once this task is done.
                timer.cancel();
                // finished true marks this as a retry-loop probe, so success ends the detection
                // inside notifyCurrentAudioDeviceUpdate.
                final boolean success = doDetectActiveDevice(true);
                if (success) return;

                detectActiveDevice(retries - 1, 500);
            }
        }, afterDelayMs);
    }

    /**
     * Opens a mono 16-bit media track, starts it without writing data, and asks which device it
     * was routed to. It returns false, meaning retry, when the track throws, reports no routed
     * device, or reports one no longer listed as an output; on success the update is posted to the
     * main thread.
     */
    private boolean doDetectActiveDevice(final boolean finished)
    {
        AudioTrack audioTrack = null;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(0)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
        AudioDeviceInfo activeDevice = null;

        try
        {
            audioTrack = new AudioTrack(attributes,audioFormat, _buffer.length *2, AudioTrack.MODE_STREAM,AudioManager.AUDIO_SESSION_ID_GENERATE);
            audioTrack.play();

            activeDevice = audioTrack.getRoutedDevice();
            audioTrack.stop();
        }
        catch (RuntimeException e)
        {
            //a failed probe counts as a failed attempt; the caller turns that into another attempt
            PBELog.w(TAG, "the probe track failed: " + e);
        }
        finally
        {
            // The track is released on every path, including after an exception.
            if (audioTrack != null) audioTrack.release();
        }

        // A track that played but reported no route counts as a failed attempt, the same as an
        // exception.
        if (activeDevice == null) return false;

        //if the routed device is no longer in the output list, it is stale - detect again
        if (!isListedOutputDevice(activeDevice))
        {
            PBELog.d(TAG, String.format("routed device id:%d left the output list, detect again", activeDevice.getId()));
            return false;
        }

        final AudioDeviceInfo newDevice = activeDevice;
        // notifyCurrentAudioDeviceUpdate is only reached through this post, so every resolution
        // pass runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyCurrentAudioDeviceUpdate(newDevice, finished);
            }
        });

        return true;
    }

    private boolean isListedOutputDevice(AudioDeviceInfo device)
    {
        for (AudioDeviceInfo output : _audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
        {
            if (output.getId() == device.getId()) return true;
        }

        return false;
    }

    /**
     * For a retry-loop result it ends the detection and takes its signals and any queued change; a
     * one-shot probe leaves those alone and clears the signals. Both then store the device and run
     * a fresh resolution pass.
     */
    private void notifyCurrentAudioDeviceUpdate(AudioDeviceInfo newDevice, boolean finished)
    {
        boolean pending = false;
        boolean pendingFromRemoval = false;
        synchronized (this) {
            if (finished) {
                _detecting = false;
                _detectionSignals = takeDetectionSignals();

                pending = _pendingDetection;
                pendingFromRemoval = _pendingFromRemoval;
                _pendingDetection = false;
                _pendingFromRemoval = false;
            } else {
                _detectionSignals = NO_SIGNALS;
            }

            _currentAudioDevice = newDevice;
            // Cleared before the resolvers run, so keys like telephony, btprofile or alias from
            // the previous device do not carry over.
            _currentAudioDeviceData.clear();

            // A fresh UUID for each pass retires any earlier control object.
            UUID invocationId = UUID.randomUUID();
            resolutionInvocationIdentifier = invocationId;
            new DeviceResolutionIterationControl(resolvers, invocationId).invokeNextTypeResolution();

            if (pending) {
                PBELog.d(TAG, String.format("answering the change that arrived during the last detection (fromRemoval:%b)", pendingFromRemoval));
                // Started while the lock is still held, so _detecting is true again before any
                // other requestDetection can check it.
                startDetection(pendingFromRemoval);
            }
        }
    }

    public void initialize()
    {
        if (_audioManager != null)
        {
            // Added devices always trigger a detection; removals do so only when one of the
            // removed devices is an output (sink), and then as a removal detection.
            _audioDeviceCb = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    PBELog.d(TAG, "Audio devices added");
                    outputDevicesChanged(false);
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    PBELog.d(TAG, "Audio devices removed");
                    for(AudioDeviceInfo device : removedDevices) {
                        if (device.isSink()) {
                            //the disconnect window stays open until the detection it triggers lands
                            outputDevicesChanged(true);
                            // One removal detection per callback, however many outputs were
                            // removed.
                            return;
                        }
                    }
                    PBELog.d(TAG, "Audio devices removed: no output among them, the sound did not move");
                }
            };
            _audioManager.registerAudioDeviceCallback(_audioDeviceCb, null);

            startBecomingNoisyReceiver();
        }

        // Resolvers are initialized even when no audio manager was obtained.
        for( AudioDeviceTypeResolution resolver : resolvers ) {
            resolver.initialize();
        }
    }

    /**
     * Log label for an Android type; any type not listed, such as remote submix or HDMI eARC,
     * falls to "Unknown type: " followed by the number.
     */
    public static String deviceTypeToString(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_UNKNOWN:
                return "Unknown";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "Built-in earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "Built-in speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired headphones";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "Analog line-level";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "Digital output";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:    // Primarily used for telephony calls
                return "Bluetooth device, telephony";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:   // Used for streaming non-SCO audio
                return "Bluetooth device, A2DP profile";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB Device";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB Accessory";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock audio device";
            case AudioDeviceInfo.TYPE_FM:
                return "FM transmission device";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in microphone";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "FM tuner";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV Tuner";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "Aux line-level connector";
            case AudioDeviceInfo.TYPE_IP:
                return "IP device";
            case AudioDeviceInfo.TYPE_BUS:
                return "Type-agnostic external audio";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB Headset";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "Hearing aid";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "Bluetooth LE Audio headset";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "Bluetooth LE Audio speaker";
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "Bluetooth LE Audio broadcast";
            default:
                return "Unknown type: "+ deviceType;
        }
    }

    /**
     * Undoes initialize in turn: the noisy receiver, the device callback, then each resolver's own
     * registrations.
     */
    public void destroy()
    {
        stopBecomingNoisyReceiver();

        if (_audioDeviceCb != null)
        {
            _audioManager.unregisterAudioDeviceCallback(_audioDeviceCb);
            _audioDeviceCb = null;
        }

        for (AudioDeviceTypeResolution resolver: resolvers) {
            resolver.destroy();
        }
    }

    /**
     * Logs only sinks and numbers them from 1 in list order, so the count stays consecutive even
     * when sources are mixed into the list.
     */
    private void logAudioDevices(AudioDeviceInfo[] devices)
    {
        if (_audioManager != null)
        {
            int ix=1;
            for(AudioDeviceInfo device : devices)
            {
                if (device.isSink())
                {
                    PBELog.d(TAG,
                            String.format("audio device #%d | name:'%s' id:%d type: %s sink:%b source:%b",
                                    ix,
                                    device.getProductName(),
                                    device.getId(),
                                    deviceTypeToString(device.getType()),
                                    device.isSink(),
                                    device.isSource()));
                    ix++;
                }
            }
        }
    }

    /**
     * Shared by both callback paths: it logs the current outputs, then requests a detection.
     */
    private void outputDevicesChanged(boolean fromRemoval) {
        logAudioDevices(_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        this.requestDetection(fromRemoval);
    }

    @Override
    public String getActiveDeviceAddress() {
        // Read once into a local so the null check and the address come from the same device; it
        // stays null until the first successful probe.
        AudioDeviceInfo audioDeviceInfo = _currentAudioDevice;
        if (audioDeviceInfo == null) {
            return null;
        }
        return audioDeviceInfo.getAddress();
    }

    @Override
    public void sendDeviceInfoWithoutBluetoothAlias(){
        PBELog.d(TAG, "sendDeviceInfoWithoutBluetoothAlias");
        synchronized(this) {
            _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_ALIAS, "");
            sendCurrentAudioDeviceData();
        }
    }

    @Override
    public void setBluetoothDeviceAlias(BluetoothAliasResult result){
        PBELog.d(TAG, "setBluetoothDeviceAlias to: " + result.alias);

        synchronized(this) {
            if (result.granted && result.alias != null) {
                PBELog.d(TAG, "setBluetoothDeviceAlias: SUCCESS: " + result.alias);
                _currentAudioDeviceData.put(AUDIO_DEVICE_DATA_KEY_ALIAS, result.alias);
                sendCurrentAudioDeviceData();
            }
        }
    }

    /**
     * Sends the shared map unchanged. Nothing is sent without a channel or before a resolver has
     * written a name, and in either case the two signal keys are still removed afterwards, so a
     * later alias resend or getCurrentOutput never shows them.
     */
    public void sendCurrentAudioDeviceData(){
        PBELog.d(TAG, "sendCurrentAudioDeviceData: name: " + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_NAME) + "(alias: " + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_ALIAS) + ")"
                + ", id: " + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_DEVICE_ID)
                + "(androidTypeId: " + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE_ID) + ")"
                + ", type:" + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_TYPE)
                + ", androidType: |" + _currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_ANDROID_TYPE) + "|"
        );
        if(_channel != null) {
            if(_currentAudioDeviceData.get(AUDIO_DEVICE_DATA_KEY_NAME) == null) {
                PBELog.d(TAG, "sendCurrentAudioDeviceData: won't send because device name is null");
            } else {
                PBELog.d(TAG, "invoke onAudioOutputDeviceChange enter");
                _channel.invokeMethod("onAudioOutputDeviceChange", _currentAudioDeviceData);
                PBELog.d(TAG, "invoke onAudioOutputDeviceChange exit");
            }
        } else {
            PBELog.d(TAG, "sendCurrentAudioDeviceData: could not send because _channel is null");
        }

        //the detection signals only travel with one report
        _currentAudioDeviceData.remove(AUDIO_DEVICE_DATA_KEY_BECAME_NOISY);
        _currentAudioDeviceData.remove(AUDIO_DEVICE_DATA_KEY_FROM_REMOVAL);
    }

    public HashMap<String, String> getCurrentOutput() {
        synchronized (this) {
            // A shallow copy taken under the lock, so the caller can keep it while the tracker
            // keeps changing its own map.
            return (HashMap<String, String>) _currentAudioDeviceData.clone();
        }
    }

    public void setMethodChannel(MethodChannel channel) {
        // Setting the channel also requests a detection, so the host gets a first report through
        // the new channel.
        _channel = channel;
        requestDetection(false);
    }

    public void setBluetoothAliasGetter(BluetoothAliasGetter bluetoothAliasGetter){
        _bluetoothAliasGetter = bluetoothAliasGetter;
    }

    public static boolean isTelephonyDevice(int deviceType){
        switch(deviceType) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return true;
            default:
                return false;
        }
    }

    /**
     * BLE speaker and broadcast also count as bluetooth in getHostAppDeviceType, but get "unknown"
     * here.
     */
    public static String getHostAppBluetoothProfile(int deviceType){
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "sco";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "a2dp";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "headset";
            default:
                return "unknown";
        }
    }

    /**
     * Maps each Android output type onto one of six host categories; car never comes from here.
     * Unlisted types fall to internal. For example TYPE_USB_HEADSET gives headphones, while
     * TYPE_USB_DEVICE gives usb.
     */
    public static String getHostAppDeviceType(int deviceType){
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_UNKNOWN:
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return DEVICE_TYPE_INTERNAL;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return DEVICE_TYPE_BLUETOOTH;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return DEVICE_TYPE_HEADPHONES;
            case AudioDeviceInfo.TYPE_HDMI:
            case AudioDeviceInfo.TYPE_HDMI_ARC:
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return DEVICE_TYPE_HDMI;
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
            case AudioDeviceInfo.TYPE_AUX_LINE:
            case AudioDeviceInfo.TYPE_FM:
            case AudioDeviceInfo.TYPE_FM_TUNER:
            case AudioDeviceInfo.TYPE_IP:
            case AudioDeviceInfo.TYPE_DOCK:
            case AudioDeviceInfo.TYPE_BUS:
                return DEVICE_TYPE_SPEAKER;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return DEVICE_TYPE_USB;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_TV_TUNER:
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
            case AudioDeviceInfo.TYPE_ECHO_REFERENCE:
            default:
                return DEVICE_TYPE_INTERNAL;
        }
    }
}
