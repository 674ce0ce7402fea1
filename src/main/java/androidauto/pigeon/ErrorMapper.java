package androidauto.pigeon;

import androidx.annotation.NonNull;

import androidx.media3.session.SessionError;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Translates an [AndroidAutoError] into the `(code, message)` result handed to the session. */
public final class ErrorMapper {
    public static final ErrorMapper INSTANCE = new ErrorMapper();

    /** Maps an [AndroidAutoError] to [SessionError]; a null or blank message becomes empty. */
    @NonNull
    public final SessionError toResult(@NonNull AndroidAutoError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        final int code = toErrorCode(error.getCode());
        final String message = error.getDisplayMessage();
        // The result message is never null.
        return new SessionError(code, (message != null && !StringsKt.isBlank(message)) ? message : "");
    }

    /** Error code enum → numeric session error code. */
    public final int toErrorCode(@NonNull AndroidAutoErrorCode code) {
        // Several codes share a value: authentication, core and profile problems map to -102;
        // offline, connecting and browse failures map to -5.
        switch (code) {
            case NOT_AUTHENTICATED:
            case NO_CORE:
            case NO_PROFILE:
                return -102;
            case OFFLINE:
            case CONNECTING:
            case BROWSE_FAILED:
                return -5;
            case NOT_FOUND:
                return -3;
            case PLAYBACK_REJECTED:
                return -2;
            case SEARCH_UNAVAILABLE:
                return -6;
            case UNKNOWN:
                return -1;
            // Reached only by a constant with no case here; it throws instead of choosing a code.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
