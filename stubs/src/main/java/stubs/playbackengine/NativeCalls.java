// Part of the stand-in for the native library playbackengine_wrappers (stubs/native): the C side
// records here each call the Java code makes into it, one line a call ("raatTransportButton 7 play"),
// so a test or the start can read what the audio engine was told. It also keeps the objects handed
// to it (setClassReference, nativeInit), as the real library keeps them to call back, so a test can
// play the audio engine and call them as it would.
package stubs.playbackengine;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> CALLS = new ArrayList<>();
    private static final List<Object> REFERENCES = new ArrayList<>();

    private NativeCalls() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void keep(Object reference) {
        REFERENCES.add(reference);
    }

    /** The object of the given type most recently handed to the native library, or null. */
    public static synchronized <T> T latest(Class<T> type) {
        for (int i = REFERENCES.size() - 1; i >= 0; i--)
            if (type.isInstance(REFERENCES.get(i))) return type.cast(REFERENCES.get(i));
        return null;
    }

    public static synchronized void clear() {
        CALLS.clear();
        REFERENCES.clear();
    }
}
