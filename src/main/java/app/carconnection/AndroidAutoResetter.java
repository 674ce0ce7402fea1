/*
 * When the media library service component has been explicitly disabled, this puts it back to the
 * enabled state declared in the manifest. Other states are left alone, and the single shared
 * instance holds no state of its own.
 */
package app.carconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belvolix.androidauto.roon_android_auto_native.RoonMediaLibraryService;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidAutoResetter {
    public static final AndroidAutoResetter instance = new AndroidAutoResetter();

    public final void resetServiceState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ComponentName componentName = new ComponentName(context, RoonMediaLibraryService.class);
        PackageManager packageManager = context.getPackageManager();
        // Package manager failures arrive as runtime exceptions. They are logged as warnings and
        // swallowed, so the caller does not see them.
        try {
            // Only the explicitly disabled state is changed, so repeated calls leave an enabled or
            // default component as it is.
            if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return;
            }
            // DONT_KILL_APP keeps the running app process alive while the component state changes.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            Log.i("SampleApp; AaSession", "reset the disabled Android Auto service to its manifest default");
        } catch (RuntimeException e) {
            Log.w("SampleApp; AaSession", "could not reset the Android Auto service state", e);
        }
    }
}
