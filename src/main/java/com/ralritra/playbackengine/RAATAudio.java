/*
 * Connects Android audio services to a native playback engine and to a Flutter method channel. The
 * constructor registers the instance with native code. initialise then fetches the AudioManager,
 * registers a device callback and a settings content observer, pushes default output values,
 * prepares a partial wake lock, and replays any foreground start that was deferred because no
 * silence player existed. Native code stores opaque callback pointers through the
 * raatSet...Userdata methods, and device, volume and focus events reach native code only while the
 * matching pointer is non-zero. Audio focus work is delegated to an AudioFocusCoordinator, which
 * calls back into the AudioFocusGateway methods here to build, request and abandon requests and to
 * log. uninitialise reverses initialise and releases the wake lock.
 */
package com.ralritra.playbackengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.Date;

/**
 * The same instance serves as the focus listener attached in createRequest, as the volume listener
 * handed to VolumeObserver, and as the gateway given to the focus coordinator.
 */
public class RAATAudio implements android.media.AudioManager.OnAudioFocusChangeListener,VolumeObserver.VolumeChangeListener,AudioFocusGateway
{
	private static String TAG = "RAATAudio"; // for logging, same as class name
	public enum OutputType {
		AAUDIO, USB
	}

	/**
	 * Callbacks to the owner: enter or leave the foreground for one output type, and receive each
	 * focus change after the Flutter channel and native code have been told.
	 */
	public interface TransportInterface
	{
		void raatStartForeground(RAATAudio.OutputType type);
		void raatStopForeground(RAATAudio.OutputType type);
		void onAudioFocusChange(int focusChange);
	}

	private Context _context = null;
	/**
	 * Volatile because native and main-thread callers read it while uninitialise may clear it;
	 * readers copy it into a local before checking for null, so a concurrent clear cannot fault
	 * between the check and the use.
	 */
	volatile android.media.AudioManager _audio_manager;
	/**
	 * Kept apart from _audio_manager and not cleared in uninitialise, so focus requests, focus
	 * abandonment and callback unregistering still have a manager after _audio_manager is nulled.
	 */
	private volatile android.media.AudioManager _focus_audio_manager;
	private android.media.AudioDeviceCallback _audioDeviceCb = null;
	private VolumeObserver _volumeObserver;

	/**
	 * Opaque pointers owned by native code; 0 means nothing is registered, and every native
	 * callback below is skipped while its pointer is 0.
	 */
	private volatile long _outputCallbackUserdata = 0;
	private volatile long _volumeStateCallbackUserdata = 0;

	private boolean _deprecatedMuteEngaged = false;

	/* Player for silence, started while in the USB foreground */
	private SilencePlayer _silencePlayer = null;
	/**
	 * Set when a foreground start arrives while _silencePlayer is null; initialise consumes and
	 * clears each flag.
	 */
	private boolean _pendingStartForeground = false;
	private boolean _pendingStartForegroundUSB = false;

	final TransportInterface _transportInterface;

	private MethodChannel _channel = null;

	private final AudioFocusCoordinator _focus = new AudioFocusCoordinator(this);

	PowerManager _powerManager;
	PowerManager.WakeLock _wakeLock;
	/**
	 * Time of the latest playback ping, or null when no wake-lock timer is running.
	 */
	Date _lastActivityLockTime;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this object; both wake-lock runnables run there.
	 */
	Handler _timerFuncHandler = new Handler();

