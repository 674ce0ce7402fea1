/*
 * Answers one Flutter method, v2SessionLive, with whatever the supplied Function0 returns. The
 * handler is bound when the object is built and unbound by dispose.
 */
package app.carconnection;

import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class V2SessionChannel {
    private static final String METHOD_V2SESSION_LIVE = "v2SessionLive";
    public final MethodChannel channel;
    /**
     * Invoked on every v2SessionLive call; its result goes straight to result.success.
     */
    public final Function0 sessionLive;

    public V2SessionChannel(BinaryMessenger messenger, Function0 v2SessionLive) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        Intrinsics.checkNotNullParameter(v2SessionLive, "v2SessionLive");
        this.sessionLive = v2SessionLive;
        MethodChannel methodChannel = new MethodChannel(messenger, "com.ralritra.roon/android_auto_session");
        // Binding in the constructor means requests can arrive as soon as the object exists.
        methodChannel.setMethodCallHandler((call, result) -> onMethodCall(call, result));
        this.channel = methodChannel;
    }

    public final void dispose() {
        // The channel object remains, but it no longer routes calls here.
        this.channel.setMethodCallHandler(null);
    }

    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, METHOD_V2SESSION_LIVE)) {
            result.success(this.sessionLive.invoke());
        } else {
            result.notImplemented();
        }
    }
}
