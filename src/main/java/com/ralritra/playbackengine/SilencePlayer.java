/*
 * Plays an endlessly looping buffer of zeros through a static-mode AudioTrack with media usage, so
 * an output stream stays open with nothing audible. start and stop are synchronized, and start
 * releases any existing track first, so at most one track exists.
 */
package com.ralritra.playbackengine;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class SilencePlayer {
    private static String TAG = "SilencePlayer";

    private short[] buffer = null;
    private int sampleRate = 48000;
    private int bufferSampleCount = 0;
    private AudioTrack track = null;

    public SilencePlayer() {
        bufferSampleCount = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Forces at least four seconds of mono audio: 48000 * 4 = 192000 samples.
        if(bufferSampleCount < sampleRate*4) {
            bufferSampleCount = sampleRate*4;
        }
        buffer = new short[bufferSampleCount];
        // In signed 16-bit PCM a zero sample is silence.
        for(int i = 0;i<bufferSampleCount;i++) {
            buffer[i] = 0;
        }
    }

    public synchronized void start() {
        stop();

        Log.d(TAG, "start playing silence");

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

        // The size is in bytes: two for each 16-bit sample.
        track = new AudioTrack(audioAttributes, audioFormat, buffer.length * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.setPlaybackHeadPosition(100);

        int samplesWritten = track.write(buffer, 0, buffer.length);
        // If write reports an error or writes nothing, the loop end falls back to the last index
        // of the buffer, 191999 at the minimum size.
        int loopEndSample = samplesWritten > 0 ? samplesWritten : bufferSampleCount - 1;
        // A loop count of -1 makes AudioTrack repeat the region indefinitely.
        int loopResult = track.setLoopPoints(0, loopEndSample , -1);
        // Failures are only logged; play is still called.
        if(samplesWritten < 0 || loopResult < 0) {
            Log.e(TAG, String.format("playing silence error samples: %d res:(%d %d)", bufferSampleCount, samplesWritten, loopResult));
        }
        track.play();
    }

    public synchronized void stop() {
        // Calling stop with no track does nothing; release frees the track's resources, and
        // nulling it lets start build a fresh one.
        if (track == null)
            return;

        Log.d(TAG, "stop playing silence");

        track.stop();
        track.release();
        track = null;
    }
}