	/**
	 * Tests the mask against each named AudioFormat constant with a bitwise AND and joins the
	 * matching names with " | ". A composite constant matches when it shares any single bit, so
	 * one speaker bit can yield several names, and a zero mask yields an empty string.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.M)
	private String channelMaskToString(int channelMask) {
		StringBuilder mask = new StringBuilder();

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_5POINT1) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_5POINT1");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_7POINT1) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_7POINT1");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_7POINT1_SURROUND) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_7POINT1_SURROUND");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_BACK_CENTER) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_BACK_CENTER");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_BACK_LEFT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_BACK_RIGHT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_DEFAULT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_DEFAULT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_FRONT_CENTER) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_FRONT_CENTER");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_FRONT_LEFT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_FRONT_LEFT_OF_CENTER");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_FRONT_RIGHT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_RIGHT_OF_CENTER");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_LOW_FREQUENCY) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_LOW_FREQUENCY");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_MONO) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_MONO");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_QUAD) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_QUAD");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_SIDE_LEFT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_SIDE_LEFT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_SIDE_RIGHT) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_SIDE_RIGHT");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_STEREO) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_STEREO");
		}

		if ((channelMask & android.media.AudioFormat.CHANNEL_OUT_SURROUND) != 0) {
			if (mask.length() > 0) {
				mask.append(" | ");
			}
			mask.append("CHANNEL_OUT_SURROUND");
		}

		return mask.toString();
	}

	/**
	 * Used only for log output; any encoding not listed falls through to the default branch, which
	 * keeps the raw number, e.g. "Unknown encoding: 99".
	 */
	@TargetApi(android.os.Build.VERSION_CODES.M)
	private String deviceEncodingToString(int encoding) {
		switch (encoding) {
			case android.media.AudioFormat.ENCODING_AAC_ELD:
				return "AAC ELD";
			case android.media.AudioFormat.ENCODING_AAC_HE_V1:
				return "AAC HE V1";
			case android.media.AudioFormat.ENCODING_AAC_HE_V2:
				return "AAC HE V2";
			case android.media.AudioFormat.ENCODING_AAC_LC:
				return "AAC LC";
			case android.media.AudioFormat.ENCODING_AAC_XHE:
				return "AAC_XHE";
			case android.media.AudioFormat.ENCODING_AC3:
				return "AC-3";
			case android.media.AudioFormat.ENCODING_AC4:
				return "AC-4 sync frame transport";
			case android.media.AudioFormat.ENCODING_DEFAULT:
				return "Default (?)";
			case android.media.AudioFormat.ENCODING_DOLBY_TRUEHD:
				return "Dolby TrueHD";
			case android.media.AudioFormat.ENCODING_DTS:
				return "DTS";
			case android.media.AudioFormat.ENCODING_DTS_HD:
				return "DTS HD";
			case android.media.AudioFormat.ENCODING_E_AC3:
				return "E-AC-3";
			case android.media.AudioFormat.ENCODING_E_AC3_JOC:
				return "E-AC-3-JOC";
			case android.media.AudioFormat.ENCODING_IEC61937:
				return "IEC61937";
			case android.media.AudioFormat.ENCODING_INVALID:
				return "Invalid (?)";
			case android.media.AudioFormat.ENCODING_MP3:
				return "MP3";
			case android.media.AudioFormat.ENCODING_PCM_16BIT:
				return "PCM 16 bit";
			case android.media.AudioFormat.ENCODING_PCM_8BIT:
				return "PCM 8 bit";
			case android.media.AudioFormat.ENCODING_PCM_FLOAT:
				return "PCM single-precision float";
			default:
				return "Unknown encoding: " + encoding;
		}
	}

