/*
 * Bridges a native audio engine and the Android UI. Native code registers a userdata handle, and
 * button presses, audio-focus changes and platform teardown are forwarded to native only while
 * that handle is nonzero. Metadata and artwork sent from native are handled on a private looper
 * thread, which hashes each value to skip repeats, parses or decodes it, then posts the result to
 * the main thread through ShowMessageCallback. Foreground start and stop requests take the same
 * worker-then-main path, so they reach the callback in call order. destroy sets a flag that makes
 * later updates return early, then quits the worker looper.
 */
package com.ralritra.playbackengine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class RAATTransport implements RAATAudio.TransportInterface {

    /**
     * Every method here is invoked on the main thread through _mainHandler.
     */
    public interface ShowMessageCallback {
        void showMessage(JSONObject metadata, Bitmap artwork);
        void setMediaSessionActive(boolean active);
        void requestStartForeground(JSONObject metadata, Bitmap artwork);
        void requestStopForeground();
    }

    private ShowMessageCallback _showMessageCallback;
    private Activity _activity = null;
    private volatile boolean _destroyed = false;
    /**
     * Handle passed back on every native upcall; zero means no native listener, and events are
     * then dropped.
     */
    private volatile long _transportCallbackUserdata = 0;
    private Bitmap _transportArtwork = null;
    private JSONObject _transportMetadata = null;
    private ReentrantLock _transportLock = new ReentrantLock();
    private static String TAG = "RAATTransport";
    private Looper _workLooper;
    private Handler _workHandler;
    private Handler _mainHandler;
    private Thread _workThread;
    /**
     * Hash of the last accepted metadata string; zero after a failed parse, so the same string is
     * parsed again next time.
     */
    private int _metadataHash;
    /**
     * Minus one means no artwork, the same hash used for null or empty data, so a first empty
     * update is not treated as a change.
     */
    private int _artworkHash;

    private static native void setClassReference(Object obj);
    private static native String getSystemProperty(String obj);
    private static native void raatTransportPlatformTeardown(long userData);
    private static native void raatTransportButton(long userData, String button);
    private static native void raatTransportAudioFocusChange(long userData, int focusChange);

    public RAATTransport(ShowMessageCallback showMessageCallback) {
        Log.i(TAG, "constructor enter");

        _showMessageCallback = showMessageCallback;
        // The library must be loaded before the native setClassReference call just below.
        System.loadLibrary("playbackengine_wrappers");
        setClassReference(this);

        // _workHandler is assigned on this thread, so it can still be null just after the
        // constructor returns; update and foreground calls made then are dropped by their null
        // checks.
        _workThread = new Thread(() -> {
            Log.i(TAG, "starting work looper");
            Looper.prepare();
            _workLooper = Looper.myLooper();
            _workHandler = new Handler(_workLooper);

            Looper.loop();
        });
        _workThread.start();

        _mainHandler = new Handler(Looper.getMainLooper());
        _metadataHash = 0;
        _artworkHash = -1;

        Log.i(TAG, "constructor exit");
    }

    /**
     * The destroyed flag is set first so new updates stop at once. If the worker has not built its
     * handler yet, the dereference throws, and the attempt is repeated every 100 ms on the main
     * thread until it succeeds.
     */
    private void _quitLooper() {
        _destroyed = true;
        try {
            _workHandler.getLooper().quitSafely();
            Log.d(TAG, "RAATTransport -> worker looper destroyed");
        } catch (RuntimeException e) {
            // wait a bit and try again
            Log.d(TAG, "RAATTransport -> could not quit looper");
            _mainHandler.postDelayed(()->{
                _quitLooper();
            }, 100);
        }
    }

    private void updateTransportNotification() {
        // The fields are read when this runnable runs on the main thread, not when it is posted.
        _mainHandler.post(()->{
            _showMessageCallback.showMessage(_transportMetadata, _transportArtwork);
        });
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        if (_destroyed == false){
            _quitLooper();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (_transportCallbackUserdata != 0) {
            raatTransportAudioFocusChange(_transportCallbackUserdata, focusChange);
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        destroy();
    }

    public void onTransportButton(String button) {
        Log.d(TAG, "onTransportButton " + button + " callback: " + (_transportCallbackUserdata == 0? "null" : "yes"));
        if (_transportCallbackUserdata != 0) {
            raatTransportButton(_transportCallbackUserdata, button);
        }
    }

    public void platformTeardown() {
        Log.i(TAG, "platformTeardown");
        if (_transportCallbackUserdata != 0) {
            raatTransportPlatformTeardown(_transportCallbackUserdata);
        }
    }

    public void raatClearTransportCallbackUserdata(long userData) {
        // A clear carrying a different handle leaves the current one registered.
        if (_transportCallbackUserdata == userData) {
            _transportCallbackUserdata = 0;
        }
    }

    public void raatSetTransportCallbackUserdata(long userData) {
        Log.d(TAG, String.format("raatSetTransportCallbackUserdata: %d", userData));
        _transportCallbackUserdata = userData;
    }

    @Override
    public void raatStartForeground(RAATAudio.OutputType output_type) {
        Log.d(TAG, "raatStartForeground called");

        if (_destroyed){
            return;
        }

        /* defer to same handler to ensure order of startForeground/stopForeground */
        if (_workHandler != null){
            // Hopping through the worker queues this behind any metadata or artwork work posted
            // earlier, so their notification posts reach the main thread first and this request
            // sees their results.
            _workHandler.post(() -> {
                _mainHandler.post(()->{
                    _showMessageCallback.setMediaSessionActive(true);
                    _showMessageCallback.requestStartForeground(_transportMetadata, _transportArtwork);
                });
            });
        }
    }

    @Override
    public void raatStopForeground(RAATAudio.OutputType output_type) {
        Log.d(TAG, "raatStopForeground called");

        if (_destroyed){
            return;
        }

        /* defer to same handler to ensure order of startForeground/stopForeground */
        if (_workHandler != null){
            _workHandler.post(() -> {
                _mainHandler.post(()->{
                    _showMessageCallback.requestStopForeground();
                });
            });
        }
    }

    public void raatUpdateTransportArtwork(byte[] data, String url) {
        if (_destroyed){
            return;
        }

        if (_workHandler != null) {
            _workHandler.post(() -> {
                int length = 0;
                if(data != null && data.length > 0) {
                    length = data.length;
                }
                boolean outdated;
                boolean haveArtwork = _transportArtwork != null;
                // Empty or null data hashes to minus one. For example, empty data while a bitmap
                // is held gives true != false, so the bitmap is cleared and the notification
                // refreshed.
                int hash = length > 0 ? Arrays.hashCode(data) : -1;
                outdated = haveArtwork != (length > 0) || hash != _artworkHash;

                if (outdated) {
                    _transportArtwork = length > 0 ? BitmapFactory.decodeByteArray(data, 0, length) : null;
                    _artworkHash = hash;
                }

                if(outdated){
                    updateTransportNotification();
                }
            });
        }
    }

    public void raatUpdateTransportMetadata(String info) {
        if (_destroyed){
            return;
        }

        if (_workHandler != null) {
            _workHandler.post(() -> {
                boolean outdated = false;
                try {
                    // A null string throws here, before outdated is set, so the error path runs
                    // and no notification is posted.
                    int hash = info.hashCode();
                    outdated = _metadataHash != hash;
                    if (outdated) {
                        _metadataHash = hash;
                        _transportMetadata = new JSONObject(info);
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "error updating transport metadata", e);
                    // If the JSON parse threw, outdated is already true, so the finally block
                    // still posts a notification with null metadata.
                    _transportMetadata = null;
                    _metadataHash = 0;
                }
                finally
                {
                    if(outdated){
                        updateTransportNotification();
                    }
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        _activity = activity;
    }
}
