package com.ralritra.playbackengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.playbackengine.NativeCalls;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAudioOutputDefaults.class)
public class PlaybackEnginePluginTest {
    static final String CHANNEL = "com.ralritra.playbackengine/channel";
    Application app;
    FlutterEngine engine;
    BinaryMessenger dart;
    final List<MethodCall> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NativeCalls.clear();
        engine = new FlutterEngine(app, null, false);
        dart = engine.getDartExecutor().getDartSide();
        new MethodChannel(dart, CHANNEL).setMethodCallHandler((call, result) -> {
            events.add(call);
            result.success(null);
        });
        PlaybackenginePlugin.designateNativeAudioHost(engine.getDartExecutor());
        engine.getPlugins().add(new PlaybackenginePlugin());
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    Object call(String method, Object args) {
        Object[] out = new Object[1];
        new MethodChannel(dart, CHANNEL).invokeMethod(method, args, new MethodChannel.Result() {
            @Override public void success(Object r) { out[0] = r; }
            @Override public void error(String code, String msg, Object d) { out[0] = Arrays.asList("error", code, msg); }
            @Override public void notImplemented() { out[0] = "notImplemented"; }
        });
        return out[0];
    }

    List<Object> events(String method) {
        List<Object> out = new ArrayList<>();
        for (MethodCall c : events) if (c.method.equals(method)) out.add(c.arguments);
        return out;
    }

    static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void probe2() throws Exception {
        org.robolectric.android.controller.ServiceController<RAATService> sc = org.robolectric.Robolectric.buildService(RAATService.class).create();
        RAATService service = sc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, RAATService.class), service.onBind(new android.content.Intent()));
        RAATTransport transport = NativeCalls.latest(RAATTransport.class);
        transport.raatSetTransportCallbackUserdata(7);
        String json = "{\"now_playing\":{\"three_line_title\":\"Song\",\"three_line_subtitle\":\"Artist\",\"three_line_subsubtitle\":\"Album\",\"length\":245},\"state\":\"playing\",\"seek\":12,"
            + "\"is_previous_allowed\":true,\"is_play_allowed\":false,\"is_pause_allowed\":true,\"is_next_allowed\":true,\"is_seek_allowed\":true}";
        await(() -> { transport.raatUpdateTransportMetadata(json); return shadowOf(service).getLastForegroundNotification() != null; });
        android.app.Notification n = shadowOf(service).getLastForegroundNotification();
        for (android.app.Notification.Action a : n.actions) System.out.println("action " + a.title);
        System.out.println("title " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        System.out.println("started " + shadowOf(app).getNextStartedService());
        n.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent mb; while ((mb = shadowOf(app).getNextStartedService()) != null) { System.out.println("svc " + mb); if (android.content.Intent.ACTION_MEDIA_BUTTON.equals(mb.getAction())) service.onStartCommand(mb, 0, 2); }
        System.out.println("native " + NativeCalls.calls());
        android.media.session.MediaSession.Token tok = n.extras.getParcelable(android.app.Notification.EXTRA_MEDIA_SESSION);
        System.out.println("token " + tok);
        android.support.v4.media.session.MediaSessionCompat msc = org.robolectric.util.ReflectionHelpers.getField(service, "mediaSession");
        android.media.session.ISessionCallback stub = org.robolectric.util.ReflectionHelpers.getField(msc.getMediaSession(), "mCbStub");
        stub.onSeekTo("com.android.systemui", 0, 1000, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("seek " + events("onSeekFromNotification"));
        app.sendBroadcast(new android.content.Intent("STOP_ROON_AUXILIARY_SERVICES").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopped " + shadowOf(service).isStoppedBySelf() + " " + shadowOf(service).isForegroundStopped()+ " " + shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void probe3() throws Exception {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        engine.getActivityControlSurface().attachToActivity(activity);
        android.media.AudioDeviceInfo speaker = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        System.out.println("name " + speaker.getProductName() + " addr " + speaker.getAddress() + " id " + speaker.getId());
        android.media.AudioManager am = app.getSystemService(android.media.AudioManager.class);
        shadowOf(am).addOutputDevice(speaker, true);
        org.robolectric.shadows.ShadowAudioTrack.setRoutedDevice(speaker);
        await(() -> !events("onAudioOutputDeviceChange").isEmpty());
        System.out.println("out " + events("onAudioOutputDeviceChange") + " " + call("getCurrentAudioOutputDevice", null) + " perm " + shadowOf(activity).getLastRequestedPermission());
        app.sendBroadcast(new android.content.Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("noisy " + events("onAudioBecameNoisy").size());
    }
}
