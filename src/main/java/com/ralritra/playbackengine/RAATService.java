/*
 * Runs a foreground service that shows a media-style playback notification and a
 * MediaSessionCompat, and turns media keys and session transport calls into named events for a
 * client's Callback. Clients such as RAATServiceBinding reach it through RAATServiceBinder.
 * updateNotification turns a now-playing JSON object into session metadata, playback state and
 * notification buttons, and postTrackIfChanged reposts only when NotificationRepostGate reports
 * changed content. Each onStartCommand enters the foreground at once, with a placeholder that a
 * main-thread timeout removes unless a track notification has replaced it. postedNotification,
 * lastPlaceholder, isNotificationActive and the gate are cleared together by
 * removeForegroundNotification, and both stop helpers clear isStarted before asking the service to
 * stop.
 */
package com.ralritra.playbackengine;

import androidx.core.app.NotificationCompat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import java.util.function.Supplier;

import androidx.media.app.NotificationCompat.MediaStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class RAATService extends Service {

    /**
     * Every startForeground call uses this one id, so each post replaces the notification already
     * shown (placeholder or track) instead of adding a second one.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * The receiver for this action is registered with RECEIVER_NOT_EXPORTED in onCreate, so the
     * broadcast must come from inside the app or from the system.
     */
    private static final String ACTION_STOP_AUXILIARY_SERVICES = "STOP_ROON_AUXILIARY_SERVICES";
    private MediaSessionCompat mediaSession;
    /**
     * Built lazily and cached by getContentIntent, then shared by the session activity and every
     * track notification.
     */
    private PendingIntent contentIntent;
    /**
     * Set and cleared through the binder, so it is null while no client is attached; every use in
     * this class checks for null first.
     */
    private Callback callback;

    // Set once a track notification has been posted
    private volatile boolean isNotificationActive = false;

    // The notification currently posted by this service, or null if none is posted.
    private Notification postedNotification = null;
    // The placeholder notification most recently posted, kept so its timeout can tell it apart
    // from a track notification that has since replaced it.
    private Notification lastPlaceholder = null;

    // Decides whether a track update warrants reposting the notification.
    private final NotificationRepostGate repostGate = new NotificationRepostGate();

    // Handler to post tasks on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String CHANNEL_ID = "com.ralritra.playbackengine.RAAT-Notification";
    private static String TAG = "RAATService";

    /**
     * An unreplaced placeholder is removed 30 seconds after it was posted.
     */
    static final long PLACEHOLDER_TIMEOUT_MS = 30_000L;

    public static final String ACTION_MARK_STARTED = "START_TO_MARK_STARTED";


    /**
     * Any broadcast with the ACTION_STOP_AUXILIARY_SERVICES action removes the notification and stops
     * this service.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP_AUXILIARY_SERVICES.equals(intent.getAction())) {
                Log.i(TAG, "Received request to stop");
                // Deactivates the session, leaves the foreground with the notification removed,
                // then stops the service.
                requestRemoveNotification();
            }
        }
    };

    /**
     * Returned by onBind; each method forwards to the enclosing service, so a client in the same
     * process casts the IBinder and calls straight into this instance.
     */
    public class RAATServiceBinder extends Binder {
        public void setCallback(Callback newCallback) {
            RAATService.this.setCallback(newCallback);
        }

        // Clears the callback only if it still is the given one, so a binding released late (after
        // a newer one connected) cannot null out the newer binding's callback.
        public void clearCallback(Callback oldCallback) {
            if (RAATService.this.callback == oldCallback) {
                RAATService.this.callback = null;
            }
        }

        public void requestRemoveNotification() {
            RAATService.this.requestRemoveNotification();
        }

        public void requestStopForeground() {
            RAATService.this.requestStopForeground();
        }

        public void updateNotification(JSONObject now_playing, Bitmap bitmap) {
            RAATService.this.updateNotification(now_playing, bitmap);
        }
        /**
         * Together with isStarted this lets a client detect a track notification that is shown
         * while the service is not marked as started.
         */
        public boolean isNotificationActive() {
            return RAATService.this.isNotificationActive();
        }
        public boolean isStarted() {
            return RAATService.this.isStarted();
        }
        public void setMediaSessionActive(boolean active) {
            RAATService.this.setMediaSessionActive(active);
        }
    }

    // Binder given to clients
    private final IBinder binder = new RAATServiceBinder();

    //Field to keep track of whether the service is being bound
    private boolean isBound = false;

    /**
     * Set on every onStartCommand and cleared by both stop helpers; volatile so a read from
     * another thread sees the latest write.
     */
    private volatile boolean isStarted = false;


    public boolean isNotificationActive() {
        return isNotificationActive;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * The launch intent of the app's own package is wrapped once. When the package has no launch
     * activity, null is returned and the cache stays empty, so a later call tries again.
     */
    private PendingIntent getContentIntent() {
        if (contentIntent == null) {

            Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            if (intent == null) {
                return null;
            }
            // If the launched activity is already on top, it receives the intent rather than being
            // started as a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single token for this intent, and
            // FLAG_IMMUTABLE stops the intent from being changed by whoever fires it.
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return contentIntent;
    }

    /**
     * Maps session transport calls to event names. Media buttons are consumed in
     * onMediaButtonEvent and true is returned, so the default mapping does not also call onPlay
     * and the others, which would send each key event twice.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            onMediaKeyIntent(mediaButtonEvent);
            return true;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            sendTransportEvent("play");
        }

        @Override
        public void onPause() {
            super.onPause();
            sendTransportEvent("pause");
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            sendTransportEvent("next");
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            sendTransportEvent("previous");
        }

        @Override
        public void onStop() {
            super.onStop();
            sendTransportEvent("stop");
        }

        // The position arrives from the controller in milliseconds and is passed on as is,
        // separately from the named events because it carries a value.
        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            if (callback != null) {
                callback.onSeekEvent(pos);
            }
        }
    };

    public RAATService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Register for a custom request to stop all the separate services.
        IntentFilter filter = new IntentFilter(ACTION_STOP_AUXILIARY_SERVICES);
        // The receiver is registered before the try block, so onDestroy can unregister it even
        // when the setup below fails.
        registerReceiver(stopReceiver, filter, RECEIVER_NOT_EXPORTED);

        try {
            // The channel must exist before any notification is posted on it, including the
            // placeholder from onStartCommand.
            createNotificationChannel();

            mediaSession = new MediaSessionCompat(this, "RAATService");

            mediaSession.setCallback(mediaSessionCallback);

            // getContentIntent may return null here, in which case no session activity is set.
            mediaSession.setSessionActivity(getContentIntent());

        } catch (Exception e) {
            Log.e(TAG, "exception creating RAATService", e);
            // A failed setup stops the service; mediaSession may stay null, which onDestroy checks
            // before releasing it.
            stopSelfAndClearStartedMark();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // isBound decides whether onStartCommand delivers media keys or stops the service.
        isBound = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
        super.onRebind(intent);
    }

    /**
     * Called once the last client has unbound. It drops the foreground state and notification but
     * does not stop the service, and returning true makes later bindings arrive through onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        super.onUnbind(intent);

        removeForegroundNotification();

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the intent is examined, so every path, including a null
        // intent, first calls startForeground, which Android requires soon after a start made with
        // startForegroundService.
        isStarted = true;

        // Enter the foreground right away; the placeholder is replaced by the track notification.
        enterForeground(startId);

        final String action;

        // A null intent has no action to handle, so the service stops at once.
        if (intent == null) {
            stopSelfAndClearStartedMark();
            return START_NOT_STICKY;
        } else {
            action = intent.getAction();
            Log.d(TAG, "onStartCommand action:" + action);
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            Log.d(TAG, "onStartCommand ACTION_MEDIA_BUTTON");
            // Key events are only useful to a bound client's callback; with no client bound the
            // service stops instead.
            if(isBound) {
                onMediaKeyIntent(intent);
            } else {
                stopSelfAndClearStartedMark();
            }

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * A track notification is reposted so a new start does not hide it behind a placeholder. A
     * still-posted placeholder equals lastPlaceholder, so it is replaced by a fresh one whose
     * timeout is tied to the new startId. A refused startForeground is only logged, and the
     * service keeps running outside the foreground.
     */
    private void enterForeground(int startId) {
        try {
            // Repost the current notification if there is one, so the service stays in the foreground.
            if (postedNotification != null && postedNotification != lastPlaceholder) {
                postInForeground(postedNotification);
                return;
            }

            // Nothing to show yet - post a placeholder which stops the service if it is not replaced before the timeout.
            postPlaceholder(startId);

        } catch (ForegroundServiceStartNotAllowedException e) {
            Log.i(TAG, "notification could not be displayed: not allowed to call startForeground");
        }
    }

    /**
     * Only ACTION_DOWN is handled, so a press sends one event rather than one for down and one for
     * up. Unlisted key codes send nothing; KEYCODE_MEDIA_PLAY_PAUSE becomes "playpause", a name
     * the session callbacks never send.
     */
    private void onMediaKeyIntent(Intent intent) {
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Log.d(TAG, "onMediaKeyIntent");
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "onMediaKeyIntent key down");
            String eventName = null;
            final int eventkey = event.getKeyCode();
            switch (eventkey) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    eventName = "next";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    eventName = "previous";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    eventName = "pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    eventName = "play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    eventName = "playpause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    eventName = "stop";
                    break;
            }
            if (eventName != null) {
                sendTransportEvent(eventName);
            }
        }
    }

    /**
     * With no callback the event is dropped; the log line records whether a client was there to
     * receive it.
     */
    private void sendTransportEvent(String name) {
        Log.d(TAG, "sendTransportEvent " + name + " callback: " + (callback == null ? "null" : "yes"));

        if (callback != null) {
            callback.onTransportEvent(name);
        }
    }

    @Override
    public void onDestroy() {
        isBound = false;

        // Runs first so a pending placeholder timeout cannot act on a destroyed service.
        cancelMainThreadTasks();

        unregisterReceiver(stopReceiver);

        super.onDestroy();

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        // Stop notifications
        removeForegroundNotification();
    }


    /**
     * Called when the app's task is removed. An attached client decides what happens next; with no
     * client the service removes its notification and stops itself.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        if (callback != null) {
            callback.onTaskRemoved();
        } else {
            requestRemoveNotification();
        }
    }

    public void cancelMainThreadTasks() {
        // A null token removes every pending task on mainHandler, including all placeholder
        // timeouts.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void createNotificationChannel() {
        // Low importance posts without sound; the notification is shown in full on the lock screen
        // and adds no launcher badge.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService((NotificationManager.class));
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public void setCallback(Callback newCallback) {
        callback = newCallback;
    }

    /**
     * The session is deactivated first, then the foreground state and notification go, and the
     * service is stopped last. stopSelf without a startId ignores starts that are still pending.
     */
    public void requestRemoveNotification() {
        Log.d(TAG, "requestRemoveNotification");

        if (mediaSession != null) {
            mediaSession.setActive(false);
        }

        removeForegroundNotification();

        // Stop the service
        stopSelfAndClearStartedMark();
    }

    /**
     * With a track notification active nothing happens; otherwise only the foreground state and
     * any placeholder are removed, and the service keeps running.
     */
    public void requestStopForeground() {
        Log.d(TAG, "requestStopForeground");
        if (!isNotificationActive) { // only stop if no notification
            removeForegroundNotification();
        }
    }

    /**
     * duration is in milliseconds; the runnable runs on the main looper and is dropped by
     * cancelMainThreadTasks.
     */
    public void runOnMainThreadLater(Runnable runnable, long duration) {
        mainHandler.postDelayed(runnable, duration);
    }

    public void setMediaSessionActive(boolean active) {
        mediaSession.setActive(active);
        // Deactivating the session with no track notification active leaves the service with
        // nothing to keep, so it stops.
        if (!active && !isNotificationActive) {
            stopSelfAndClearStartedMark();
        }
    }

    // Shows a track notification if the track content changed since the last post
    public void postTrackIfChanged(NotificationRepostGate.Content content, Supplier<Notification> build) {
        // Unchanged content returns before build runs, so neither the notification nor the session
        // metadata that the supplier sets is rebuilt.
        if (!repostGate.needsPost(content)) {
            return;
        }

        try {
            postInForeground(build.get());
        } catch (ForegroundServiceStartNotAllowedException e) {
            Log.i(TAG, "notification could not be displayed: not allowed to call startForeground");
            isNotificationActive = false;
            repostGate.reset();
            stopSelfAfterRefusal();
            return;
        }

        // Marked only after the post succeeded, so a refused post does not make identical content
        // look already posted.
        repostGate.markPosted(content);
        isNotificationActive = true;
        Log.d(TAG, "updateNotification: notification active");
    }

    public void postInForeground(Notification notification) {
        startForegroundAsMediaPlayback(notification);
        // Recorded only after startForeground returns; if it throws, postedNotification keeps its
        // previous value.
        postedNotification = notification;
    }

    public void startForegroundAsMediaPlayback(Notification notification) {
        // API 29 and later take the three-argument form that declares the media playback type;
        // older releases only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare the foreground service type as media playback.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public void stopForegroundAndRemoveNotification() {
        // Leaves the foreground and removes the notification, but the service keeps running.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void stopSelfAndClearStartedMark() {
        // Cleared before stopSelf; a service that still has bound clients is not destroyed until
        // they unbind.
        isStarted = false;
        stopSelf();
    }

    public void stopSelfAfterRefusal() {
        stopSelfAndClearStartedMark();
    }

    // Stops the service for a specific pending start.
    public void stopSelfForStart(int startId) {
        isStarted = false;
        // stopSelf(startId) only stops the service when startId is the most recent start it
        // received.
        stopSelf(startId);
    }

    private void removeForegroundNotification() {
        // The gate is reset so the next track is posted even if it matches the last one, and
        // postedNotification is cleared so the next onStartCommand posts a placeholder.
        repostGate.reset();
        stopForegroundAndRemoveNotification();
        postedNotification = null;
        isNotificationActive = false;
    }

    private void postPlaceholder(int startId) {
        // If the post is refused, the exception leaves before lastPlaceholder is set or a timeout
        // is scheduled.
        Notification placeholder = createTemporaryNotification();
        postInForeground(placeholder);
        lastPlaceholder = placeholder;
        // The lambda keeps this exact placeholder and startId. For example, start 5 posts
        // placeholder P at 0 s and a track notification replaces it at 2 s; at 30 s
        // postedNotification is no longer P, so nothing is removed.
        runOnMainThreadLater(
                () -> removePlaceholderIfNotReplaced(placeholder, startId),
                PLACEHOLDER_TIMEOUT_MS);
    }

    private void removePlaceholderIfNotReplaced(Notification placeholder, int startId) {
        // Only remove the placeholder if it is still the posted notification.
        if (postedNotification == placeholder) {
            Log.i(TAG, "no track notification replaced the placeholder; removing it");
            removeForegroundNotification();
            stopSelfForStart(startId);  // does nothing if a newer start is pending
        }
    }


    /**
     * Implemented by the bound client. Event names are play, pause, next, previous, stop and
     * playpause; seek positions are in milliseconds; notifyPlaybackActivity is called when an
     * update reports playing or loading.
     */
    public interface Callback  {
        void onTransportEvent(String eventName);
        void onSeekEvent(long seek);
        void onTaskRemoved();
        void notifyPlaybackActivity();
    }

    /**
     * Has only a title, text and icon: no buttons, session style or content intent.
     */
    public Notification createTemporaryNotification() {
        // Temporary notification, replaced by the actual one.

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Roon ARC")
                .setContentText("Initializing...")
                .setSmallIcon(R.mipmap.notification_icon);

        return builder.build();
    }

    /**
     * A missing now_playing object, or no allowed button, stops the service without posting. A
     * missing or mistyped flag or state makes getBoolean or getString throw, which ends in the
     * catch block at the bottom.
     */
    public void updateNotification(JSONObject current, Bitmap bitmap) {
        Log.d(TAG, "updateNotification");
        try {
            MediaStyle mediaStyle = new MediaStyle();
            // The session token links the notification's media controls to this session.
            mediaStyle.setMediaSession(mediaSession.getSessionToken());

            mediaStyle.setShowCancelButton(true);
            // The cancel button fires a media button intent for ACTION_STOP rather than calling
            // the service directly.
            mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(), PlaybackStateCompat.ACTION_STOP));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(getContentIntent())
                    .setOngoing(false);

            MediaMetadataCompat.Builder mediaMetaData = new MediaMetadataCompat.Builder();

            long actions = 0;
            long duration = 0;
            String title = null;
            String artist = null;
            String album = null;
            int numActions = 0;

            JSONObject now_playing = current.optJSONObject("now_playing");
            if (now_playing == null) {
                stopSelfAndClearStartedMark();
                return;
            }

            // optString gives an empty string for a missing key, which the length checks below
            // skip, so that field is left unset.
            title = now_playing.optString("three_line_title");
            artist = now_playing.optString("three_line_subtitle");
            album = now_playing.optString("three_line_subsubtitle");

            if (now_playing.has("length")) {
                try {
                    // length is read in seconds and stored in milliseconds; for example 245
                    // becomes 245000, and a non-numeric value leaves 0.
                    duration = now_playing.getLong("length") * 1000;
                } catch (JSONException e) {
                    // keep a duration of 0
                }
            }
            mediaMetaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

            if (title != null && title.length() > 0) {
                mediaMetaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                builder.setContentTitle(title);
            }
            if (artist != null && artist.length() > 0) {
                mediaMetaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                builder.setContentText(artist);
            }
            if (album != null && album.length() > 0) {
                mediaMetaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                builder.setSubText(album);
            }


            if (bitmap != null) {
                mediaMetaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                builder.setLargeIcon(bitmap);
            }

            boolean is_previous_allowed = current.getBoolean("is_previous_allowed");
            boolean is_play_allowed = current.getBoolean("is_play_allowed");
            boolean is_pause_allowed = current.getBoolean("is_pause_allowed");
            boolean is_next_allowed = current.getBoolean("is_next_allowed");
            boolean is_seek_allowed = current.getBoolean("is_seek_allowed");

            // Buttons are added in a fixed order: previous, play, pause, next. Both play and pause
            // also allow PLAY_PAUSE on the session.
            if (is_previous_allowed) {
                builder.addAction(new NotificationCompat.Action(R.mipmap.notification_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                numActions++;
            }
            if (is_play_allowed) {
                builder.addAction(new NotificationCompat.Action(R.mipmap.notification_play, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                numActions++;
            }
            if (is_pause_allowed) {
                builder.addAction(new NotificationCompat.Action(R.mipmap.notification_pause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)));
                actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                numActions++;
            }
            if (is_next_allowed) {
                builder.addAction(new NotificationCompat.Action(R.mipmap.notification_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                numActions++;
            }
            if (is_seek_allowed) {
                actions |= PlaybackStateCompat.ACTION_SEEK_TO;
            }

            // The compact view shows the first three buttons at most. With previous, pause and
            // next the indices are {0, 1, 2}; with all four, next is left out of the compact view.
            if (numActions == 0) {
                stopSelfAndClearStartedMark();
                return;
            } else {
                int compactIndices[] = new int[Math.min(3, numActions)];
                for (int i = 0; i < compactIndices.length; i++) {
                    compactIndices[i] = i;
                }
                mediaStyle.setShowActionsInCompactView(compactIndices);
            }

            PlaybackStateCompat playbackState = null;

            String state = current.getString("state");
            boolean notify_playback_activity = false;

            if (state != null) {
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

                stateBuilder.setActions(actions);

                // The position stays unknown when seek is absent or not a number. A present seek
                // goes from seconds to milliseconds, e.g. 12 becomes 12000.
                long seek = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;

                if (current.has("seek")) {
                    try {
                        seek = current.getLong("seek") * 1000;
                    } catch (JSONException e) {
                        // keep an unknown position
                    }
                }

                // Playing and loading advance at speed 1.0, while paused and stopped hold still at
                // 0.0. Any other state leaves playbackState null, so the session keeps its
                // previous state.
                if (state.equals("playing")) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, seek, 1.0f);
                    playbackState = stateBuilder.build();
                    notify_playback_activity = true;
                } else if (state.equals("loading")) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, seek, 1.0f);
                    playbackState = stateBuilder.build();
                    notify_playback_activity = true;
                } else if (state.equals("paused")) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, seek, 0.0f);
                    playbackState = stateBuilder.build();
                } else if (state.equals("stopped")) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, seek, 0.0f);
                    playbackState = stateBuilder.build();
                }
            }

            if (playbackState != null) {
                mediaSession.setPlaybackState(playbackState);
            }

            // This runs on every playing or loading update, even when the gate later skips the
            // repost.
            if (notify_playback_activity) {
                if (callback != null) {
                    callback.notifyPlaybackActivity();
                }
            }

            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // The notification and metadata are posted only when the track content changes.
            // Metadata is set inside the supplier, so the session metadata changes only when the
            // notification is actually reposted.
            postTrackIfChanged(
                    new NotificationRepostGate.Content(title, artist, album, duration, bitmap, state, actions),
                    () -> {
                        // Metadata is set here so the session changes only when the notification
                        // is actually reposted.
                        mediaSession.setMetadata(mediaMetaData.build());

                        builder.setStyle(mediaStyle);
                        return builder.build();
                    }
            );

        } catch (JSONException e)
        {
            Log.d(TAG, "updateNotification: exception");
            e.printStackTrace();
            // In case we fail, stop foreground and self. A notification can be created again later.
            isNotificationActive = false;
            repostGate.reset();
            stopSelfAndClearStartedMark();
        }
    }
}
