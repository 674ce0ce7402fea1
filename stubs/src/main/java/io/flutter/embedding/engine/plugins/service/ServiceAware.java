// Stand-in for the Flutter embedding's ServiceAware.
package io.flutter.embedding.engine.plugins.service;

public interface ServiceAware {
    void onAttachedToService(ServicePluginBinding binding);

    void onDetachedFromService();
}
