/*
 * Provides a cached placeholder image file for each clamped size. The size is clamped and an
 * existing file is returned. Otherwise the no-art drawable is drawn into a square bitmap and
 * written atomically through ArtworkWriter.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;

/** Renders the no-art drawable to a square PNG of the requested size on first use. */
public final class PlaceholderProvider {
    public static final PlaceholderProvider INSTANCE = new PlaceholderProvider();

    /** Returns the cached or newly rendered placeholder file, or null if rendering failed. */
    @Nullable
    public final File placeholderFile(@NonNull Context context, final int sizePixels) {
        Intrinsics.checkNotNullParameter(context, "context");
        final int clamped = ArtworkSizeClamp.INSTANCE.clampSize(sizePixels);
        // Clamping first makes sizes outside 16..1024 share one file; for example, 2000 and 4096
        // both use no-art-1024.png.
        final File file = new File(context.getCacheDir(), "aa-artwork-placeholder/no-art-" + clamped + ".png");
        if (file.isFile()) return file;
        return renderPlaceholder(context, file, clamped);
    }

    @Nullable
    public final File renderPlaceholder(@NonNull Context context, @NonNull File file, final int sizePixels) {
        final Drawable drawable = context.getDrawable(R.drawable.no_art);
        // A missing drawable or a failed write yields null and caches nothing, so the next call
        // tries again.
        if (drawable == null) return null;
        final Bitmap bitmap = Bitmap.createBitmap(sizePixels, sizePixels, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        try {
            drawable.setBounds(0, 0, sizePixels, sizePixels);
            drawable.draw(new Canvas(bitmap));
            return ArtworkWriter.INSTANCE.writeAtomically(bitmap, file) ? file : null;
        } finally {
            // Recycled after the write, whether it succeeded or threw.
            bitmap.recycle();
        }
    }
}
