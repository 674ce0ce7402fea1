package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins on an engine built with automaticallyRegisterPlugins=false, in the
 * form the Flutter tool generates. PlaybackenginePlugin is the only plug-in in the app.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.ralritra.playbackengine.PlaybackenginePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin playbackengine, com.ralritra.playbackengine.PlaybackenginePlugin", e);
        }
    }
}
