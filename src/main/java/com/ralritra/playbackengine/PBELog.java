/*
 * Logging facade that writes each line to logcat and, once init has set a method channel, also
 * forwards it to the Dart side as an onLogTrace call. Calls on the main thread send at once; calls
 * from other threads are posted to the main looper, and the channel is read again when the post
 * runs. clear removes the channel only if it is the one passed in. The variants taking an error
 * log the message and then the stack trace as two separate entries.
 */
package com.ralritra.playbackengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class PBELog {
    /**
     * volatile, so init and clear on one thread are seen by log calls on any other thread.
     */
    static volatile MethodChannel channel;
    /**
     * Method channel calls are made on the main thread through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void d(final String tag, final String msg) {
        log("D", tag, msg);
    }

    public static void i(final String tag, final String msg) {
        log("I", tag, msg);
    }

    public static void w(final String tag, final String msg) {
        log("W", tag, msg);
    }

    public static void e(final String tag, final String msg) {
        log("E", tag, msg);
    }

    public static void log(final String level, String tag, String msg) {
        Log.println(getAndroidLevel(level), tag, msg);
        reportTrace(level, tag, msg);
    }

    public static void d(final String tag, final String msg, final Throwable error) {
        log("D", tag, msg, error);
    }

    public static void i(final String tag, final String msg, final Throwable error) {
        log("I", tag, msg, error);
    }

    public static void w(final String tag, final String msg, final Throwable error) {
        log("W", tag, msg, error);
    }

    public static void e(final String tag, final String msg, final Throwable error) {
        log("E", tag, msg, error);
    }

    public static void log(final String level, String tag, String msg, Throwable error) {
        int androidLevel = getAndroidLevel(level);
        Log.println(androidLevel, tag, msg);
        reportTrace(level, tag, msg);
        String stackTrace = Log.getStackTraceString(error);
        Log.println(androidLevel, tag, stackTrace);
        reportTrace(level, tag, stackTrace);
    }

    public static void reportTrace(final String level, final String tag, final String msg) {
        final MethodChannel trace = channel;
        if (trace == null) {
            return;
        }
        if (Looper.myLooper() == mainHandler.getLooper()) {
            // Already on the main thread, so the entry is sent at once and keeps its order with
            // entries from this thread.
            send(trace, level, tag, msg);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Read again at run time, so entries posted before clear are dropped, and a
                    // channel set in between receives them.
                    MethodChannel current = PBELog.channel;
                    if (current == null) {
                        return;
                    }
                    send(current, level, tag, msg);
                }
            });
        }
    }

    private static void send(MethodChannel trace, String level, String tag, String msg) {
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put("level", level);
        arguments.put("tag", tag);
        arguments.put("message", msg);
        trace.invokeMethod("onLogTrace", arguments);
    }

    public static boolean isInitialised() {
        return channel != null;
    }

    public static void init(MethodChannel pipe) {
        channel = pipe;
    }

    public static void clear(MethodChannel match) {
        // Compared by identity, so clearing an old channel does not remove a newer one set by
        // init.
        if (channel == match) {
            channel = null;
        }
    }

    public static int getAndroidLevel(String level) {
        // Comparison is by reference. The literals passed by d, i, w and e match because literals
        // are interned. Any other string, even with equal text, maps to DEBUG.
        if (level == "I") {
            return Log.INFO;
        }
        if (level == "W") {
            return Log.WARN;
        }
        if (level == "E") {
            return Log.ERROR;
        }
        return Log.DEBUG;
    }
}
