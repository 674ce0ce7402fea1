/*
 * Returns the given instance or, if it is null, builds one with the factory and passes it to
 * onCreated; onAttach then runs on whichever instance is returned.
 */
package com.ralritra.playbackengine;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class AttachReuse {
    private AttachReuse() {
    }

    public static <T> T reuseOrBuild(T current, Supplier<T> factory, Consumer<T> onCreated, Consumer<T> onAttach) {
        T instance = current;
        if (instance == null) {
            instance = factory.get();
            onCreated.accept(instance);
        }
        onAttach.accept(instance);
        return instance;
    }
}
