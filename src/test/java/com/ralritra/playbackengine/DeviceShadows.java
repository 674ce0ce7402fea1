package com.ralritra.playbackengine;

import android.hardware.usb.UsbDeviceConnection;
import android.media.AudioSystem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Device values Robolectric leaves unset, as a phone reports them. */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /** The primary output: without it AudioManager.getProperty(PROPERTY_OUTPUT_*) gives null. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class PrimaryOutput extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    /** An opened USB device's file descriptor. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int getFileDescriptor() {
            return 42;
        }
    }
}
