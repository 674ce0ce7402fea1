package com.belvolix.onthego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.playbackengine.NativeCalls;

/**
 * Boots the app as Android would, under Robolectric, and prints what started:
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 * Dart does not run here; the start plays Dart's side of the channels on the engine's messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(ResolveInfo info) throws ClassNotFoundException {
        String name = info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name;
        return (Class<T>) Class.forName(name);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        say("application " + app.getClass().getName() + " created from the manifest");
        AndroidProcess.createProviders(app);
        // Looks up the artwork provider by its authority, package name plus ".aaArtwork", to print
        // the class that serves it.
        say("content providers created: " + app.getPackageManager().resolveContentProvider(pkg + ".aaArtwork", 0).name);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        Class<Activity> launcher = component(app.getPackageManager().resolveActivity(launch, 0));
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The activity's setup has put the shared engine in the cache, so it is read from there.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("roon_arc");
        BinaryMessenger dart = engine.getDartExecutor().getDartSide();
        say("launcher activity " + activity.getClass().getName() + " shows the shared engine \"roon_arc\"");
        say("plug-in PlaybackenginePlugin on the engine: "
                + engine.getPlugins().has(com.ralritra.playbackengine.PlaybackenginePlugin.class)
                + "; Dart asks getPlatformVersion -> "
                + DartSide.call(dart, "com.ralritra.playbackengine/channel", "getPlatformVersion"));
        say("Dart asks isCarConnected -> " + DartSide.call(dart, "com.ralritra.roon/car_connection", "isCarConnected")
                + ", v2SessionLive -> " + DartSide.call(dart, "com.ralritra.roon/android_auto_session", "v2SessionLive"));

        Intent library = new Intent("androidx.media3.session.MediaLibraryService").setPackage(pkg);
        Class<Service> libraryClass = component(app.getPackageManager().resolveService(library, 0));
        ComponentName libraryName = new ComponentName(app, libraryClass);
        Service libraryService = Robolectric.buildService(libraryClass, library).create().get();
        // Robolectric does not bind services by itself; registering the service's binder lets the
        // SessionToken's bind reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(libraryName, libraryService.onBind(library));
        ListenableFuture<MediaBrowser> connecting = new MediaBrowser.Builder(app, new SessionToken(app, libraryName)).buildAsync();
        // Idles the main looper up to 50 times, stopping as soon as the connection future
        // completes.
        for (int i = 0; i < 50 && !connecting.isDone(); i++) shadowOf(Looper.getMainLooper()).idle();
        String controller;
        try {
            controller = connecting.isDone() && connecting.get().isConnected() ? "connected" : "not connected";
        } catch (java.util.concurrent.ExecutionException e) {
            controller = "refused (" + e.getCause() + ")";
        }
        say("media library service " + libraryClass.getName() + " created; a media3 controller: " + controller
                + "; v2SessionLive -> " + DartSide.call(dart, "com.ralritra.roon/android_auto_session", "v2SessionLive"));

        Intent raat = new Intent().setClassName(pkg, "com.ralritra.playbackengine.RAATService").setAction("START_TO_SHOW_NOTIFICATION");
        Class<Service> raatClass = component(app.getPackageManager().resolveService(raat, 0));
        // startCommand is given flags 0 and start id 1, as a first start would be.
        Service raatService = Robolectric.buildService(raatClass, raat).create().startCommand(0, 1).get();
        say("RAAT service " + raatClass.getName() + " started in the foreground: "
                + (shadowOf(raatService).getLastForegroundNotification() != null));
        say("the native audio engine (stand-in) was told: " + NativeCalls.calls());
    }
}
