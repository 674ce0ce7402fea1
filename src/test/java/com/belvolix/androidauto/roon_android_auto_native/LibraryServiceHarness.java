/*
 * Base for tests that run the media library service against the app's shared Flutter engine, with
 * the test answering as Dart. Before each test it creates the providers, takes the engine from the
 * app and records calls on the activation channel. After each test it releases browsers, destroys
 * the service, drains the main looper and hands the engine back. Helpers register Dart's replies
 * to host-to-Dart calls, send Dart-to-host calls, bind a MediaBrowser to the service and wait on
 * futures by running the main looper.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidauto.pigeon.CustomMessageCodec;

import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.belvolix.onthego.AndroidProcess;
import com.belvolix.onthego.RoonArcApp;
import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app's shared engine with the test playing Dart, and the media library service a controller binds to. */
abstract class LibraryServiceHarness {
    /**
     * Channel name prefixes; the method name is appended to them.
     */
    static final String API = "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoFlutterApi.";
    static final String HOST = "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.";
    final CustomMessageCodec codec = new CustomMessageCodec();
    /** What Dart was asked: "method [args]", or the bare method name on the activation channel. */
    final List<String> calls = new ArrayList<>();
    RoonArcApp app;
    FlutterEngine engine;
    BinaryMessenger dart;
    ServiceController<RoonMediaLibraryService> service;
    private final List<MediaBrowser> browsers = new ArrayList<>();

    @Before
    public void startEngine() throws Exception {
        app = (RoonArcApp) RuntimeEnvironment.getApplication();
        // Providers are created before the engine is taken.
        AndroidProcess.createProviders(app);
        // Taking the engine counts as one user, and returnEngine gives it back.
        engine = app.getEngine();
        dart = engine.getDartExecutor().getDartSide();
        new MethodChannel(dart, "com.ralritra.roon/android_auto_v2_activation").setMethodCallHandler((call, result) -> {
            calls.add(call.method);
            result.success(null);
        });
    }

    @After
    public void returnEngine() {
        for (MediaBrowser browser : browsers) browser.release();
        if (service != null) service.destroy();
        // Drains the work posted by release and destroy before the engine is returned.
        idle();
        app.returnEngine(engine);
    }

    /** Dart answers the method with this reply as it stands: [result], or [code, message, details]. */
    void reply(String method, List<Object> envelope) {
        // Setting a handler on the same channel name again replaces the earlier one, so a later
        // reply wins.
        new BasicMessageChannel<>(dart, API + method, codec).setMessageHandler((message, reply) -> {
            // The decoded message is a list, so its string form reads like [a, b].
            calls.add(method + " " + message);
            reply.reply(envelope);
        });
    }

    void answer(String method, Object result) {
        // A one-element list is the success form.
        reply(method, Collections.singletonList(result));
    }

    void send(String method, Object arg) {
        new BasicMessageChannel<>(dart, HOST + method, codec).send(Collections.singletonList(arg));
        // Idles so the host's handling of the message runs before the test goes on.
        idle();
    }

    /** Creates the service unless it runs, and binds a controller to it as a car host does. */
    MediaBrowser connect(MediaBrowser.Listener listener) throws Exception {
        // Built and created once per test; later calls reuse it.
        if (service == null) service = Robolectric.buildService(RoonMediaLibraryService.class).create();
        ComponentName name = new ComponentName(app, RoonMediaLibraryService.class);
        // Robolectric returns the service's own binder to bindService for this component, so the
        // browser connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        ListenableFuture<MediaBrowser> future = new MediaBrowser.Builder(app, new SessionToken(app, name))
                .setListener(listener).buildAsync();
        // The connection completes only when the main looper runs.
        idle();
        // Kept so the teardown can release it.
        browsers.add(future.get());
        return future.get();
    }

    static <T> T await(ListenableFuture<T> future) throws Exception {
        // Results are posted to the main looper, so the looper is run before get.
        idle();
        return future.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
