/*
 * Detects whether a car host is connected, through two paths that feed the same callbacks.
 * Registering installs a broadcast receiver for connection-update intents and starts a one-off
 * content provider query for the current state. The query runs on an AsyncTask worker thread and
 * its result comes back through onPostExecute. Both paths map state 0, or any missing or
 * unreadable answer, to disconnected and every other value to connected. Each notification is
 * posted to the main looper.
 */
package com.ralritra.playbackengine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AutoConnectionDetector {
    public static final String ACTION_CAR_CONNECTION_UPDATED = "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED";
    public static final String CAR_CONNECTION_STATE = "CarConnectionState";
    /**
     * Native and projection values both count as connected; only the not-connected value means
     * disconnected.
     */
    public static final int CONNECTION_TYPE_NATIVE = 1;
    public static final int CONNECTION_TYPE_NOT_CONNECTED = 0;
    public static final int CONNECTION_TYPE_PROJECTION = 2;
    /**
     * Carried through the query and handed back to onQueryComplete, which does not inspect it.
     */
    private static final int QUERY_TOKEN = 42;
    public static final String TAG = "AutoConnectionDetector";
    private static final String CAR_CONNECTION_AUTHORITY = "androidx.car.app.connection";
    /**
     * A content URI with only the scheme and authority set and no path.
     */
    private static final Uri PROJECTION_HOST_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CAR_CONNECTION_AUTHORITY).build();
    /**
     * Set by registerCarConnectionReceiver; while it is null, notifications are dropped.
     */
    private CarConnectionCallback carConnectionCallback;
    private final Context context;
    private final CarConnectionBroadcastReceiver carConnectionReceiver;
    private final CarConnectionQueryHandler carConnectionQueryHandler;

    public AutoConnectionDetector(Context context) {
        this.context = context;
        this.carConnectionReceiver = new CarConnectionBroadcastReceiver();
        this.carConnectionQueryHandler = new CarConnectionQueryHandler(context.getContentResolver());
    }

    public interface CarConnectionCallback {
        void onCarConnected();

        void onCarDisconnected();
    }

    public class CarConnectionBroadcastReceiver extends BroadcastReceiver {
        private CarConnectionBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and intents with any other action are ignored.
            if (intent == null || !ACTION_CAR_CONNECTION_UPDATED.equals(intent.getAction())) {
                return;
            }
            // A missing extra counts as not connected.
            if (intent.getIntExtra(AutoConnectionDetector.CAR_CONNECTION_STATE, CONNECTION_TYPE_NOT_CONNECTED) == CONNECTION_TYPE_NOT_CONNECTED) {
                Log.i(AutoConnectionDetector.TAG, "Android Auto disconnected via BroadcastReceiver");
                AutoConnectionDetector.this.notifyCarDisconnected();
                return;
            }
            // Any nonzero state, native or projection, reaches this line.
            Log.i(AutoConnectionDetector.TAG, "Android Auto connected via BroadcastReceiver");
            AutoConnectionDetector.this.notifyCarConnected();
        }
    }

    public class CarConnectionQueryHandler {
        private final ContentResolver resolver;

        public class QueryTask extends AsyncTask<Void, Void, Cursor> {
            private final Object cookie;
            private final String orderBy;
            private final String[] projection;
            private final String selection;
            private final String[] selectionArgs;
            private final int token;
            private final Uri uri;

            @Override
            public Cursor doInBackground(Void... params) {
                try {
                    // A null result from the resolver and a caught IllegalStateException both
                    // reach onQueryComplete as null, which counts as disconnected.
                    return CarConnectionQueryHandler.this.resolver.query(this.uri, this.projection, this.selection, this.selectionArgs, this.orderBy);
                } catch (IllegalStateException e) {
                    return null;
                }
            }

            @Override
            public void onPostExecute(Cursor cursor) {
                // Runs on the main thread, so the result handling below is not run on the worker
                // thread.
                CarConnectionQueryHandler.this.onQueryComplete(this.token, this.cookie, cursor);
            }

            public QueryTask(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
                super();
                this.token = token;
                this.cookie = cookie;
                this.uri = uri;
                this.projection = projection;
                this.selection = selection;
                this.selectionArgs = selectionArgs;
                this.orderBy = orderBy;
            }
        }

        public CarConnectionQueryHandler(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
            // Each call builds a new task because an AsyncTask instance can be executed only once.
            new QueryTask(token, cookie, uri, projection, selection, selectionArgs, orderBy).execute();
        }

        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null) {
                Log.w(AutoConnectionDetector.TAG, "Null response from content provider when checking connection to the car, treating as disconnected");
                AutoConnectionDetector.this.notifyCarDisconnected();
                return;
            }
            // getColumnIndex returns -1 when the column is absent, which the next check treats as
            // disconnected.
            int stateColumn = cursor.getColumnIndex(AutoConnectionDetector.CAR_CONNECTION_STATE);
            if (stateColumn < 0) {
                Log.w(AutoConnectionDetector.TAG, "Connection to car response is missing the connection type, treating as disconnected");
                AutoConnectionDetector.this.notifyCarDisconnected();
            } else if (!cursor.moveToNext()) {
                Log.w(AutoConnectionDetector.TAG, "Connection to car response is empty, treating as disconnected");
                AutoConnectionDetector.this.notifyCarDisconnected();
            } else if (cursor.getInt(stateColumn) == CONNECTION_TYPE_NOT_CONNECTED) {
                Log.i(AutoConnectionDetector.TAG, "Android Auto disconnected");
                AutoConnectionDetector.this.notifyCarDisconnected();
            } else {
                Log.i(AutoConnectionDetector.TAG, "Android Auto connected");
                AutoConnectionDetector.this.notifyCarConnected();
            }
            // Only the null-cursor path returns early, so every non-null cursor is closed here.
            cursor.close();
        }
    }

    private void notifyCarConnected() {
        if (this.carConnectionCallback != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The method reference binds the callback in use at this moment, so replacing the
            // field later does not redirect an already posted notification. Posting defers the
            // call to a later loop turn even on the main thread.
            mainHandler.post(this.carConnectionCallback::onCarConnected);
        }
    }

    private void notifyCarDisconnected() {
        if (this.carConnectionCallback != null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(this.carConnectionCallback::onCarDisconnected);
        }
    }

    private void queryForState() {
        // Asks only for the state column, with no selection or ordering.
        this.carConnectionQueryHandler.startQuery(QUERY_TOKEN, null, PROJECTION_HOST_URI, new String[]{CAR_CONNECTION_STATE}, null, null, null);
    }

    public void registerCarConnectionReceiver(CarConnectionCallback callback) {
        // The callback is stored before the receiver and query start, so their earliest results
        // are not dropped.
        this.carConnectionCallback = callback;
        IntentFilter filter = new IntentFilter(ACTION_CAR_CONNECTION_UPDATED);
        // Exported: the car host app sends this broadcast.
        this.context.registerReceiver(this.carConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        // The broadcast arrives only on changes, so the current state is fetched once here.
        queryForState();
    }

    public void unregisterCarConnectionReceiver() {
        // The callback stays set, so a query still running can report after this returns.
        this.context.unregisterReceiver(this.carConnectionReceiver);
    }
}
