/*
 * Application that owns one shared Flutter engine and counts its users. retrieveEngine creates the
 * engine on first use and raises the count. releaseEngine lowers it, and at zero a stop broadcast
 * goes out and destroyEngine tears down the engine, its channels and its cache entry. A playback
 * hold counts as one extra user, so the engine survives while playback needs it. All engine state
 * changes are synchronized on the app instance. The car connection monitor started in onCreate
 * forwards each change to the Dart side and, on disconnect, to the media library service.
 */
package com.belvolix.onthego;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import androidauto.pigeon.EngineHost;

import app.carconnection.AndroidAutoResetter;
import app.carconnection.CarConnectionChannel;
import app.carconnection.CarConnectionMonitor;
import app.carconnection.V2SessionChannel;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.belvolix.androidauto.roon_android_auto_native.RoonMediaLibraryService;
import com.ralritra.playbackengine.CarConnectionHost;
import com.ralritra.playbackengine.PlaybackEngineHoldHost;
import com.ralritra.playbackengine.PlaybackenginePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class RoonArcApp extends Application implements EngineHost, PlaybackEngineHoldHost, CarConnectionHost {
    /**
     * Number of references handed out by retrieveEngine and not yet returned; set to zero whenever
     * an engine is created or destroyed.
     */
    public int engineCount;
    public FlutterEngine flutterEngine;
    /**
     * Reference taken by acquirePlaybackEngineHold; while non-null it accounts for one unit of
     * engineCount.
     */
    public FlutterEngine heldEngine;

    public final CarConnectionMonitor carConnection = new CarConnectionMonitor(this);

    public final CarConnectionChannel carConnectionChannel;

    public V2SessionChannel v2SessionChannel;

    public RoonArcApp() {
        // The supplier reads the monitor on each call, so the channel always reports the current
        // state. carConnection is already set here because field initializers run before the
        // constructor body.
        carConnectionChannel = new CarConnectionChannel(() -> hasCarConnection(this));
    }

    public static final boolean isMediaLibraryActive() {
        return RoonMediaLibraryService.Companion.isCreated();
    }

    public static final boolean hasCarConnection(RoonArcApp app) {
        return app.carConnection.isConnected();
    }

    /**
     * Returns Unit so it can act as the result of the Kotlin listener set in onCreate.
     */
    public static final Unit onCarConnectionChanged(RoonArcApp roonArcApp, boolean connected) {
        roonArcApp.carConnectionChannel.sendConnectionChanged(connected);
        if (!connected) {
            RoonMediaLibraryService.Companion.carDisconnected();
        }
        return Unit.INSTANCE;
    }

    @Override
    public int getEngineUserCount() {
        return engineCount();
    }

    @Override
    public synchronized void acquirePlaybackEngineHold() {
        // A second acquire is a no-op, so one hold never counts twice.
        if (this.heldEngine != null) {
            return;
        }
        // A hold only pins an engine that already exists; it never creates one.
        if (this.flutterEngine == null) {
            Log.w("SampleApp; App", "playback hold requested with no engine; ignored");
            return;
        }
        // Going through retrieveEngine raises the count, e.g. from 1 to 2, so returning the last
        // other user leaves the count at 1 and the engine alive.
        this.heldEngine = retrieveEngine();
        Log.i("SampleApp; App", "playback hold acquired; count:" + this.engineCount);
    }

    @Override
    public FlutterEngine getEngine() {
        return retrieveEngine();
    }

    @Override
    public void returnEngine(FlutterEngine engine) {
        releaseEngine(engine);
    }

    public final synchronized void createEngine() {
        Log.i("SampleApp; App", "create new engine");
        // Starts at zero because the caller, retrieveEngine, adds this engine's first user right
        // after creation.
        this.engineCount = 0;
        // The third argument turns off automatic plugin registration, so plugins are registered
        // explicitly below, after the audio host is designated.
        FlutterEngine flutterEngine = new FlutterEngine(this, null, false);
        this.flutterEngine = flutterEngine;
        PlaybackenginePlugin.designateNativeAudioHost(flutterEngine.getDartExecutor());
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(binaryMessenger, "getBinaryMessenger(...)");
        // Binds the car connection channel to this engine's messenger; destroyEngine detaches it
        // before destroying the engine.
        this.carConnectionChannel.attach(binaryMessenger);
        BinaryMessenger sessionMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(sessionMessenger, "getBinaryMessenger(...)");
        Function0<Boolean> mediaLibraryActive = () -> isMediaLibraryActive();
        this.v2SessionChannel = new V2SessionChannel(sessionMessenger, mediaLibraryActive);
        // Registered under a fixed key so other components can look the engine up in the cache;
        // destroyEngine removes the same key.
        FlutterEngineCache.getInstance().put("roon_arc", flutterEngine);
    }

    @Override
    public boolean isCarConnected() {
        return this.carConnection.isConnected();
    }

    public final synchronized void destroyEngine() {
        // The hold is dropped without calling releaseEngine because the engine is being torn down
        // anyway.
        this.heldEngine = null;
        if (this.flutterEngine == null) {
            this.engineCount = 0;
            return;
        }
        // Channels are detached and disposed before the engine is destroyed, while their messenger
        // is still live.
        this.carConnectionChannel.detach();
        V2SessionChannel sessionChannel = this.v2SessionChannel;
        if (sessionChannel != null) {
            sessionChannel.dispose();
        }
        this.v2SessionChannel = null;
        FlutterEngine flutterEngine = this.flutterEngine;
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        FlutterEngineCache.getInstance().remove("roon_arc");
        this.engineCount = 0;
        this.flutterEngine = null;
        Log.i("SampleApp; App", "destroyed engine");
    }

    public final synchronized int engineCount() {
        return this.engineCount;
    }

    public final synchronized void decrementEngineCount() {
        if (this.flutterEngine == null) {
            this.engineCount = 0;
            return;
        }
        // For example, a count of 2 becomes 1 and nothing else happens, while 1 becomes 0 and
        // triggers the broadcast and then destroyEngine.
        int i = this.engineCount - 1;
        this.engineCount = i;
        if (i <= 0) {
            Intent intent = new Intent("STOP_ROON_AUXILIARY_SERVICES");
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(getApplicationContext().getPackageName());
            getApplicationContext().sendBroadcast(intent);
            Log.i("SampleApp; App", "sent request to stop aux services");
        }
        if (this.engineCount <= 0) {
            destroyEngine();
        }
    }

    public final synchronized FlutterEngine retrieveEngine() {
        Log.i("SampleApp; App", "retrieve engine reference");
        if (this.flutterEngine == null) {
            createEngine();
        }
        FlutterEngine flutterEngine = this.flutterEngine;
        if (flutterEngine == null) {
            // Returns without counting a user if no engine came into being.
            return null;
        }
        int i = this.engineCount + 1;
        this.engineCount = i;
        Log.i("SampleApp; App", "new engine count:" + i);
        return flutterEngine;
    }

    public final synchronized void releaseEngine(FlutterEngine returnedEngine) {
        int previousCount = this.engineCount;
        FlutterEngine currentEngine = this.flutterEngine;
        Log.i("SampleApp; App", "return engine; current count:" + previousCount + " flutterEngine?:" + (currentEngine != null) + " returned engine:" + (returnedEngine != null) + "; eq:" + Intrinsics.areEqual(returnedEngine, currentEngine));
        // With no live engine, nothing is counted and the returned engine is left alone.
        if (this.flutterEngine == null) {
            return;
        }
        // Only the current engine lowers the count; any other non-null engine is an old one and is
        // destroyed directly without touching the count.
        if (Intrinsics.areEqual(returnedEngine, currentEngine)) {
            decrementEngineCount();
        } else if (returnedEngine != null) {
            returnedEngine.destroy();
        }
        Log.i("SampleApp; App", "new engine count:" + this.engineCount);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Passes null as the audio host before any engine exists; createEngine later passes each
        // new engine's executor.
        PlaybackenginePlugin.designateNativeAudioHost(null);
        AndroidAutoResetter.instance.resetServiceState(this);
        // The listener receives a boxed Boolean, which is cast and unboxed before forwarding.
        this.carConnection.setListener(connected -> onCarConnectionChanged(this, (Boolean) connected));
        this.carConnection.start();
    }

    @Override
    public void onTerminate() {
        // The Android platform calls onTerminate only in emulated process environments, so this
        // cleanup does not run on real devices.
        super.onTerminate();
        this.carConnection.setListener(null);
        this.carConnection.stop();
        destroyEngine();
    }

    @Override
    public synchronized void releasePlaybackEngineHold() {
        FlutterEngine held = this.heldEngine;
        if (held == null) {
            return;
        }
        // The field is cleared before releasing, so a second release call returns early instead of
        // lowering the count again.
        this.heldEngine = null;
        releaseEngine(held);
        Log.i("SampleApp; App", "playback hold released; count:" + this.engineCount);
    }
}
