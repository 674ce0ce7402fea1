/*
 * Tests the app shell that Robolectric builds from the manifest: RoonArcApp, MainActivity, the car
 * media service and the package-replaced receiver. The activity, playback holds and
 * getEngine/returnEngine share one cached FlutterEngine through a reference count. When the count
 * drops to zero the engine is destroyed and one STOP_ROON_AUXILIARY_SERVICES broadcast is sent.
 * Car connection changes come from the CarHost provider after an update broadcast, and they reach
 * Dart on the car channel. DartSide.call plays Dart on the engine's messenger.
 */
package com.belvolix.onthego;

import static com.belvolix.onthego.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belvolix.androidauto.roon_android_auto_native.RoonMediaLibraryService;
import com.ralritra.playbackengine.PlaybackenginePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The app shell as Robolectric starts it from the manifest; the tests play Dart on the engine's messenger. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * The channel names Dart uses, and the action that stopBroadcasts counts.
     */
    private static final String CAR = "com.ralritra.roon/car_connection";
    private static final String SESSION = "com.ralritra.roon/android_auto_session";
    private static final String STOP = "STOP_ROON_AUXILIARY_SERVICES";

    private final RoonArcApp app = (RoonArcApp) RuntimeEnvironment.getApplication();

    /** Stands in for the car host's connection provider that androidx.car.app.connection.CarConnection asks. */
    public static final class CarHost extends ContentProvider {
        /**
         * Static and volatile because Robolectric builds the provider instance itself and the
         * connection code may read it from another thread; carHostReports sets it.
         */
        static volatile int type;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whose CarConnectionState column holds type, whatever the uri or
         * selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"CarConnectionState"});
            cursor.addRow(new Object[] {type});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Sets the reported type and broadcasts the update action that CarConnection listens for. It
     * then idles every looper four times over, so that work handed from one looper to another gets
     * run before the caller checks the result.
     */
    private void carHostReports(int type) {
        CarHost.type = type;
        app.sendBroadcast(new Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /**
     * Counts the STOP intents sent so far; the tests use it to see whether the engine was released
     * once, more than once or not at all.
     */
    private int stopBroadcasts() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (STOP.equals(intent.getAction())) n++;
        return n;
    }

    @Test
    public void j1_appStartsFromTheManifestWatchingTheCarWithoutAnEngine() {
        // At start the app already observes the car connection, yet creates no engine.
        assertTrue(app.carConnection.typeLiveData.hasActiveObservers());
        assertNotNull(app.carConnection.listener);
        assertNull(app.flutterEngine);
        assertEquals(0, app.engineCount());

        // The resetter only brings back an explicitly disabled car service.
        PackageManager pm = app.getPackageManager();
        ComponentName service = new ComponentName(app, RoonMediaLibraryService.class);
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // onCreate is run again so the car-service resetter sees the state set just above.
        app.onCreate();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(service));
        pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // An explicit ENABLED state is left as it is.
        app.onCreate();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(service));
    }

    @Test
    public void j2_launcherShowsTheSharedEngineAndTheLastReleaseStopsIt() {
        // Setting up the launcher takes one engine reference, and the engine is shared through the
        // cache under "roon_arc".
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = app.flutterEngine;
        assertEquals(1, app.engineCount());
        assertSame(engine, FlutterEngineCache.getInstance().get("roon_arc"));
        assertTrue(engine.getDartExecutor().isExecutingDart());
        assertTrue(engine.getPlugins().has(PlaybackenginePlugin.class));
        // The plug-in has its activity binding: USB calls no longer fail with "-1".
        BinaryMessenger dart = engine.getDartExecutor().getDartSide();
        assertFalse("error -1".equals(call(dart, "com.ralritra.playbackengine/channel", "detectUSBAudioDevices")));
        // A permission result reaches the plug-in's listener, which asks again for an empty one.
        activity.get().onRequestPermissionsResult(75, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(75, shadowOf(activity.get()).getLastRequestedPermission().requestCode);

        // A rotation keeps the activity, and so the engine, at one reference.
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation neither takes a new engine reference nor releases the one held, so no STOP
        // broadcast is sent.
        activity.configurationChange(rotated);
        assertSame(engine, app.flutterEngine);
        assertEquals(1, app.engineCount());
        assertEquals(0, stopBroadcasts());

        // Destroying the last user sends exactly one STOP broadcast, destroys the engine and
        // removes it from the cache.
        activity.destroy();
        assertEquals(1, stopBroadcasts());
        assertTrue(engine.isDestroyed());
        assertNull(app.flutterEngine);
        assertNull(FlutterEngineCache.getInstance().get("roon_arc"));
        // The car channel no longer has a handler, so Dart's call is not implemented.
        assertEquals("notImplemented", call(dart, CAR, "isCarConnected"));
    }

    @Test
    public void j3_playbackHoldKeepsTheEngineAfterTheActivityGoes() {
        // A hold taken when no engine exists does not create one.
        app.acquirePlaybackEngineHold();
        assertNull(app.flutterEngine);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = app.flutterEngine;
        app.acquirePlaybackEngineHold();
        app.acquirePlaybackEngineHold();
        // The counts pinned here are two after the activity and two holds; the engine survives the
        // activity's destroy and goes only after both releases.
        assertEquals(2, app.engineCount());
        activity.destroy();
        assertFalse(engine.isDestroyed());
        assertEquals(0, stopBroadcasts());

        app.releasePlaybackEngineHold();
        app.releasePlaybackEngineHold();
        assertTrue(engine.isDestroyed());
        assertEquals(1, stopBroadcasts());
    }

    @Test
    public void j4_carConnectionReachesDartAndADisconnectTheCarService() throws Exception {
        // The manifest's providers are created first, then CarHost is put in place for the car
        // connection authority.
        AndroidProcess.createProviders(app);
        Robolectric.setupContentProvider(CarHost.class, "androidx.car.app.connection");
        Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = app.flutterEngine.getDartExecutor().getDartSide();
        List<Object> told = new ArrayList<>();
        new MethodChannel(dart, CAR).setMethodCallHandler((call, result) -> told.add(call.method + " " + call.arguments));
        assertEquals(false, call(dart, CAR, "isCarConnected"));

        // Type 2 and then type 1 both count as connected, and Dart hears only one change for the
        // two of them.
        carHostReports(2);
        carHostReports(1);
        assertEquals(true, call(dart, CAR, "isCarConnected"));
        assertTrue(app.isCarConnected());

        ServiceController<RoonMediaLibraryService> service = Robolectric.buildService(RoonMediaLibraryService.class).create();
        assertTrue(RoonMediaLibraryService.Companion.isCreated());
        // Type 0 tells Dart false and also takes down the car media service that was just created.
        carHostReports(0);
        assertEquals(false, call(dart, CAR, "isCarConnected"));
        assertEquals(List.of("carConnectionChanged true", "carConnectionChanged false"), told);
        assertFalse(RoonMediaLibraryService.Companion.isCreated());
        service.destroy();
    }

    @Test
    public void j5_sessionChannelTellsWhetherTheCarServiceIsActive() throws Exception {
        AndroidProcess.createProviders(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = app.flutterEngine.getDartExecutor().getDartSide();
        // While the car service exists, v2SessionLive answers true; v2SessionDead has no handler.
        ServiceController<RoonMediaLibraryService> service = Robolectric.buildService(RoonMediaLibraryService.class).create();
        assertEquals(true, call(dart, SESSION, "v2SessionLive"));
        assertEquals("notImplemented", call(dart, SESSION, "v2SessionDead"));
        service.destroy();
        assertEquals(false, call(dart, SESSION, "v2SessionLive"));
    }

    @Test
    public void j6_packageReplacedReceiverIsRegisteredAndReceives() {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(replaced);
        // Exactly one receiver in the app listens for MY_PACKAGE_REPLACED.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof PackageReplacedReceiver);
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // A null intent throws NullPointerException; reaching the throw below fails the test.
            receivers.get(0).onReceive(app, null);
            throw new AssertionError("a null intent is refused");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void engineReferencesAreCountedAndStaleEnginesDestroyed() {
        // An engine that never came from getEngine is not destroyed when it is returned while the
        // app has no engine.
        FlutterEngine stale = new FlutterEngine(app, null, false);
        app.returnEngine(stale);
        assertFalse(stale.isDestroyed());

        FlutterEngine engine = app.getEngine();
        assertSame(engine, app.getEngine());
        assertEquals(2, app.getEngineUserCount());
        // Once a current engine exists, returning a different one destroys it and leaves the count
        // at 2.
        app.returnEngine(stale);
        assertTrue(stale.isDestroyed());
        assertEquals(2, app.engineCount());

        app.returnEngine(engine);
        assertFalse(engine.isDestroyed());
        assertEquals(0, stopBroadcasts());
        // The second return brings the count to zero, so the engine is destroyed and one STOP is
        // sent.
        app.returnEngine(engine);
        assertTrue(engine.isDestroyed());
        assertEquals(1, stopBroadcasts());
        // A further return after the count reached zero sends no extra STOP.
        app.returnEngine(engine);
        assertEquals(1, stopBroadcasts());

        // The next getEngine builds a fresh engine with one user, whose car channel answers again.
        FlutterEngine next = app.getEngine();
        assertFalse(next == engine);
        assertEquals(1, app.engineCount());
        assertEquals(false, call(next.getDartExecutor().getDartSide(), CAR, "isCarConnected"));
    }
}