	/**
	 * Log-only label for an AudioDeviceInfo type; unlisted types return "Unknown type: " followed
	 * by the number.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.M)
	private String deviceTypeToString(int type) {
		switch (type) {
			case android.media.AudioDeviceInfo.TYPE_AUX_LINE:
				return "aux line-level connector";
			case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
				return "Bluetooth device, A2DP profile";
			case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
				return "Bluetooth device, telephony";
			case android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
				return "built-in earpiece";
			case android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC:
				return "built-in microphone";
			case android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
				return "built-in speaker";
			case android.media.AudioDeviceInfo.TYPE_BUS:
				return "type-agnostic external audio";
			case android.media.AudioDeviceInfo.TYPE_DOCK:
				return "dock audio device";
			case android.media.AudioDeviceInfo.TYPE_FM:
				return "FM transmission device";
			case android.media.AudioDeviceInfo.TYPE_FM_TUNER:
				return "FM tuner";
			case android.media.AudioDeviceInfo.TYPE_HDMI:
				return "HDMI";
			case android.media.AudioDeviceInfo.TYPE_HDMI_ARC:
				return "HDMI ARC";
			case android.media.AudioDeviceInfo.TYPE_IP:
				return "IP device";
			case android.media.AudioDeviceInfo.TYPE_LINE_ANALOG:
				return "Analog line-level";
			case android.media.AudioDeviceInfo.TYPE_LINE_DIGITAL:
				return "Digital output";
			case android.media.AudioDeviceInfo.TYPE_TELEPHONY:
				return "Telephony";
			case android.media.AudioDeviceInfo.TYPE_TV_TUNER:
				return "TV Tuner";
			case android.media.AudioDeviceInfo.TYPE_UNKNOWN:
				return "Unknown";
			case android.media.AudioDeviceInfo.TYPE_USB_ACCESSORY:
				return "USB Accessory";
			case android.media.AudioDeviceInfo.TYPE_USB_DEVICE:
				return "USB Device";
			case android.media.AudioDeviceInfo.TYPE_USB_HEADSET:
				return "USB Headset";
			case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				return "Wired headphones";
			case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET:
				return "Wired headset";
		}

		return "Unknown type: " + type;
	}

	/**
	 * Logs nothing unless _audio_manager is set. The counter i only advances for logged sinks, so
	 * the printed numbers run 1, 2, 3 with no gaps for skipped input devices.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.M)
	private void logAudioDevices(final AudioDeviceInfo[] aInfo) {
		if (_audio_manager != null) {
			int i = 1;
			for (AudioDeviceInfo v : aInfo) {
				if (v.isSink() == false) {	// Only output devices are logged.
					continue;
				}
				Log.d(TAG, String.format("audio device #%d | name:'%s' id:%d type: %s sink:%b source:%b", i,
						v.getProductName(), v.getId(), deviceTypeToString(v.getType()), v.isSink(), v.isSource()));

				Log.d(TAG, "Encodings:");
				for (int enc : v.getEncodings()) {
					Log.d(TAG, deviceEncodingToString(enc));
				}

				Log.d(TAG, "Sample Rates:");
				for (int rate : v.getSampleRates()) {
					Log.d(TAG, Integer.toString(rate));
				}

				Log.d(TAG, "Channel counts:");
				for (int count : v.getChannelCounts()) {
					Log.d(TAG, Integer.toString(count));
				}

				Log.d(TAG, "Channel masks:");
				for (int mask : v.getChannelMasks()) {
					Log.d(TAG, Integer.toString(mask) + " (" + channelMaskToString(mask) + ")");
				}

				Log.d(TAG, "Channel index masks:");
				for (int mask : v.getChannelIndexMasks()) {
					Log.d(TAG, Integer.toString(mask) + " (" + channelMaskToString(mask) + ")");
				}

				++i;
			}
		}
	}

	/**
	 * nativeInit hands this instance to native code before initialise runs. The silence player is
	 * created here, so a foreground start that comes before initialise acts at once instead of
	 * being deferred.
	 */
	public RAATAudio(TransportInterface transportInterface)
	{
		_transportInterface = transportInterface;
		_silencePlayer = new SilencePlayer();
		nativeInit(this);
	}

	/**
	 * Resetting the focus coordinator first clears state from an earlier session before new
	 * requests can be made. Always returns true, even when no AudioManager is available.
	 */
	public boolean initialise(Context ctx, MethodChannel channel)
	{
		_focus.reset();

		_context = ctx;
		_channel = channel;
		_audio_manager = (android.media.AudioManager)(ctx.getSystemService(Context.AUDIO_SERVICE));
		// Only a non-null manager replaces _focus_audio_manager, so a failed lookup keeps the
		// previous one.
		if (_audio_manager != null)
		{
			_focus_audio_manager = _audio_manager;
		}

		if (_audio_manager != null)
		{
			// On each add or remove the devices are logged, native code is told the volume state
			// may have changed, and then defaults are refreshed and native code is told the device
			// set changed.
			_audioDeviceCb = new android.media.AudioDeviceCallback() {
				@Override
				public void onAudioDevicesAdded(final android.media.AudioDeviceInfo[] aInfo) {
					Log.d(TAG, "Audio devices added:");
					logAudioDevices(aInfo);
					if (_volumeStateCallbackUserdata != 0) {
						volumeStateChanged(_volumeStateCallbackUserdata);
					}
					outputDevicesChanged();
				}
				@Override
				public void onAudioDevicesRemoved(final android.media.AudioDeviceInfo[] aInfo) {
					Log.d(TAG, "Audio devices removed:");
					logAudioDevices(aInfo);
					if (_volumeStateCallbackUserdata != 0) {
						volumeStateChanged(_volumeStateCallbackUserdata);
					}
					outputDevicesChanged();
				}
			};

			// A null handler makes Android deliver these callbacks on the main looper.
			_audio_manager.registerAudioDeviceCallback(_audioDeviceCb,null);
		}

		// Defaults are forwarded only if native code has already set _outputCallbackUserdata;
		// otherwise they are only logged.
		updateOutputDefaultValues();
		initActivityLock();

		// The observer is registered for the whole Settings.System URI with descendants, so any
		// change to a system setting, including stream volumes, reaches volumeChanged on the main
		// looper.
		_volumeObserver = new VolumeObserver(_context, new Handler(Looper.getMainLooper()), this);
		_context.getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, _volumeObserver);

