package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

/** Owner of the app's Flutter engine. */
public interface EngineHost {
    int getEngineId();

    /**
     * Nullable, so callers must check for an engine before using it.
     */
    @Nullable
    FlutterEngine getEngine();

    void attachEngine(@NonNull FlutterEngine engine);
}
