// Stand-in for the Flutter embedding's FlutterEngine: it runs no Dart and draws nothing. It holds
// the DartExecutor (the in-process messenger), the plug-ins added to it, and hands each plug-in that
// same DartExecutor as its messenger, then the activity and the service attached through
// getActivityControlSurface() and getServiceControlSurface().
package io.flutter.embedding.engine;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.service.ServiceAware;
import io.flutter.embedding.engine.plugins.service.ServiceControlSurface;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine implements PluginRegistry, ActivityControlSurface, ServiceControlSurface {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    private Activity activity;
    private Service service;
    private boolean destroyed;

    /**
     * dartVmArgs and automaticallyRegisterPlugins are ignored here; the real engine registers the
     * generated plug-ins itself when the flag is true, so in this stub each plug-in arrives only
     * through getPlugins().add.
     */
    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return this;
    }

    public ServiceControlSurface getServiceControlSurface() {
        return this;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        // The check is by instance only, so a second plug-in object of the same class is attached
        // again; the real engine's registry skips any plug-in whose class is already registered.
        if (plugins.contains(plugin)) return;
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
        if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(binding());
        if (service != null && plugin instanceof ServiceAware) ((ServiceAware) plugin).onAttachedToService(() -> service);
    }

    @Override
    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin p : plugins) if (pluginClass.isInstance(p)) return true;
        return false;
    }

    @Override
    public void attachToActivity(Activity activity) {
        if (this.activity != null) detachFromActivity();
        this.activity = activity;
        for (FlutterPlugin p : plugins) if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(binding());
    }

    @Override
    public void detachFromActivity() {
        if (activity == null) return;
        for (FlutterPlugin p : plugins) if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        activity = null;
        permissionListeners.clear();
    }

    @Override
    public void attachToService(Service service, Object lifecycle, boolean isForeground) {
        if (this.service != null) detachFromService();
        this.service = service;
        for (FlutterPlugin p : plugins) if (p instanceof ServiceAware) ((ServiceAware) p).onAttachedToService(() -> service);
    }

    @Override
    public void detachFromService() {
        if (service == null) return;
        for (FlutterPlugin p : plugins) if (p instanceof ServiceAware) ((ServiceAware) p).onDetachedFromService();
        service = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener l : new ArrayList<>(permissionListeners))
            handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return handled;
    }

    private ActivityPluginBinding binding() {
        final Activity bound = activity;
        return new ActivityPluginBinding() {
            @Override public Activity getActivity() {
                return bound;
            }

            @Override public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
                permissionListeners.add(listener);
            }

            @Override public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
                permissionListeners.remove(listener);
            }
        };
    }

    public void destroy() {
        detachFromActivity();
        detachFromService();
        for (FlutterPlugin p : new ArrayList<>(plugins))
            p.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor));
        plugins.clear();
        destroyed = true;
    }
}
