// Stand-in for the Flutter embedding's ServiceControlSurface: a service using the engine attaches
// itself here, and its ServiceAware plug-ins get their ServicePluginBinding.
package io.flutter.embedding.engine.plugins.service;

import android.app.Service;

public interface ServiceControlSurface {
    /** lifecycle: the service's lifecycle; this stand-in does not observe it. */
    void attachToService(Service service, Object lifecycle, boolean isForeground);

    void detachFromService();
}
