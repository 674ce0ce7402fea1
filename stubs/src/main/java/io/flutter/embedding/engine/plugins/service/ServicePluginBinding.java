// Stand-in for the Flutter embedding's ServicePluginBinding.
package io.flutter.embedding.engine.plugins.service;

import android.app.Service;

public interface ServicePluginBinding {
    Service getService();
}
