package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import kotlin.text.Charsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-install HMAC-SHA256 signing and verification of canonical artwork URI strings. The
 * signature is the URL-safe Base64 (no padding, no wrap) of the first 16 MAC bytes and is
 * compared in constant time. The secret is kept in the `aa-artwork-state` prefs under `uriSecret`.
 */
public final class ArtworkUriSigner {
    public static final ArtworkUriSigner INSTANCE = new ArtworkUriSigner();

    /**
     * Null until bind runs; signing then throws and verify returns false.
     */
    @Nullable public static volatile SecretKeySpec secretKey;

    /** Per-thread Mac, since Mac is not thread-safe; rebuilt when the key changes. */
    public static final ThreadLocal<MacHolder> macCache = new ThreadLocal<MacHolder>();

    /**
     * Loads the stored secret, or generates and stores a new one when none is stored or the
     * stored one is unreadable or not 32 bytes. Returns true when a stored secret was replaced.
     */
    public final synchronized boolean bind(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final SharedPreferences prefs = context.getSharedPreferences("aa-artwork-state", Context.MODE_PRIVATE);
        final String encoded = prefs.getString("uriSecret", null);
        byte[] existing = null;
        if (encoded != null) {
            // A malformed stored value is treated like a missing one and replaced.
            try {
                existing = Base64.decode(encoded, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (Throwable e) {
                existing = null;
            }
        }
        // A secret of the wrong length is replaced too, not padded or cut.
        if (existing != null && existing.length == 32) {
            secretKey = new SecretKeySpec(existing, "HmacSHA256");
            return false;
        }
        final byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        // Stored before use, so the next launch reuses this secret; signatures made with a
        // replaced secret no longer verify.
        prefs.edit().putString("uriSecret", Base64.encodeToString(fresh, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)).apply();
        secretKey = new SecretKeySpec(fresh, "HmacSHA256");
        // False on a first install, where nothing was stored.
        return encoded != null;
    }

    @NonNull
    public final byte[] hmacBytes(@NonNull String message) {
        try {
            final SecretKeySpec key = secretKey;
            if (key == null) throw new IllegalStateException("ArtworkUriSigner used before bind()");
            MacHolder cached = macCache.get();
            // Compared by reference, so any bind, even with the same bytes, rebuilds the Mac in
            // each thread on its next use.
            if (cached == null || cached.getKey() != key) {
                final Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(key);
                cached = new MacHolder(key, mac);
                macCache.set(cached);
            }
            // doFinal resets the Mac, so the cached instance is ready for the next message.
            return cached.getMac().doFinal(message.getBytes(Charsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    /** Base64url(no pad)(`hmac_sha256(secret, canonical)[:16]`). */
    @NonNull
    public final String signCanonical(@NonNull String canonical) {
        Intrinsics.checkNotNullParameter(canonical, "canonical");
        final byte[] full = hmacBytes(canonical);
        // 16 bytes encode to 22 Base64 characters without padding.
        final byte[] truncated = Arrays.copyOf(full, 16);
        return Base64.encodeToString(truncated, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public final boolean verify(@NonNull String canonical, @Nullable String signature) {
        Intrinsics.checkNotNullParameter(canonical, "canonical");
        if (signature == null || secretKey == null) return false;
        final String expected = signCanonical(canonical);
        final Charset charset = Charsets.UTF_8;
        // Constant-time byte comparison; a signature of another length simply fails.
        return MessageDigest.isEqual(expected.getBytes(charset), signature.getBytes(charset));
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked exception escapes
        // undeclared; the return type lets callers write throw.
        throw (T) thrown;
    }

    /** A Mac initialised with [key]. */
    public static final class MacHolder {
        @NonNull public final SecretKeySpec key;

        @NonNull public final Mac mac;

        public MacHolder(@NonNull SecretKeySpec key, @NonNull Mac mac) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(mac, "mac");
            this.key = key;
            this.mac = mac;
        }

        @NonNull
        public final SecretKeySpec getKey() {
            return key;
        }

        @NonNull
        public final Mac getMac() {
            return mac;
        }
    }
}
