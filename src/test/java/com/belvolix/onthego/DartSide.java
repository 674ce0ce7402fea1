package com.belvolix.onthego;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays Dart on the stand-in messenger: calls a method on a channel and gives back the answer. */
public final class DartSide {
    private DartSide() {
    }

    /** The result, "error code", "notImplemented", or "no answer" when nothing replied. */
    public static Object call(BinaryMessenger dart, String channel, String method, Object arguments) {
        Object[] answer = {"no answer"};
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            @Override public void notImplemented() { answer[0] = "notImplemented"; }
        });
        return answer[0];
    }

    public static Object call(BinaryMessenger dart, String channel, String method) {
        return call(dart, channel, method, null);
    }
}
