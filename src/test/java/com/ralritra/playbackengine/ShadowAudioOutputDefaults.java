package com.ralritra.playbackengine;

import android.media.AudioSystem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stands in for the device's primary output, which Robolectric leaves at 0 so that
 * AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE / _FRAMES_PER_BUFFER) gives null.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutputDefaults extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 192;
    }
}
