/*
 * Gives access to a Flutter engine that may be absent, accepts an engine back, and reports a user
 * count.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

/** Owner of the app's Flutter engine. */
public interface EngineHost {
    int getEngineUserCount();

    @Nullable
    FlutterEngine getEngine();

    void returnEngine(@NonNull FlutterEngine engine);
}
