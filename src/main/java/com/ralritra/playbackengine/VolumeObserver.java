/*
 * Watches settings changes as a ContentObserver and calls the listener only when the music
 * stream's volume index or mute state differs from the last one seen; destroy unregisters it. It
 * also converts between a 0 to 1 gain and each stream's integer volume range, for reading and for
 * setting.
 */
package com.ralritra.playbackengine;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class VolumeObserver extends ContentObserver {

    private static String TAG = "VolumeObserver";

    public interface VolumeChangeListener {
        public void volumeChanged();
    }

    private VolumeChangeListener mListener;
    private Context mContext;
    /**
     * Last seen music volume index and mute state, seeded in the constructor so the first onChange
     * compares against the values at construction.
     */
    private int mPrevVolume;
    private boolean mPrevMute;
    private boolean doLogVolumes = false;
    private AudioManager audioMan;

    public VolumeObserver(Context c, Handler handler, VolumeChangeListener listener) {
        super(handler);
        mContext = c;
        mListener = listener;
        audioMan = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mPrevVolume = audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPrevMute = audioMan.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    public void destroy() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    public void enableVolumeLogging(boolean en) {
        doLogVolumes = en;
    }

    /**
     * Maps the stream's index linearly into 0 to 1. Example: min 0, max 15, index 6 gives 0.4. An
     * empty range or an index below min gives 0, and one above max gives 1.
     */
    public double getStreamVolume(int stream) {
        double maxVolume = audioMan.getStreamMaxVolume(stream);
        double minVolume = audioMan.getStreamMinVolume(stream);
        double gain = audioMan.getStreamVolume(stream);
        if ((gain < minVolume) || ((maxVolume - minVolume) <= 0.0)) return 0.0;
        if (gain > maxVolume) return 1.0;
        return (gain - minVolume) / (maxVolume - minVolume);
    }

    public double getVolume() {
        return getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void initVolumeControlStream(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the cached state, which is updated only in onChange.
     */
    public boolean isMuted() { return mPrevMute; }

    public void logVolumes() {
        Log.d(TAG, String.format("volume music: %.3f", getStreamVolume(AudioManager.STREAM_MUSIC)));
        Log.d(TAG, String.format("volume system: %.3f", getStreamVolume(AudioManager.STREAM_SYSTEM)));
        Log.d(TAG, String.format("volume notification: %.3f", getStreamVolume(AudioManager.STREAM_NOTIFICATION)));
        Log.d(TAG, String.format("volume ring: %.3f", getStreamVolume(AudioManager.STREAM_RING)));
        Log.d(TAG, String.format("volume voice call: %.3f", getStreamVolume(AudioManager.STREAM_VOICE_CALL)));
        Log.d(TAG, String.format("volume accesibility: %.3f", getStreamVolume(AudioManager.STREAM_ACCESSIBILITY)));
        Log.d(TAG, String.format("volume alarm: %.3f", getStreamVolume(AudioManager.STREAM_ALARM)));
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (doLogVolumes) logVolumes();

        AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        int streamType = AudioManager.STREAM_MUSIC;
        int volume = audio.getStreamVolume(streamType);
        boolean mute = audio.isStreamMute(streamType);

        // Only the music stream is compared, so changes to other streams do not reach the
        // listener.
        if ((mPrevVolume != volume) || (mPrevMute != mute)) {
            mPrevVolume = volume;
            mPrevMute = mute;

            if (mListener != null) mListener.volumeChanged();
        }
    }

    /**
     * Returns false only under a fixed volume policy; otherwise true, even when the system refuses
     * the change with a SecurityException.
     */
    public boolean setStreamVolume(int stream, double gain) {
        if (audioMan.isVolumeFixed()) {
            Log.w(TAG, "audio manager has fixed volume policy");
            return false;
        }

        int maxVolume = audioMan.getStreamMaxVolume(stream);
        int minVolume = audioMan.getStreamMinVolume(stream);
        // Truncates toward zero: min 0, max 15 and gain 0.5 give index 7.
        int newVolume = ((int)((maxVolume - minVolume) * gain)) + minVolume;
        try {
            Log.d(TAG, String.format("setting volume to %d (%.3f); range:[%d,%d]", newVolume, gain, minVolume, maxVolume));
            // Flags 0 means no volume UI and no sound accompany the change.
            audioMan.setStreamVolume(
                stream,
                newVolume,
                0);
        } catch (SecurityException ex) {
            Log.w(TAG, "error changing volume; 'do not disturb' mode active");
        }
        return true;
    }

    public boolean setVolume(double gain) {
        return setStreamVolume(AudioManager.STREAM_MUSIC, gain);
    }
}
