package app.carconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belvolix.androidauto.roon_android_auto_native.RoonMediaLibraryService;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidAutoResetter {
    public static final AndroidAutoResetter instance = new AndroidAutoResetter();

    /**
     * Re-enables the service only when it was explicitly disabled; enabled or default states are
     * left exactly as they are.
     */
    public final void resetServiceState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ComponentName componentName = new ComponentName(context, RoonMediaLibraryService.class);
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only act when the service is explicitly disabled (COMPONENT_ENABLED_STATE_DISABLED)
            if (packageManager.getComponentEnabledSetting(componentName) != 2) {
                return;
            }
            // Back to COMPONENT_ENABLED_STATE_DEFAULT, with DONT_KILL_APP
            packageManager.setComponentEnabledSetting(componentName, 0, 1);
            Log.i("SampleApp; AaSession", "reset the disabled Android Auto service to its manifest default");
        } catch (RuntimeException e) {
            Log.w("SampleApp; AaSession", "could not reset the Android Auto service state", e);
        }
    }
}
