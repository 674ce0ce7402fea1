package media

import android.os.Process
import androidx.media3.session.MediaSession

/**
 * Decides a controller's access: car hosts and this app itself get the library, other trusted
 * callers (system UI, assistants) the limited root, everyone else is rejected.
 */
object AccessPolicy {
    private val carHosts = setOf(
        "com.google.android.projection.gearhead",
        "com.google.android.carassistant",
        "com.android.car.media",
    )

    /** [allowAnyCaller] is set on automotive devices, where every controller is a car host. */
    fun resolve(controller: MediaSession.ControllerInfo, allowAnyCaller: Boolean): ControllerAccess = when {
        allowAnyCaller || controller.uid == Process.myUid() || controller.packageName in carHosts -> ControllerAccess.FULL
        controller.isTrusted -> ControllerAccess.LIMITED
        else -> ControllerAccess.REJECTED
    }
}
