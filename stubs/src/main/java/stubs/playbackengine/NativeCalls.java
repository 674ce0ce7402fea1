// Part of the stand-in for the native library playbackengine_wrappers (stubs/native): the C side
// records here each call the Java code makes into it, one line a call ("raatTransportButton 7 play"),
// so a test or the start can read what the audio engine was told.
package stubs.playbackengine;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeCalls() {
    }

    public static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
