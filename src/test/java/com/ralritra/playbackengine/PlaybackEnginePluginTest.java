/*
 * Drives the playback plug-in end to end under Robolectric. setUp takes the application, its
 * engine and that engine's Dart-side messenger, and sets a handler on that messenger that records
 * every call the plug-in sends on CHANNEL into events. It also gives the latest RAATTransport and
 * RAATAudio objects that NativeCalls recorded the handles 7, 9 and 5. Tests then call the plug-in
 * through call(), push status JSON through the transport, and fire broadcasts, routes and
 * permission results. They check the recorded events, the strings NativeCalls logs (which carry
 * those handles, as in "raatTransportButton 7 next"), and the state of the service and its
 * notification. idle() and await() drain the main looper, where the replies land, and tearDown
 * destroys any shown activity and terminates the app after each test.
 */
package com.ralritra.playbackengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.session.ISessionCallback;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import com.belvolix.onthego.DartSide;
import com.belvolix.onthego.MainActivity;
import com.belvolix.onthego.RoonArcApp;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import stubs.playbackengine.NativeCalls;

/**
 * Goes through the app as Robolectric creates it from the manifest (RoonArcApp, its shared engine,
 * MainActivity), plays Dart on the engine's messenger and the audio engine through the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEnginePluginTest {
    /**
     * The plug-in both answers calls and sends its events on this name, so call() and the
     * recording handler in setUp use the same one.
     */
    static final String CHANNEL = "com.ralritra.playbackengine/channel";
    /**
     * Every call the plug-in made to Dart, in arrival order; events(method) and last(method) read
     * it filtered by method name.
     */
    final List<MethodCall> events = new ArrayList<>();
    RoonArcApp app;
    FlutterEngine engine;
    ActivityController<MainActivity> shown;
    BinaryMessenger dart;
    RAATTransport transport;
    RAATAudio audio;
    /**
     * Created lazily by the first show(); it stays null in tests that never push a status.
     */
    RAATService service;

    @Before
    public void setUp() {
        app = (RoonArcApp) RuntimeEnvironment.getApplication();
        // Clears the recorded native calls so each test's assertions on NativeCalls.calls() are
        // not mixed with calls logged before it.
        NativeCalls.clear();
        engine = app.getEngine();
        // Calls sent through this messenger reach the plug-in's handler, and a handler set on it
        // receives what the plug-in sends.
        dart = engine.getDartExecutor().getDartSide();
        // Each event is answered with success(null) after being recorded, so any reply callback
        // the plug-in passes gets completed.
        new MethodChannel(dart, CHANNEL).setMethodCallHandler((call, result) -> {
            events.add(call);
            result.success(null);
        });
        // The audio engine registers its callbacks on the objects it was handed.
        transport = NativeCalls.latest(RAATTransport.class);
        audio = NativeCalls.latest(RAATAudio.class);
        // The three handles differ, so each logged native call string shows whether the transport
        // (7), the output (9) or the volume state (5) made it.
        transport.raatSetTransportCallbackUserdata(7);
        audio.raatSetOutputCallbackUserdata(9);
        audio.raatSetVolumeStateCallbackUserdata(5);
    }

    @After
    public void tearDown() {
        // shown is set only by attachActivity, so tests that never attach an activity skip this.
        if (shown != null) shown.destroy();
        app.onTerminate();
    }

    /**
     * Replies come back as plain objects; a missing method gives the string "notImplemented" and a
     * failure such as "error -1", which the tests compare directly.
     */
    Object call(String method, Object args) {
        return DartSide.call(dart, CHANNEL, method, args);
    }

    /**
     * Arguments of each recorded event with that method name, oldest first; an empty list when
     * none was sent.
     */
    List<Object> events(String method) {
        List<Object> out = new ArrayList<>();
        for (MethodCall c : events) if (c.method.equals(method)) out.add(c.arguments);
        return out;
    }

    /**
     * Newest argument for the method, or null if it was never sent.
     */
    Object last(String method) {
        List<Object> all = events(method);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock; delayed tasks stay
     * queued, which is why the timeout test uses idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), draining the main looper before each check
     * so replies posted there are seen; fails the test if cond never holds.
     */
    static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * setup() takes the activity through create, start, resume and visible; after this the
     * activity-bound USB methods stop answering "error -1".
     */
    MainActivity attachActivity() {
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        return shown.get();
    }

    /**
     * Status JSON as the transport takes it: a track "Song" by "Artist", length 245, seek 12, seek
     * always allowed. For example, status("paused", true, true, false, true) allows previous, play
     * and next, which gives the actions Previous, Play, Next.
     */
    static String status(String state, boolean prev, boolean play, boolean pause, boolean next) {
        return "{\"now_playing\":{\"three_line_title\":\"Song\",\"three_line_subtitle\":\"Artist\",\"length\":245},"
            + "\"state\":\"" + state + "\",\"seek\":12,\"is_previous_allowed\":" + prev + ",\"is_play_allowed\":" + play
            + ",\"is_pause_allowed\":" + pause + ",\"is_next_allowed\":" + next + ",\"is_seek_allowed\":true}";
    }

    /** Hands the status to the transport as the audio engine would, the system binding the service. */
    Notification show(String json) throws InterruptedException {
        // The first call builds the service and registers its binder with the shadow application,
        // so a bindService for RAATService gets this very instance.
        if (service == null) {
            service = Robolectric.buildService(RAATService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RAATService.class), service.onBind(new Intent()));
        }
        // Keeps the current notification so the wait below ends only on a new one, or on the
        // service stopping itself when no notification is due.
        Notification before = shadowOf(service).getLastForegroundNotification();
        await(() -> {
            // The same JSON is sent again on every poll until a change shows up, so the tests rely
            // on a repeated identical status giving the same outcome.
            transport.raatUpdateTransportMetadata(json);
            Notification now = shadowOf(service).getLastForegroundNotification();
            return (now != null && now != before) || shadowOf(service).isStoppedBySelf();
        });
        // When the service stopped itself instead, this may be the earlier notification or null.
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Button titles in the order the notification lists its actions.
     */
    static List<String> titles(Notification n) {
        List<String> out = new ArrayList<>();
        for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    /**
     * Builds an output device without hardware. The port gets the internal device code converted
     * from the public type, and its sample-rate, channel-mask, channel-index-mask and format
     * arrays are set to empty arrays by reflection.
     */
    static AudioDeviceInfo output(int type, String name, String address) {
        AudioDevicePort port = AudioDevicePort.createForTesting(
            AudioDeviceInfo.convertDeviceTypeToInternalDevice(type), name, address);
        for (String formats : new String[] {"mSamplingRates", "mChannelMasks", "mChannelIndexMasks", "mFormats"})
            ReflectionHelpers.setField(AudioPort.class, port, formats, new int[0]);
        return new AudioDeviceInfo(port);
    }

    /**
     * false adds the device without notifying device callbacks. Setting the routed device too
     * means code that reads either AudioManager's outputs or the AudioTrack's route sees it.
     */
    void route(AudioDeviceInfo device) {
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(device, false);
        ShadowAudioTrack.setRoutedDevice(device);
    }

    @Test
    public void attachesAsNativeAudioOwnerOnItsChannel() {
        // The expected string ends in sdk 35, so this test expects Robolectric to run at SDK 35.
        assertEquals("Android " + Build.VERSION.RELEASE + " sdk 35", call("getPlatformVersion", null));
        // Both calls were logged once the plug-in attached to the app's engine, before any method
        // call.
        assertTrue(NativeCalls.calls().containsAll(Arrays.asList("setClassReference", "nativeInit")));

        // A second engine with its own plug-in answers notImplemented for the same method, so only
        // the plug-in on the app's engine acts on the channel.
        FlutterEngine other = new FlutterEngine(app, null, false);
        other.getPlugins().add(new PlaybackenginePlugin());
        assertEquals("notImplemented", DartSide.call(other.getDartExecutor().getDartSide(), CHANNEL, "getPlatformVersion"));
        other.destroy();
    }

    @Test
    public void usbAudioDeviceFromDetectionToOpen() {
        attachActivity();
        // One interface built with class 1, subclass 2 and protocol 0x20, which the plug-in
        // reports as device audio protocol "2".
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "stream", 1, 2, 0x20)});
        // Vendor 1234 and product 5 appear below as 04d2:0005, each printed as four hex digits
        // (1234 is 0x04d2).
        UsbDevice dac = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 5, 0, 0, 0, "Maker", "DAC", "1",
            new UsbConfiguration[] {config}, "s", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() { public String getSerial(String p) { return "s"; } });
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The second argument false means no permission yet, which is why the first report reads
        // "no".
        shadowOf(usb).addOrUpdateUsbDevice(dac, false);
        Map<String, String> dacOnly = Collections.singletonMap("devName", dac.getDeviceName());

        assertEquals(true, call("detectUSBAudioDevices", null));
        // The TreeMap sorts the keys, so the string comparison does not depend on the order of the
        // plug-in's map.
        assertEquals("{devicesIDs={/dev/bus/usb/001/002=1234:5}, devicesPermissionStatus={/dev/bus/usb/001/002=no}}",
            String.valueOf(new java.util.TreeMap<>((Map<?, ?>) last("onUsbAudioDeviceUpdate"))));
        Map<?, ?> info = (Map<?, ?>) call("getUSBAudioDeviceInformation", dacOnly);
        assertEquals("04d2:0005", info.get("product and vendor id"));
        assertEquals("2", info.get("device audio protocol"));

        assertEquals(true, call("configureUSBAudio", Collections.singletonMap("enable", true)));
        assertEquals(true, call("requestUSBAudioPermission", dacOnly));
        // The request is pending; the status stays "requesting" until the answer broadcast below
        // arrives.
        assertEquals("requesting", usbStatus());
        // The system grants and answers through the plug-in's pending intent.
        usb.grantPermission(dac);
        // grantPermission makes UsbManager report the permission, and the broadcast carries the
        // grant to the plug-in's receiver; after idle() the status reads "granted".
        app.sendBroadcast(new Intent("com.ralritra.playbackengine.USB_PERMISSION").setPackage(app.getPackageName())
            .putExtra(UsbManager.EXTRA_DEVICE, dac).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("granted", usbStatus());

        // 42 is the descriptor DeviceShadows.UsbConnection returns, so openUSBDevice replies with
        // the opened connection's file descriptor.
        assertEquals(42, call("openUSBDevice", dacOnly));
        assertEquals("open", usbStatus());
        assertEquals(true, call("closeUSBDevice", dacOnly));
        assertEquals(true, call("logUSBDevices", null));
        idle();
        // The log line reaches Dart as an onLogTrace event only after the main looper runs.
        assertTrue(String.valueOf(events("onLogTrace")).contains("Connected usb devices: 1"));
    }

    /**
     * Permission status of the test device, taken from the newest onUsbAudioDeviceUpdate.
     */
    String usbStatus() {
        return (String) ((Map<?, ?>) ((Map<?, ?>) last("onUsbAudioDeviceUpdate")).get("devicesPermissionStatus"))
            .get("/dev/bus/usb/001/002");
    }

    @Test
    public void volumeSetReadAndReported() {
        attachActivity();
        AudioManager am = app.getSystemService(AudioManager.class);
        // With a music maximum of 15, volume 0.5 gives 7.5, stored as index 7, so getVolume reads
        // back 7/15 rather than 0.5.
        assertEquals(true, call("setVolume", Collections.singletonMap("volume", 0.5)));
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7 / 15.0, (Double) call("getVolume", null), 1e-9);

        // Setting the index directly and then notifying the settings URI makes the plug-in report
        // it: index 3 of 15 arrives as volume 0.2.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals("{muted=false, volume=0.2}", new java.util.TreeMap<>((Map<?, ?>) last("onVolumeChanged")).toString());
        assertEquals(false, call("isMuted", null));
        // The same change also reaches native under the volume-state handle 5.
        assertTrue(NativeCalls.calls().contains("volumeStateChanged 5"));
    }

    @Test
    public void audioOutputReportedAndNoisyRemoval() throws InterruptedException {
        // Before any activity is attached, the tracker answers with this string instead of a
        // device map.
        assertEquals("AudioOutputTracker not ready", call("getCurrentAudioOutputDevice", null));
        AudioDeviceInfo headphones = output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Jack", "");
        // The route is set before attaching, so the tracker finds the headphones on its first
        // look.
        route(headphones);
        attachActivity();
        // The report arrives asynchronously, hence the wait before reading it.
        await(() -> last("onAudioOutputDeviceChange") != null);
        Map<?, ?> report = (Map<?, ?>) last("onAudioOutputDeviceChange");
        assertEquals("Jack", report.get("name"));
        assertEquals("headphones", report.get("type"));
        assertEquals("Wired headphones", report.get("android type"));
        // For this device, getCurrentAudioOutputDevice uses the name "Jack" as its deviceId.
        assertEquals("Jack", ((Map<?, ?>) call("getCurrentAudioOutputDevice", null)).get("deviceId"));

        // Unplugging: the noisy broadcast, then the removal moves the sound to the speaker.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // One broadcast gives exactly one noisy event.
        assertEquals(1, events("onAudioBecameNoisy").size());
        route(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone", ""));
        // true notifies the registered device callbacks, and that notification makes the tracker
        // detect again and flag its report as coming from the removal.
        shadowOf(app.getSystemService(AudioManager.class)).removeOutputDevice(headphones, true);
        // Waits for the report flagged as coming from the removal, not for the earlier headphone
        // report; the flags arrive as the string "true".
        await(() -> "true".equals(((Map<?, ?>) last("onAudioOutputDeviceChange")).get("detection from removal")));
        report = (Map<?, ?>) last("onAudioOutputDeviceChange");
        assertEquals("Phone", report.get("name"));
        assertEquals("internal", report.get("type"));
        // The removal report also records that the noisy broadcast came first.
        assertEquals("true", report.get("became noisy broadcast"));
    }

    @Test
    public void prepareForDeviceChangeRebuildsAudioOnceTheServiceRuns() throws InterruptedException {
        // With no service running yet, the request is answered false.
        assertEquals(false, call("prepareForRAATDeviceChange", Collections.singletonMap("aaudio", true)));
        show(status("playing", true, false, true, true));
        // Cleared so the check below sees only calls made by this request.
        NativeCalls.clear();
        assertEquals(true, call("prepareForRAATDeviceChange", Collections.singletonMap("aaudio", true)));
        // With aaudio true, the output handle 9 is reset to the primary output values from
        // DeviceShadows.PrimaryOutput, 48000 and 192, followed by 2.
        assertTrue(NativeCalls.calls().contains("raatOutputSetDefaultValues 9 48000 192 2"));
        // Without "aaudio" only focus is reset: the output keeps its audio manager.
        assertEquals(true, call("prepareForRAATDeviceChange", Collections.singletonMap("aaudio", false)));
        // 15 is the music stream maximum that the output's retained audio manager still reports.
        assertEquals(15, audio.raatGetMaxVolume());
    }

    @Test
    public void serviceShowsTrackAndForwardsButtonsSeekAndStop() throws Exception {
        // Playing with pause allowed and play not allowed gives Previous, Pause, Next.
        Notification n = show(status("playing", true, false, true, true));
        assertEquals("Song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), titles(n));

        // "Next" in the notification goes to the media button receiver, which starts the service.
        n.actions[2].actionIntent.send();
        idle();
        // Robolectric records started services without running them, so the queued intents are
        // drained by hand, and only media-button ones go to onStartCommand (start id 2).
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(started.getAction())) service.onStartCommand(started, 0, 2);
        }
        // The button reaches native under the transport handle 7.
        assertTrue(NativeCalls.calls().contains("raatTransportButton 7 next"));

        // The system forwards a seek on the notification's session.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        ISessionCallback system = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        system.onSeekTo("com.android.systemui", 0, 1000, 30000);
        idle();
        // The position reaches Dart as a long.
        assertEquals(Collections.singletonMap("position", 30000L), last("onSeekFromNotification"));

        // This broadcast stops the service and takes it out of the foreground.
        app.sendBroadcast(new Intent("STOP_ROON_AUXILIARY_SERVICES").setPackage(app.getPackageName()));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void taskRemovedStopsPlaybackUnlessACarIsConnected() throws InterruptedException {
        // The plug-in's first look at the car provider finds none.
        await(() -> String.valueOf(events("onLogTrace")).contains("car disconnected"));
        show(status("playing", true, false, true, true));
        assertEquals(2, app.engineCount()); // this test's reference and the playback hold
        // A projection connection: the onTaskRemoved below leaves playback running and sends no
        // stop.
        app.sendBroadcast(new Intent(AutoConnectionDetector.ACTION_CAR_CONNECTION_UPDATED)
            .putExtra(AutoConnectionDetector.CAR_CONNECTION_STATE, AutoConnectionDetector.CONNECTION_TYPE_PROJECTION));
        idle();
        service.onTaskRemoved(null);
        assertFalse(NativeCalls.calls().contains("raatTransportButton 7 stop"));

        // The same action without the state extra counts as no car, so this time task removal
        // sends stop.
        app.sendBroadcast(new Intent(AutoConnectionDetector.ACTION_CAR_CONNECTION_UPDATED));
        idle();
        service.onTaskRemoved(null);
        assertTrue(NativeCalls.calls().contains("raatTransportButton 7 stop"));
        // The stop never lands: after the timeout the output is taken down and the notification goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SessionCoordinator.STOP_TIMEOUT_MS));
        assertTrue(NativeCalls.calls().contains("raatTransportPlatformTeardown 7"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With the teardown the playback hold on the engine is released, leaving only this test's
        // reference.
        assertEquals(1, app.engineCount());
    }

    @Test
    public void focusLossReachesDartNativeAndTransport() {
        // The shadow manager grants focus; the request's listener is then called by hand with a
        // transient loss (-2).
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, audio.raatGainAudioFocus());
        AudioManager am = app.getSystemService(AudioManager.class);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("started+transient", last("onInterruption"));
        // The output (9) and the transport (7) each get the raw focus value -2.
        assertTrue(NativeCalls.calls().containsAll(Arrays.asList(
            "raatOutputAudioFocusChange 9 -2", "raatTransportAudioFocusChange 7 -2")));
    }

    @Test
    public void bluetoothAliasAfterThePermissionIsGranted() throws InterruptedException {
        // The bonded address is upper case and the routed one lower case; the alias is still found
        // once the permission is granted.
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(kit).setAlias("Car Kit");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(kit));
        route(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "BT Kit", "aa:bb:cc:dd:ee:ff"));
        MainActivity activity = attachActivity();
        await(() -> last("onAudioOutputDeviceChange") != null);
        assertEquals("a2dp", ((Map<?, ?>) last("onAudioOutputDeviceChange")).get("btprofile"));
        // Without BLUETOOTH_CONNECT the tracker asks for it with its own request code when the
        // activity attaches.
        assertEquals(PlaybackenginePluginPermissionsListener.RC_BLUETOOTH_PERM,
            shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The activity's result method reaches the plug-in's listener through the engine's
        // permission listeners, and the device is sent again with the alias.
        activity.onRequestPermissionsResult(PlaybackenginePluginPermissionsListener.RC_BLUETOOTH_PERM,
            new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {0});
        assertEquals("Car Kit", ((Map<?, ?>) last("onAudioOutputDeviceChange")).get("alias"));
        idle();
        assertTrue(events("onLogTrace").contains(Map.of("level", "D", "tag", "AudioOutputTracker",
            "message", "setBluetoothDeviceAlias: SUCCESS: Car Kit")));

        // A phone without Bluetooth hardware has no adapter: no alias, and the last one stays.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.onRequestPermissionsResult(PlaybackenginePluginPermissionsListener.RC_BLUETOOTH_PERM,
            new String[] {Manifest.permission.BLUETOOTH_CONNECT}, new int[] {0});
        assertEquals("Car Kit", ((Map<?, ?>) last("onAudioOutputDeviceChange")).get("alias"));
    }

    @Test
    public void usbMethodsWaitForAnActivityAndUnknownMethodsAreNotImplemented() {
        for (String method : PlaybackenginePlugin.USB_METHOD_CALL_TYPES)
            assertEquals(method, "error -1", call(method, Collections.singletonMap("devName", "/dev/bus/usb/001/002")));
        assertEquals("notImplemented", call("setSampleRate", null));
    }

    @Test
    public void focusChangesMapToInterruptionsAndSkipUnsetHandles() {
        // GAIN, LOSS, LOSS_TRANSIENT_CAN_DUCK and the unknown 99 map, in that order, to the four
        // names checked below.
        for (int change : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, 99})
            audio.onAudioFocusChange(change);
        assertEquals(Arrays.asList("ended", "started+permanent", "started+transient+duck", "unknown"),
            events("onInterruption"));

        // A stale clear keeps the newer handle; clearing the current one stops the output's calls.
        audio.raatClearOutputCallbackUserdata(8);
        transport.raatClearTransportCallbackUserdata(7);
        NativeCalls.clear();
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        audio.raatClearOutputCallbackUserdata(9);
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Collections.singletonList("raatOutputAudioFocusChange 9 -1"), NativeCalls.calls());
    }

    @Test
    public void notificationActionsFollowTheState() throws InterruptedException {
        // Paused with play allowed shows Play in the place Pause had.
        assertEquals(Arrays.asList("Previous", "Play", "Next"), titles(show(status("paused", true, true, false, true))));
        // Stopped with something left to play stays as paused.
        assertEquals(Arrays.asList("Play"), titles(show(status("stopped", false, true, false, false))));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Nothing allowed: no notification to show, the service stops.
        show(status("stopped", false, false, false, false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void taskRemovedWhilePausedEndsTheSessionAtOnce() throws InterruptedException {
        show(status("paused", true, true, false, true));
        // While paused, task removal ends the session at once with no stop button, unlike the
        // playing case, which waits for STOP_TIMEOUT_MS.
        service.onTaskRemoved(null);
        assertFalse(NativeCalls.calls().contains("raatTransportButton 7 stop"));
        assertTrue(NativeCalls.calls().contains("raatTransportPlatformTeardown 7"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the forced end, playing again does not bring the notification back.
        Notification ended = shadowOf(service).getLastForegroundNotification();
        transport.raatUpdateTransportMetadata(status("playing", true, false, true, true));
        // The transport handles metadata on its own work looper, read by reflection, and that
        // looper must be drained as well as the main one before the check.
        shadowOf((Looper) ReflectionHelpers.getField(transport, "_workLooper")).idle();
        idle();
        // assertSame: no new notification was posted after the forced end.
        assertSame(ended, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void bluetoothPermissionDeniedSendsTheDeviceWithoutAlias() throws InterruptedException {
        route(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "BT Kit", "aa:bb:cc:dd:ee:ff"));
        attachActivity();
        await(() -> last("onAudioOutputDeviceChange") != null);
        String[] connect = {Manifest.permission.BLUETOOTH_CONNECT};
        // Request code 12 is not the plug-in's, so no listener claims it and the result is false.
        assertFalse(engine.getActivityControlSurface().onRequestPermissionsResult(12, connect, new int[] {-1}));
        // Denied (-1): the plug-in claims its own code, and the device is still sent with an empty
        // alias and its routed name.
        assertTrue(engine.getActivityControlSurface().onRequestPermissionsResult(
            PlaybackenginePluginPermissionsListener.RC_BLUETOOTH_PERM, connect, new int[] {-1}));
        assertEquals("", ((Map<?, ?>) last("onAudioOutputDeviceChange")).get("alias"));
        assertEquals("BT Kit", ((Map<?, ?>) last("onAudioOutputDeviceChange")).get("name"));
    }
}
