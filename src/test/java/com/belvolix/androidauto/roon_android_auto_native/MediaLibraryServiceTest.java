package com.belvolix.androidauto.roon_android_auto_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidauto.pigeon.CustomMessageCodec;
import androidauto.pigeon.UiStringsDto;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.belvolix.onthego.RoonArcApp;
import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryServiceTest {
    private static final String API = "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoFlutterApi.";
    private static final String HOST = "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoHostApi.";
    private final CustomMessageCodec codec = new CustomMessageCodec();
    private final List<String> calls = new ArrayList<>();
    private RoonArcApp app;
    private BinaryMessenger dart;
    private ServiceController<RoonMediaLibraryService> service;

    @Before
    public void setUp() {
        app = (RoonArcApp) RuntimeEnvironment.getApplication();
        app.acquirePlaybackEngineHold();
        dart = FlutterEngineCache.getInstance().get("roon_arc").getDartExecutor().getDartSide();
        new MethodChannel(dart, "com.ralritra.roon/android_auto_v2_activation").setMethodCallHandler((call, result) -> {
            calls.add(call.method);
            result.success(null);
        });
        answer("requestPlaybackResync", null);
        answer("sendLog", null);
        answer("fetchUiStrings", new UiStringsDto("Home", "Library", "Browse", "Downloads", "Not signed in", "Sign in", "No profile", "No server", "Not ready"));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        idle();
        app.releasePlaybackEngineHold();
    }

    private void answer(String method, Object result) {
        new BasicMessageChannel<>(dart, API + method, codec).setMessageHandler((message, reply) -> {
            calls.add(method + " " + message);
            reply.reply(Collections.singletonList(result));
        });
    }

    private void send(String method, Object arg) {
        new BasicMessageChannel<>(dart, HOST + method, codec).send(Collections.singletonList(arg));
        idle();
    }

    private MediaBrowser connect() throws Exception {
        service = Robolectric.buildService(RoonMediaLibraryService.class).create();
        ComponentName name = new ComponentName(app, RoonMediaLibraryService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        ListenableFuture<MediaBrowser> browser = new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync();
        idle();
        return browser.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStartsSessionAndTellsDart() throws Exception {
        MediaBrowser browser = connect();
        assertTrue(RoonMediaLibraryService.Companion.isCreated());
        ListenableFuture<LibraryResult<MediaItem>> root = browser.getLibraryRoot(null);
        idle();
        assertEquals("roon://root", root.get().value.mediaId);
        browser.release();
        service.destroy();
        service = null;
        idle();
        assertEquals(false, RoonMediaLibraryService.Companion.isCreated());
        assertEquals(List.of("activate", "deactivate", "flushLogs"), calls.stream().filter(c -> !c.contains(" ")).toList());
    }
}
