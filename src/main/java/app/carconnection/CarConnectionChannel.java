/*
 * Bridges car connectivity to Flutter over a method channel. Dart asks for the current state with
 * isCarConnected, which the supplied Function0 answers. Native code pushes changes with
 * carConnectionChanged. Nothing flows until attach has run; before that, and after detach,
 * sendConnectionChanged does nothing and no incoming calls reach this handler.
 */
package app.carconnection;

import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class CarConnectionChannel implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "com.ralritra.roon/car_connection";
    private static final String METHOD_IS_CAR_CONNECTED = "isCarConnected";
    private static final String METHOD_ON_CAR_CONNECTION_CHANGED = "carConnectionChanged";
    public MethodChannel channel;
    /**
     * Invoked on each isCarConnected request. Whatever it returns is passed straight to
     * result.success.
     */
    public final Function0 carConnectedSource;

    public CarConnectionChannel(Function0 isCarConnected) {
        Intrinsics.checkNotNullParameter(isCarConnected, "isCarConnected");
        this.carConnectedSource = isCarConnected;
    }

    public final void attach(BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        // Detaching first unbinds any earlier channel, so a second attach leaves only the newest
        // channel routed here.
        detach();
        MethodChannel methodChannel = new MethodChannel(messenger, CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
    }

    public final void detach() {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            // Clearing the handler stops the old channel from delivering further calls to this
            // object.
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
    }

    public final void sendConnectionChanged(boolean connected) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            // The boolean travels as the call's argument, and no reply is awaited.
            methodChannel.invokeMethod(METHOD_ON_CAR_CONNECTION_CHANGED, connected);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, METHOD_IS_CAR_CONNECTED)) {
            result.success(this.carConnectedSource.invoke());
        } else {
            // Any other method name is answered as not implemented.
            result.notImplemented();
        }
    }
}
