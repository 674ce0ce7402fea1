package com.ralritra.playbackengine;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class AttachReuse {
    private AttachReuse() {
    }

    /**
     * Builds only when current is null. onCreated runs for new values only; onAttach always runs.
     */
    public static <T> T reuseOrBuild(T current, Supplier<T> factory, Consumer<T> onCreated, Consumer<T> onAttach) {
        T engine = current;
        if (engine == null) {
            engine = factory.get();
            onCreated.accept(engine);
        }
        onAttach.accept(engine);
        return engine;
    }
}