		// Replays a start that was deferred while no silence player existed; the flag is cleared
		// before the call so the start runs once.
		if (_pendingStartForeground)
		{
			_pendingStartForeground = false;
			raatStartForeground();
		}

		if (_pendingStartForegroundUSB)
		{
			Log.i(TAG, "initialise: _pendingStartForegroundUSB is true");
			_pendingStartForegroundUSB = false;

			// uninitialise sets _silencePlayer to null, so it is rebuilt here; without it
			// raatStartForegroundUSB would only defer the start again.
			if (_silencePlayer == null)
			{
				Log.i(TAG, "initialise: _silencePlayer is null, creating new silence player");
				_silencePlayer = new SilencePlayer();
			}

			Log.i(TAG, "initialise: calling raatStartForegroundUSB");
			raatStartForegroundUSB();
		}

		return true;
	}

	public void beginShutdown()
	{
		_focus.beginShutdown();
	}

	public void resetFocus()
	{
		_focus.reset();
	}

	public int raatGainAudioFocus() {
		Log.d(TAG, "raatGainAudioFocus called");
		return _focus.gainFocus();
	}

	public void abandonAudioFocus()
	{
		_focus.abandonFocus();
	}

	/**
	 * Builds a partial wake lock but does not acquire it; acquiring happens on the first playback
	 * ping. Without a context or PowerManager, _wakeLock stays null and both wake-lock runnables
	 * return at once.
	 */
	public void initActivityLock()
	{
		_powerManager = null;
		_lastActivityLockTime = null;
		_wakeLock = null;

		if (_context != null)
		{
			_powerManager = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);

			if (_powerManager != null){
				_wakeLock = _powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RAATAudio::WakeLock");
			}
		}
	}

	/**
	 * Pending timer runnables are removed first, so a queued check cannot touch the lock after it
	 * is released. A RuntimeException from release is logged rather than thrown, so teardown
	 * continues.
	 */
	public void destroyActivityLock()
	{
		_timerFuncHandler.removeCallbacksAndMessages(null);
		_lastActivityLockTime = null;

		try{
			if (_wakeLock != null && _wakeLock.isHeld())
			{
				Log.i(TAG, "release wake lock in destroy");
				_wakeLock.release();
			}
		}
		catch(RuntimeException e){
			Log.e(TAG, "failed to release wake lock in destroy", e);
		}

		_powerManager = null;
		_wakeLock = null;
	}

	/**
	 * Focus shutdown begins before focus is abandoned. The device callback is unregistered through
	 * _focus_audio_manager because _audio_manager is nulled further down. The volume observer is
	 * unregistered only when a context exists, which is the case in which initialise registered
	 * it.
	 */
	public void uninitialise()
	{
		beginShutdown();
		abandonAudioFocus();
		if (_audioDeviceCb != null && _focus_audio_manager != null)
		{
			_focus_audio_manager.unregisterAudioDeviceCallback(_audioDeviceCb);
			_audioDeviceCb = null;
		}

		if (_context != null)
		{
			_context.getContentResolver().unregisterContentObserver(_volumeObserver);
			_context = null;
			_audio_manager = null;
		}

		if (_silencePlayer != null)
		{
			_silencePlayer.stop();
			_silencePlayer = null;
		}

		destroyActivityLock();
	}

	/**
	 * Availability follows _focus_audio_manager, which uninitialise leaves in place.
	 */
	@Override
	public boolean isAvailable()
	{
		return _focus_audio_manager != null;
	}

	/**
	 * Builds a full-gain focus request for media music with no delayed gain. Pause-when-ducked
	 * means the system sends AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to the listener instead of
	 * lowering the volume itself. The request is returned as Object; requestFocus and abandonFocus
	 * cast it back, so only a request built here may be passed to them.
	 */
	@Override
	public Object createRequest()
	{
		android.media.AudioAttributes.Builder audioAttrs = new android.media.AudioAttributes.Builder();
		audioAttrs.setUsage(android.media.AudioAttributes.USAGE_MEDIA);
		audioAttrs.setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC);

		android.media.AudioFocusRequest.Builder focusReq = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN);
		focusReq.setAudioAttributes(audioAttrs.build());
		focusReq.setAcceptsDelayedFocusGain(false);
		focusReq.setWillPauseWhenDucked(true);
		focusReq.setOnAudioFocusChangeListener(this);

		return focusReq.build();
	}

	/**
	 * Returns the AudioManager status code unchanged. The manager is read once into a local, and
	 * its absence is reported to the coordinator as an IllegalStateException.
	 */
	@Override
	public int requestFocus(Object request)
	{
		android.media.AudioFocusRequest r = (android.media.AudioFocusRequest)request;
		android.media.AudioManager am = _focus_audio_manager;
		if(am != null)
		{
			int status = am.requestAudioFocus(r);
			return status;
		}
		else
		{
			throw new java.lang.IllegalStateException("audio manager gone before requestAudioFocus");
		}
	}

	/**
	 * Needs the same request object that was passed to requestFocus, and fails the same way when
	 * no manager is left.
	 */
	@Override
	public int abandonFocus(Object request)
	{
		android.media.AudioFocusRequest r = (android.media.AudioFocusRequest)request;
		android.media.AudioManager am = _focus_audio_manager;
		if (am != null)
		{
			int status = am.abandonAudioFocusRequest(r);
			return status;
		}
		else
		{
			throw new java.lang.IllegalStateException("audio manager gone before abandonAudioFocus");
		}
	}

	/**
	 * The identity hash is added so messages from different instances can be told apart in the app
	 * log.
	 */
	@Override
	public void logWarnToApp(String message) {
		PBELog.w(TAG,message + " (RAATAudio@" + Integer.toHexString(System.identityHashCode(this)) + ")");
	}

	@Override
	public void logError(String message, Throwable error) {
		Log.e(TAG,message,error);
	}

	@Override
	public void logWarn(String message) {
		Log.w(TAG,message);
	}

	@Override
	public void logDebug(String message) {
		Log.d(TAG,message);
	}

	/**
	 * The ping is posted rather than run inline, so wake-lock fields are only changed on the
	 * handler's thread.
	 */
	public void notifyPlaybackActivity()
	{
		_timerFuncHandler.post(_pingActivityLockFuncInThread);
	}

	/**
	 * Runs every 15 s while the lock is held. Once more than 30 s have passed since the last ping,
	 * it releases the lock, clears the time and stops rescheduling. Example with one ping at t=0:
	 * the check at 15 s sees 15 s and reschedules, the check at 30 s sees 30 s, which is not more
	 * than 30, and reschedules, and the check at 45 s releases, so the lock outlives the last
	 * activity by up to 45 s.
	 */
	private Runnable _activityLockTimerFunc = new Runnable() {
		@Override public void run() {
			if (_wakeLock == null || _lastActivityLockTime == null)
			{
				// not inited, or getting tramped by another thread
				return;
			}

			// Releasing and clearing the time here ends the timer chain; the next ping acquires
			// the lock again and starts a new chain.
			if (new Date().getTime() - _lastActivityLockTime.getTime() > 30000)
			{
				if (_wakeLock != null)
				{
					try{
						if( _wakeLock.isHeld())
						{
							_wakeLock.release();
							Log.i(TAG, "released wake lock");
						}
					}
					catch(RuntimeException e)
					{
						Log.e(TAG, "failed to release wake lock", e);
					}
				}
				_lastActivityLockTime = null;
				return;
			}

			_timerFuncHandler.postDelayed(_activityLockTimerFunc, 15000);
		}
	};

	/**
	 * Each ping refreshes the activity time. The timer is started only when a lock that was not
	 * held is acquired, so one timer chain runs per held period. If acquire throws, no timer is
	 * started and the next ping tries again.
	 */
	private Runnable _pingActivityLockFuncInThread = new Runnable() {
		@Override public void run() {
			if (_wakeLock == null)
			{
				// not inited, or getting tramped by another thread
				return;
			}

			_lastActivityLockTime = new Date();

			if (_wakeLock != null && !_wakeLock.isHeld()){
				try{
					_wakeLock.acquire();
					Log.i(TAG, "acquired wake lock");
				}
				catch(RuntimeException e)
				{
					Log.e(TAG, "failed to acquire wake lock", e);
					return;
				}


				_timerFuncHandler.postDelayed(_activityLockTimerFunc, 15000);
			}
		}
	};

	private native static void raatOutputAudioFocusChange(long callbackUserdata, int focusChange);

	/**
	 * Flutter, native code and the transport are told in that order. Gain is reported as "ended"
	 * because it closes an interruption, the three loss kinds as "started" plus their kind, and
	 * any other code as "unknown".
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		Log.d(TAG, "onAudioFocusChange: " + focusChange);
		if (_channel != null) {
			String evtType = "unknown";
			switch (focusChange) {
				case android.media.AudioManager.AUDIOFOCUS_GAIN:
					evtType = "ended";
					break;
				case android.media.AudioManager.AUDIOFOCUS_LOSS:
					evtType = "started+permanent";
					break;
				case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					evtType = "started+transient";
					break;
				case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					evtType = "started+transient+duck";
					break;
			}
			_channel.invokeMethod("onInterruption", evtType);
		}
		if (_outputCallbackUserdata != 0) {
			raatOutputAudioFocusChange(_outputCallbackUserdata, focusChange);
		}

		_transportInterface.onAudioFocusChange(focusChange);
	}

	public void raatSetOutputCallbackUserdata(long userdata)
	{
		_outputCallbackUserdata = userdata;
	}

	/**
	 * Clears only when the pointer matches, so a late clear from an earlier native output cannot
	 * remove a newer registration.
	 */
	public void raatClearOutputCallbackUserdata(long userdata)
	{
		if (_outputCallbackUserdata == userdata)
		{
			_outputCallbackUserdata = 0;
		}
	}

	private native static void raatOutputDevicesChanged(long callbackUserdata);
	private native static void raatOutputSetDefaultValues(long callbackUserdata, int rate, int burstSize, int type);
	private native static void raatOutputSetDeviceId(long callbackUserdata, int deviceId);

	/**
	 * Reads the device's preferred output sample rate and frames per buffer as strings and parses
	 * them. Both are always logged, but they are passed to native code, tagged as 16-bit PCM, only
	 * when an output pointer is set.
	 */
	private void updateOutputDefaultValues()
	{
		if (_audio_manager != null)
		{
			String rate = _audio_manager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String burstSize = _audio_manager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

			int rateValue = Integer.parseInt(rate);
			int burstSizeValue = Integer.parseInt(burstSize);

			Log.d(TAG, "default rate: " + rateValue);
			Log.d(TAG, "default burst size: " + burstSizeValue);

			if (_outputCallbackUserdata != 0)
			{
				raatOutputSetDefaultValues(_outputCallbackUserdata, rateValue, burstSizeValue, android.media.AudioFormat.ENCODING_PCM_16BIT);
			}
		}
	}

	/**
	 * Defaults are pushed before the device-change notice, so native code sees the new values when
	 * it reacts.
	 */
	private void outputDevicesChanged()
	{
		updateOutputDefaultValues();
		if (_outputCallbackUserdata != 0)
			raatOutputDevicesChanged(_outputCallbackUserdata);
	}

	private native static void nativeInit(Object raatAudioRef);

	private native static void volumeStateChanged(long callbackUserdata);

	/**
	 * There is no separate clear method; setting 0 stops volume notifications.
	 */
	public void raatSetVolumeStateCallbackUserdata(long userdata)
	{
		_volumeStateCallbackUserdata = userdata;
	}

	/**
	 * Called by VolumeObserver for any observed settings change; native code re-reads the volume
	 * through the getters below.
	 */
	@Override
	public void volumeChanged() {
		Log.d(TAG, "volumeChanged");
		if (_volumeStateCallbackUserdata != 0)
		{
			volumeStateChanged(_volumeStateCallbackUserdata);
		}
	}

	/**
	 * Without a manager the getters report a range of 0 to 100 with volume 0 and unmuted, so
	 * callers still get usable numbers after uninitialise.
	 */
	public int raatGetMinVolume()
	{
		final android.media.AudioManager audioManager = _audio_manager;
		if (audioManager == null)
		{
			return 0;
		}

		return audioManager.getStreamMinVolume(android.media.AudioManager.STREAM_MUSIC);
	}

	public int raatGetMaxVolume()
	{
		final android.media.AudioManager audioManager = _audio_manager;
		if (audioManager == null)
		{
			return 100;
		}

		return audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
	}

	public int raatGetVolume()
	{
		final android.media.AudioManager audioManager = _audio_manager;
		if (audioManager == null)
		{
			return 0;
		}

		return audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
	}

	/**
	 * The change is posted to the main looper. The manager is read inside the runnable because it
	 * may be cleared between posting and running. Flags of 0 show no system volume UI. Native code
	 * is told afterwards so it can read the new level.
	 */
	public void raatSetVolume(final int volume)
	{
		android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				final android.media.AudioManager audioManager = _audio_manager;
				if (audioManager != null)
				{
					audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume, 0);
					if (_volumeStateCallbackUserdata != 0)
					{
						volumeStateChanged(_volumeStateCallbackUserdata);
					}
				}
			}
		});
	}

	/**
	 * Uses ADJUST_MUTE or ADJUST_UNMUTE on the music stream, so the stored volume level is kept,
	 * then notifies native code the same way as raatSetVolume.
	 */
	public void raatSetMute(final boolean muted)
	{
		android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				final android.media.AudioManager audioManager = _audio_manager;
				if (audioManager != null)
				{
					audioManager.adjustStreamVolume(
							android.media.AudioManager.STREAM_MUSIC,
							muted ? android.media.AudioManager.ADJUST_MUTE : android.media.AudioManager.ADJUST_UNMUTE, 0);
					if (_volumeStateCallbackUserdata != 0)
					{
						volumeStateChanged(_volumeStateCallbackUserdata);
					}
				}
			}
		});
	}

	public boolean raatGetIsMuted()
	{
		final android.media.AudioManager audioManager = _audio_manager;
		if (audioManager == null)
		{
			return false;
		}

		return audioManager.isStreamMute(android.media.AudioManager.STREAM_MUSIC);
	}

	/**
	 * With no silence player the start is only recorded and replayed by initialise. Otherwise
	 * silence is stopped before the transport enters AAudio foreground.
	 */
	public void raatStartForeground()
	{
		if (_silencePlayer == null)
			_pendingStartForeground = true;
		else
		{
			_silencePlayer.stop();
			_transportInterface.raatStartForeground(OutputType.AAUDIO);
		}
	}

	/**
	 * Always tells the transport, even when there is no silence player to stop.
	 */
	public void raatStopForeground()
	{
		if (_silencePlayer != null)
			_silencePlayer.stop();

		_transportInterface.raatStopForeground(OutputType.AAUDIO);
	}

	/**
	 * Silence playback starts before the transport enters USB foreground. A missing player defers
	 * the start, and initialise rebuilds the player before replaying it.
	 */
	public void raatStartForegroundUSB() {
		Log.i(TAG, "raatStartForegroundUSB called");

		if (_silencePlayer == null) {
			Log.i(TAG, "raatStartForegroundUSB: silence player is null, setting _pendingStartForegroundUSB to true");
			_pendingStartForegroundUSB = true;
		} else {
			Log.i(TAG, "raatStartForegroundUSB: silence player is not null, starting silence player and transport interface");
			_silencePlayer.start();
			_transportInterface.raatStartForeground(OutputType.USB);
		}
	}

	/**
	 * Mirrors raatStopForeground for USB: silence is stopped if present, and the transport is
	 * always told to leave the USB foreground.
	 */
	public void raatStopForegroundUSB()
	{
		if (_silencePlayer != null)
			_silencePlayer.stop();

		_transportInterface.raatStopForeground(OutputType.USB);
	}
}
