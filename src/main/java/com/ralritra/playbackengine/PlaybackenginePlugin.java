/*
 * Bridges a Dart method channel to Android audio services: USB audio devices, system volume, audio
 * output tracking, and a native playback engine driven through RAATTransport and RAATAudio, with a
 * foreground RAATService showing the track notification. Only the instance that wins the
 * process-wide NativeAudioOwner claim in onAttachedToEngine builds anything; for any other
 * instance the lifecycle callbacks build nothing and onDetachedFromEngine returns early. Engine
 * attach creates the transport, audio and channel. Activity attach builds the USB manager, volume
 * observer, output tracker and permissions listener. Each detach path calls teardownAudio and
 * commonCleanup, which act only once no activity, engine or service remains attached.
 * SessionCoordinator receives the Android actions it needs through the SessionActions callbacks
 * wired in the constructor.
 */
package com.ralritra.playbackengine;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.service.ServiceAware;
import io.flutter.embedding.engine.plugins.service.ServicePluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class PlaybackenginePlugin
    implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware,
        VolumeObserver.VolumeChangeListener,
        ServiceAware,
        AutoConnectionDetector.CarConnectionCallback,
        RAATService.Callback,
        RAATTransport.ShowMessageCallback {
  static {
    // Runs at class initialisation, so the native library is loaded before any native method of
    // this class can run; a load failure surfaces as UnsatisfiedLinkError when the class is first
    // used.
    System.loadLibrary("playbackengine_wrappers");
  }

  private static String TAG = "RoonArc; PBERAATPlugin";
  static final String METHOD_CALL_LOG_USB_DEVICES = "logUSBDevices";
  static final String METHOD_CALL_DETECT_USB_AUDIO_DEVICES = "detectUSBAudioDevices";
  static final String METHOD_CALL_CONFIGURE_USB_AUDIO = "configureUSBAudio";
  static final String METHOD_CALL_REQUEST_USB_AUDIO_PERMISSION = "requestUSBAudioPermission";
  static final String METHOD_CALL_GET_USB_AUDIO_DEVICE_INFORMATION =
      "getUSBAudioDeviceInformation";
  static final String METHOD_CALL_OPEN_USB_DEVICE = "openUSBDevice";
  static final String METHOD_CALL_CLOSE_USB_DEVICE = "closeUSBDevice";
  /**
   * onMethodCall checks membership here to reject USB calls before the USB manager exists and to
   * hand the manager the channel before dispatch.
   */
  static final HashSet<String> USB_METHOD_CALL_TYPES =
      new HashSet<String>(
          Arrays.asList(
              METHOD_CALL_LOG_USB_DEVICES,
              METHOD_CALL_DETECT_USB_AUDIO_DEVICES,
              METHOD_CALL_CONFIGURE_USB_AUDIO,
              METHOD_CALL_REQUEST_USB_AUDIO_PERMISSION,
              METHOD_CALL_GET_USB_AUDIO_DEVICE_INFORMATION,
              METHOD_CALL_OPEN_USB_DEVICE,
              METHOD_CALL_CLOSE_USB_DEVICE));

  /**
   * Calls named here are rejected with error "-1" while no volume observer exists.
   */
  static final HashSet<String> VOLUME_METHOD_CALL_TYPES =
      new HashSet<String>(Arrays.asList("setVolume", "getVolume", "isMuted"));

  /**
   * Set only by an owning instance in onAttachedToEngine and cleared in onDetachedFromEngine; the
   * service callbacks, commonInitialization and markRaatServiceStarted's callers depend on it
   * being set.
   */
  private FlutterPlugin.FlutterPluginBinding _flutterPluginBinding = null;

  /**
   * Created in onAttachedToActivity, destroyed and nulled in commonCleanup.
   */
  USBManager _usbManager = null;
  /**
   * Built or reused in onAttachedToActivity, replaced in onAttachedToService, destroyed in
   * commonCleanup.
   */
  AudioOutputTracker _audioOutputTracker = null;
  private MethodChannel _channel;
  private Activity _activity;
  private ActivityPluginBinding _activityPluginBinding;
  private PlaybackenginePluginPermissionsListener _permissionsListener;
  private VolumeObserver _volumeObserver;
  AutoConnectionDetector _autoConnectionDetector = null;

  /**
   * Created before _raatAudio, which is constructed around it; destroyed on engine detach or
   * finalize.
   */
  RAATTransport _raatTransport;
  RAATAudio _raatAudio;

  /**
   * Makes commonInitialization run once until commonCleanup resets it.
   */
  private boolean initialised = false;

  /**
   * These three flags, together with the engine attachment held by _raatServiceBinding, decide
   * whether teardownAudio and commonCleanup proceed.
   */
  private boolean attachedToActivity = false;
  private boolean attachedToService = false;
  /**
   * Tracked so onTaskRemoved can tell the session whether a car is connected.
   */
  private boolean connectedToCar = false;

  // True only when this instance holds the process-wide native-audio claim
  // (see NativeAudioOwner); otherwise the plugin stays inert.
  private boolean _ownsNative = false;

  // Session coordination; this class only injects the Android actions.
  private final SessionCoordinator _session;

  // Binds to and controls RAATService.
  private final RAATServiceBinding _raatServiceBinding;

  /**
   * Main-looper handler, so the stop timeout always runs on the main thread.
   */
  private final Handler _mainHandler = new Handler(Looper.getMainLooper());
  // Posted as the stop timeout on the main handler; runs onStopTimeout.
  private final Runnable _taskRemovedFallback = () -> onStopTimeout();

  /**
   * Both helpers get callbacks that reach the Flutter binding only when invoked, so constructing
   * them before onAttachedToEngine is fine.
   */
  public PlaybackenginePlugin() {
    _session = new SessionCoordinator(new SessionActions() {
      @Override public void acquireHold() {
        // The hold host is the application object only if it implements PlaybackEngineHoldHost;
        // otherwise hold and release are no-ops.
        PlaybackEngineHoldHost host = playbackEngineHoldHost();
        if (host != null) host.acquirePlaybackEngineHold();
      }
      @Override public void armStopTimeout() {
        // Fires onStopTimeout STOP_TIMEOUT_MS after arming unless cancelled. Arming twice without a
        // cancel queues two runs.
        _mainHandler.postDelayed(_taskRemovedFallback, SessionCoordinator.STOP_TIMEOUT_MS);
      }
      @Override public void cancelStopTimeout() { _mainHandler.removeCallbacks(_taskRemovedFallback); }
      @Override public void log(String m) { PBELog.i(TAG, m); }
      @Override public void releaseHold() {
        PlaybackEngineHoldHost host = playbackEngineHoldHost();
        if (host != null) host.releasePlaybackEngineHold();
      }
      @Override public void removeNotification() {
        _raatServiceBinding.removeNotification();
      }
      // Routed through onTransportEvent, so the stop is dropped unless the engine is attached and
      // a transport exists.
      @Override public void sendStopCommand() { onTransportEvent("stop"); }
      @Override public void stopOutput() {
        RAATTransport transport = _raatTransport;
        if (transport == null) return;
        // Teardown failures, including a missing native symbol, are logged rather than thrown, so
        // the session keeps going.
        try {
          transport.platformTeardown();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
          Log.e(TAG, "stopOutput: platformTeardown failed", e);
        }
      }
      // Goes through the outer teardownAudio, so the attachment checks still apply.
      @Override public void teardownAudio() { PlaybackenginePlugin.this.teardownAudio(); }
    });

    // bind, unbind and start dereference _flutterPluginBinding unchecked; they must only be called
    // while the engine binding is set.
    _raatServiceBinding = new RAATServiceBinding(this, new RAATServiceBinding.ServiceControl() {
      @Override public boolean bind(ServiceConnection connection) {
        Context ctx = _flutterPluginBinding.getApplicationContext();
        // BIND_AUTO_CREATE creates the service if it is not running; the bindService result is
        // passed back to the binding helper.
        return ctx.bindService(raatServiceIntent(ctx), connection, Context.BIND_AUTO_CREATE);
      }
      @Override public void unbind(ServiceConnection connection) {
        _flutterPluginBinding.getApplicationContext().unbindService(connection);
      }
      @Override public void start() {
        Context ctx = _flutterPluginBinding.getApplicationContext();
        // A service started this way must promote itself with startForeground within the
        // platform's time limit or the system stops it.
        ctx.startForegroundService(raatServiceIntent(ctx));
      }
      @Override public void logInfo(String m) { PBELog.i(TAG, m); }
      @Override public void logError(String m, Throwable e) {
        if (e == null) PBELog.e(TAG, m); else PBELog.e(TAG, m, e);
      }
    });
  }

  /**
   * Returns null before engine attach and after detach, which makes both host lookups below return
   * null too.
   */
  private Context applicationContext() {
    return _flutterPluginBinding != null ? _flutterPluginBinding.getApplicationContext() : null;
  }

  private CarConnectionHost carConnectionHost() {
    Context ctx = applicationContext();
    // instanceof is false for null, so a missing context and an application that does not
    // implement the interface both give null.
    return ctx instanceof CarConnectionHost ? (CarConnectionHost) ctx : null;
  }

  private PlaybackEngineHoldHost playbackEngineHoldHost() {
    Context ctx = applicationContext();
    return ctx instanceof PlaybackEngineHoldHost ? (PlaybackEngineHoldHost) ctx : null;
  }

  /**
   * Bind and start share this intent, so the service always sees the same action.
   */
  private static Intent raatServiceIntent(Context ctx) {
    Intent intent = new Intent(ctx, RAATService.class);
    intent.setAction("START_TO_SHOW_NOTIFICATION");
    return intent;
  }

  private void onStopTimeout() {
    // Passes the activity attachment as it is when the timeout fires, not when it was armed.
    _session.onStopTimeout(attachedToActivity);
  }

  // Shows the track notification once the session has handled the play state
  // and now-playing metadata is present.
  @Override
  public void showMessage(JSONObject msg, Bitmap artwork) {
    // Drops messages while the engine is detached or when there is no message at all.
    if (!_raatServiceBinding.isEngineAttached() || msg == null) return;
    JSONObject nowPlaying = msg.optJSONObject("now_playing");
    // The state defaults to null and is_play_allowed to false when absent; a true result means the
    // session handled the message and no notification is shown.
    if (_session.onPlayState(msg.optString("state", null),
                             msg.optBoolean("is_play_allowed", false),
                             nowPlaying != null)) {
      return;
    }
    // Attachment is checked again after the session call, so the track is shown only if the engine
    // is still attached.
    if (!_raatServiceBinding.isEngineAttached()) return;
    if (nowPlaying == null) {
      Log.d(TAG, "missing nowPlaying info; ignoring (message: " + msg + " )");
      return;
    }
    _raatServiceBinding.showTrack(msg, artwork);
    // After the track is shown, the binding decides whether the service still needs the
    // ACTION_MARK_STARTED start.
    if (_raatServiceBinding.needsStartedMark()) {
      markRaatServiceStarted();
    }
  }

  /**
   * Sends ACTION_MARK_STARTED through startService; the platform can refuse a background start
   * with IllegalStateException, and both failures are logged instead of propagated.
   */
  private void markRaatServiceStarted() {
    if (_flutterPluginBinding != null) {
      Context context = _flutterPluginBinding.getApplicationContext();
      final Intent markStartedIntent = new Intent(context, RAATService.class);
      markStartedIntent.setAction(RAATService.ACTION_MARK_STARTED);
      try {
        context.startService(markStartedIntent);
      } catch (IllegalStateException e) {
        Log.e(TAG, "could not re-mark the service started (1)", e);
      } catch (SecurityException e) {
        Log.e(TAG, "could not re-mark the service started (2)", e);
      }
    }
  }

  /**
   * Static entry that passes a messenger to the same process-wide NativeAudioOwner that
   * onAttachedToEngine later claims from.
   */
  public static void designateNativeAudioHost(BinaryMessenger messenger) {
    NativeAudioOwner.PROCESS.designateHost(messenger);
  }

  /**
   * Builds the listener only when none exists, since onDetachedFromActivity nulls it. It receives
   * the application context and the current activity and is registered with the given binding on
   * every call.
   */
  private void initializeActivityListener(ActivityPluginBinding activityPluginBinding) {
    Log.d("PERMISSIONS", "Adding listener");
    if (_permissionsListener == null) {
      _permissionsListener = new PlaybackenginePluginPermissionsListener();
      _permissionsListener.setContext(_flutterPluginBinding.getApplicationContext());
      _permissionsListener.setActivity(_activity);
      linkActivityListenerToAudioOutputTracker();
    }

    activityPluginBinding.addRequestPermissionsResultListener(_permissionsListener);
  }

  /**
   * Links in both directions only when both objects exist. getCurrentAudioOutputDevice calls it
   * again so a tracker rebuilt in onAttachedToService gets linked to an existing listener.
   */
  private void linkActivityListenerToAudioOutputTracker() {
    if (_permissionsListener != null && _audioOutputTracker != null) {
      _audioOutputTracker.setBluetoothAliasGetter(_permissionsListener);
      _permissionsListener.setBluetoothAliasSetter(_audioOutputTracker);
    }
  }

  /**
   * Each side is cleared on its own, so either object may already be null.
   */
  private void unlinkActivityListenerToAudioOutputTracker() {
    if (_audioOutputTracker != null) {
      _audioOutputTracker.setBluetoothAliasGetter(null);
    }
    if (_permissionsListener != null) {
      _permissionsListener.setBluetoothAliasSetter(null);
    }
  }

  private static native void destroyPlaybackEngine();

  private void teardownAudio() {
    // Native audio is shut down only once no activity, engine or service is attached, and then
    // only by the instance that holds the process claim.
    if (!attachedToActivity && !_raatServiceBinding.isEngineAttached() && !attachedToService) {
      // Only the process-wide owner shuts the native audio down.
      NativeAudioOwner.PROCESS.releaseIfOwner(this, this::shutDownNativeAudio);
    } else {
      Log.i(TAG, "teardownAudio: still attached; leaving output running");
    }
  }

  /**
   * Shutdown order: the audio begins shutting down, then the transport's platform side is torn
   * down, then the audio is uninitialised and dropped. The transport object itself is kept until
   * onDetachedFromEngine or finalize.
   */
  private void shutDownNativeAudio() {
    if (_raatAudio != null) {
      _raatAudio.beginShutdown();
    }
    if (_raatTransport != null) {
      try {
        _raatTransport.platformTeardown();
      } catch (RuntimeException | UnsatisfiedLinkError e) {
        Log.e(TAG, "platformTeardown failed", e);
      }
    }
    if (_raatAudio != null) {
      _raatAudio.uninitialise();
      _raatAudio = null;
    }
  }

  /**
   * Runs on every onMethodCall and does nothing after the first success. The observer is
   * registered on Settings.System with descendants included, so system setting changes reach
   * volumeChanged.
   */
  public void commonInitialization() {
    if (initialised) return;

    Context applicationContext = _flutterPluginBinding.getApplicationContext();

    if (_volumeObserver == null) {
      _volumeObserver = new VolumeObserver(applicationContext, new Handler(Looper.getMainLooper()), this);

      ContentResolver contentResolver = applicationContext.getContentResolver();
      contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, _volumeObserver);
    }

    // Without an activity, the volume stream is bound later by onAttachedToActivity or
    // openUSBDevice.
    if (_activity != null) {
      _volumeObserver.initVolumeControlStream(_activity);
    }

    initialised = true;
  }

  /**
   * Does nothing while any activity, engine or service attachment remains. Otherwise it destroys
   * the volume observer, USB manager and output tracker and clears initialised, so the next method
   * call rebuilds the observer.
   */
  public void commonCleanup() {
    if (attachedToActivity
        || _raatServiceBinding.isEngineAttached()
        || attachedToService) {
      Log.i(TAG, "cleanup aborted");
      return;
    }

    if (_volumeObserver != null) {
      _volumeObserver.destroy();
      _volumeObserver = null;
    }

    if (_usbManager != null) {
      _usbManager.destroy();
      _usbManager = null;
    }

    if (_audioOutputTracker != null) {
      _audioOutputTracker.destroy();
      _audioOutputTracker = null;
    }

    // Stops log forwarding over the channel; onMethodCall re-initialises logging if it is no
    // longer initialised.
    PBELog.clear(_channel);

    initialised = false;
  }

  @Override
  public void notifyPlaybackActivity() {
    if (_raatAudio != null) _raatAudio.notifyPlaybackActivity();
  }

  @Override
  public void requestStartForeground(JSONObject msg, Bitmap artwork) {
    // Foreground requests reuse the notification path, including its session and attachment
    // checks.
    showMessage(msg, artwork);
  }

  @Override
  public void requestStopForeground() {
    _raatServiceBinding.requestStopForeground();
  }

  @Override
  public void setMediaSessionActive(boolean active) {
    _raatServiceBinding.setSessionActive(active);
  }

  /**
   * The seek position is forwarded to Dart only while the engine is attached and a channel exists.
   * It is posted to the main looper because channel invocations must run on the platform thread.
   */
  @Override
  public void onSeekEvent(long position) {
    PBELog.d(TAG, "onSeekEvent " + position);
    if (_raatServiceBinding.isEngineAttached()) {
      if (_channel != null) {
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("position", position);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
            () -> {
              _channel.invokeMethod("onSeekFromNotification", arguments);
            });
      }
    }
  }

  @Override
  public void onTransportEvent(String event) {
    PBELog.d(TAG, "onTransportEvent " + event);
    // Transport button events go to the native transport only while the engine is attached and the
    // transport exists; otherwise they are dropped.
    if (_raatServiceBinding.isEngineAttached() && _raatTransport != null) {
      _raatTransport.onTransportButton(event);
    }
  }

  @Override
  public void onTaskRemoved() {
    PBELog.i(TAG, "onTaskRemoved");
    // The session decides what to do on task removal from the car state, the optional car host and
    // whether an activity is attached.
    _session.onTaskRemoved(connectedToCar, carConnectionHost(), attachedToActivity);
  }

  /**
   * Each call first ensures logging and common initialisation. A USB call is rejected with error
   * "-1" until onAttachedToActivity has created the USB manager. For example, "openUSBDevice"
   * before any activity attach fails, while "getVolume" works because commonInitialization creates
   * the volume observer.
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (!PBELog.isInitialised()) {
      PBELog.init(_channel);
    }
    commonInitialization();

    PBELog.d(TAG, "onMethodCall " + call.method);

    if (USB_METHOD_CALL_TYPES.contains(call.method)) {
      if (_usbManager == null) {
        result.error(
            "-1", "PlaybackenginePlugin not yet initialised - USB Manager not instantiated", null);
        return;
      }
      // The USB manager receives the channel on the first USB call that finds it without one.
      if (!_usbManager.hasMethodChannel()) {
        _usbManager.setMethodChannel(_channel);
      }
    }

    if (VOLUME_METHOD_CALL_TYPES.contains(call.method)) {
      if (_volumeObserver == null) {
        result.error("-1", "PlaybackenginePlugin not yet initialised - volume observer not instantiated", null);
        return;
      }
    }

    if (_channel == null) {
      Log.w(TAG, "null channel");
    }
    // The cases match literal strings that equal the constants above, so a renamed constant must
    // also be renamed here.
    switch (call.method) {
      case "openUSBDevice":
        {
          // After the device opens, the volume control stream is bound to the activity again.
          result.success(_usbManager.openUSBDevice((String) call.argument("devName")));

          if (_volumeObserver != null && _activity != null) {
            _volumeObserver.initVolumeControlStream(_activity);
          }

          break;
        }
      case "getCurrentAudioOutputDevice":
        {
          // A missing tracker yields a status string through success, not an error.
          if (_audioOutputTracker == null) {
            result.success("AudioOutputTracker not ready");
          } else {
            linkActivityListenerToAudioOutputTracker();
            result.success(_audioOutputTracker.getCurrentOutput());
          }
          break;
        }
      case "logUSBDevices":
        {
          _usbManager.logUSBDevices();
          _usbManager.logUSBAudioDevices();
          result.success(true);
          break;
        }
      case "requestUSBAudioPermission":
        {
          // Reports that the request was made; the grant itself arrives later.
          String devName = call.argument("devName");
          // Reports that the request was made; the grant itself arrives later.
          _usbManager.requestPermission(devName);
          result.success(true);
          break;
        }
      case "closeUSBDevice":
        {
          String devName = call.argument("devName");
          _usbManager.closeUSBDevice(devName);
          result.success(true);
          break;
        }
      case "getUSBAudioDeviceInformation":
        {
          String devName = call.argument("devName");
          result.success(_usbManager.getUSBAudioDeviceInformation(devName));
          break;
        }
      case "configureUSBAudio":
        {
          Boolean enable = call.argument("enable");
          _usbManager.configureUSBAudio(enable);
          result.success(true);
          break;
        }
      case "detectUSBAudioDevices":
        {
          _usbManager.detectUSBAudioDevices();
          result.success(true);
          break;
        }
      case "setVolume":
        {
          // The "volume" argument must arrive as a Dart double, since it is cast to Double.
          result.success(_volumeObserver.setVolume((Double) call.argument("volume")));
          break;
        }
      case "getVolume":
        {
          result.success(_volumeObserver.getVolume());
          break;
        }
      case "isMuted":
        {
          result.success(_volumeObserver.isMuted());
          break;
        }
      case "prepareForRAATDeviceChange":
        {
          // Returns false without touching audio while RAATService is not connected.
          if (!_raatServiceBinding.isConnected()) {
            result.success(false);
            break;
          } else {
            // "aaudio" must be present, because unboxing a missing Boolean throws.
            boolean useAAudio = (Boolean) call.argument("aaudio");
            if (useAAudio) {
              if (_raatAudio != null) {
                Log.i(TAG, "prepareForRAATDeviceChange: destroy raat audio");
                // The same RAATAudio object is uninitialised and then initialised again with the
                // current channel rather than replaced.
                _raatAudio.uninitialise();
              }
              Log.i(TAG, "prepareForRAATDeviceChange: reconstruct raat audio");
              Context applicationContext = _flutterPluginBinding.getApplicationContext();
              _raatAudio.initialise(applicationContext, _channel);
            } else if (_raatAudio != null) {
              // On the non-AAudio path only audio focus is reset.
              _raatAudio.resetFocus();
            }
          }
          result.success(true);
          break;
        }
      case "getPlatformVersion":
        {
          result.success("Android " + Build.VERSION.RELEASE + " sdk " + Build.VERSION.SDK_INT);
          break;
        }
      default:
        {
          // Unknown method names report notImplemented to Dart.
          result.notImplemented();
          break;
        }
    }
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    Log.i(TAG, "onAttachedToEngine");

    // Only the process-wide native-audio owner sets up native audio; any other
    // engine stays inert.
    _ownsNative = NativeAudioOwner.PROCESS.claim(this, flutterPluginBinding.getBinaryMessenger());
    if (!_ownsNative) {
      Log.i(TAG, "onAttachedToEngine: not the native audio owner; staying inert");
      return;
    }

    // Marks the engine attached before anything else is built, so teardownAudio and commonCleanup
    // abort while setup proceeds.
    _raatServiceBinding.attachEngine();

    _flutterPluginBinding = flutterPluginBinding;
    _raatTransport = new RAATTransport(this);
    // RAATAudio is built on the transport, so the transport must exist first.
    _raatAudio = new RAATAudio(_raatTransport);

    final Context applicationContext = _flutterPluginBinding.getApplicationContext();

    // The channel name must match the one used on the Dart side.
    _channel = new MethodChannel(_flutterPluginBinding.getBinaryMessenger(), "com.ralritra.playbackengine/channel");
    _channel.setMethodCallHandler(this);
    PBELog.init(_channel);

    // Initialised only after the channel exists, because it receives that channel.
    _raatAudio.initialise(applicationContext, _channel);

    _autoConnectionDetector = new AutoConnectionDetector(applicationContext);
    _autoConnectionDetector.registerCarConnectionReceiver(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    Log.i(TAG, "onDetachedFromEngine");

    // A non-owner engine must not tear down the process's native audio.
    if (!_ownsNative) return;

    // Detaching the engine first lets teardownAudio and commonCleanup proceed, though both still
    // abort while an activity or service is attached.
    _raatServiceBinding.detachEngine();
    teardownAudio();
    commonCleanup();

    _session.onEngineDetached();
    _raatServiceBinding.releaseService();
    if (_raatTransport != null) {
      _raatTransport.destroy();
      _raatTransport = null;
    }
    _flutterPluginBinding = null;
    _activity = null;
    _activityPluginBinding = null;
    // Logging is cleared before the channel reference is dropped and its handler removed.
    PBELog.clear(_channel);
    _channel.setMethodCallHandler(null);
    _channel = null;
    if (_autoConnectionDetector != null) {
      _autoConnectionDetector.unregisterCarConnectionReceiver();
      _autoConnectionDetector = null;
    }
    Log.i(TAG, "detached from engine");
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    if (!_ownsNative) return;

    // The activity flag is set before the session is told, so session actions triggered here see
    // an attached activity.
    attachedToActivity = true;
    Log.i(TAG, "onAttachedToActivity");

    _session.onActivityAttached();

    _activityPluginBinding = activityPluginBinding;
    _activity = activityPluginBinding.getActivity();

    // Cache components that depend on the current Activity

    Context applicationContext = applicationContext();
    // Without an engine binding the activity is recorded but no components are built.
    if (applicationContext == null) {
      Log.w(TAG, "onAttachedToActivity: no engine binding; nothing to build against");
      return;
    }
    if (_usbManager == null) {
      _usbManager = new USBManager(applicationContext);
    }

    // commonInitialization applies the same null check, so whichever runs first creates and
    // registers the observer.
    if (_volumeObserver == null) {
      _volumeObserver = new VolumeObserver(applicationContext, new Handler(Looper.getMainLooper()), this);

      ContentResolver contentResolver = applicationContext.getContentResolver();
      contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, _volumeObserver);
    }

    _volumeObserver.initVolumeControlStream(_activity);

    // Reuse the existing tracker or build and initialise a new one, then bind
    // the current channel to it.
    _audioOutputTracker = AttachReuse.reuseOrBuild(_audioOutputTracker,
        () -> new AudioOutputTracker(applicationContext),
        AudioOutputTracker::initialize,
        audioOutputTracker -> audioOutputTracker.setMethodChannel(_channel));

    // Runs after the tracker exists, so the new listener is linked to it straight away.
    initializeActivityListener(activityPluginBinding);
  }

  @Override
  public void onDetachedFromActivity() {
    if (!_ownsNative) return;

    // Cleared before teardownAudio so the attachment check no longer counts the activity.
    attachedToActivity = false;
    Log.i(TAG, "onDetachedFromActivity");

    teardownAudio();

    unlinkActivityListenerToAudioOutputTracker();

    // The listener is removed while the binding is still held, then dropped so the next attach
    // builds a new one.
    if (_permissionsListener != null && _activityPluginBinding != null) {
      _activityPluginBinding.removeRequestPermissionsResultListener(_permissionsListener);
      _permissionsListener = null;
    }

    commonCleanup();

    _activity = null;
    _activityPluginBinding = null;
    _session.onActivityDetached();
    Log.i(TAG, "detached from activity");
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
    attachedToActivity = true;
    Log.i(TAG, "onReattachedToActivityForConfigChanges");
    // A configuration-change reattach goes through the full attach path, reusing existing
    // components where it can.
    this.onAttachedToActivity(activityPluginBinding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    attachedToActivity = false;
    Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    // The full detach path runs; its teardown and cleanup still abort while the engine or service
    // is attached.
    this.onDetachedFromActivity();
  }

  /**
   * Reads volume and mute together and sends them to Dart as onVolumeChanged; the log shows volume
   * to three decimals, so 0.5 appears as 0.500.
   */
  @Override
  public void volumeChanged() {
    if (_volumeObserver != null) {
      final Map<String, Object> arguments = new HashMap<>();

      double volume = _volumeObserver.getVolume();
      boolean muted = _volumeObserver.isMuted();

      arguments.put("volume", volume);
      arguments.put("muted", muted);
      PBELog.d(TAG, String.format("volume changed event: %.3f muted:%b", volume, muted));

      if (_channel != null) {
        _channel.invokeMethod("onVolumeChanged", arguments);
      }
    }
  }

  @Override
  public void finalize() {
    // On collection, an owning instance clears all attachments first so teardownAudio's check
    // passes, then destroys the transport.
    if (_ownsNative) {
      attachedToActivity = false;
      _raatServiceBinding.detachEngine();
      attachedToService = false;
      teardownAudio();
      if (_raatTransport != null) {
        _raatTransport.destroy();
        _raatTransport = null;
      }
    }
  }

  @Override
  public void onAttachedToService(ServicePluginBinding binding) {
    Log.i(TAG, "onAttachedToService");
    // The log line is written before the owner check, so non-owners log too.
    if (!_ownsNative) return;
    attachedToService = true;
    _session.onServiceAttached();

    // Any tracker from the activity path is destroyed and replaced by a new one. It is not linked
    // to the permissions listener until getCurrentAudioOutputDevice runs.
    if (_audioOutputTracker != null) {
      _audioOutputTracker.destroy();
      _audioOutputTracker = null;
    }
    _audioOutputTracker = new AudioOutputTracker(_flutterPluginBinding.getApplicationContext());
    _audioOutputTracker.setMethodChannel(_channel);
    _audioOutputTracker.initialize();
  }

  @Override
  public void onDetachedFromService() {
    if (!_ownsNative) return;
    // Cleared before commonCleanup so the service no longer blocks cleanup.
    attachedToService = false;
    Log.i(TAG, "onDetachedFromService");
    _session.onServiceDetached();
    commonCleanup();
    Log.i(TAG, "detached from service");
  }

  @Override public void onCarConnected() {
    PBELog.i(TAG, "car connected");
    // The flag is updated before the session is notified; onTaskRemoved reads it later.
    connectedToCar = true;
    _session.onCarConnected();
  }
  @Override public void onCarDisconnected() {
    PBELog.i(TAG, "car disconnected");
    connectedToCar = false;
    _session.onCarDisconnected();
  }
}
