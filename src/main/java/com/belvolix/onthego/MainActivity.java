package com.belvolix.onthego;

import android.app.Activity;
import android.os.Bundle;

import androidauto.pigeon.EngineHost;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The launcher activity. It shows the app's shared engine: it takes one reference from the app in
 * onCreate and hands it back in onDestroy, and while it lives the engine's plug-ins are bound to it.
 */
public final class MainActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.engine = ((EngineHost) getApplication()).getEngine();
        if (this.engine != null) {
            this.engine.getActivityControlSurface().attachToActivity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.engine != null) {
            this.engine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        FlutterEngine shown = this.engine;
        this.engine = null;
        if (shown != null) {
            shown.getActivityControlSurface().detachFromActivity();
            ((EngineHost) getApplication()).returnEngine(shown);
        }
        super.onDestroy();
    }
}
