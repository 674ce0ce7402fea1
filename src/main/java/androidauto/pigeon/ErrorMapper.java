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
        // Several codes share a value: authentication, core and profile problems map to an expired
        // authentication; offline, connecting and browse failures map to an I/O error.
        switch (code) {
            case NOT_AUTHENTICATED:
            case NO_CORE:
            case NO_PROFILE:
                return SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED;
            case OFFLINE:
            case CONNECTING:
            case BROWSE_FAILED:
                return SessionError.ERROR_IO;
            case NOT_FOUND:
                return SessionError.ERROR_BAD_VALUE;
            case PLAYBACK_REJECTED:
                return SessionError.ERROR_INVALID_STATE;
            case SEARCH_UNAVAILABLE:
                return SessionError.ERROR_NOT_SUPPORTED;
            case UNKNOWN:
                return SessionError.ERROR_UNKNOWN;
            // Reached only by a constant with no case here; it throws instead of choosing a code.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
