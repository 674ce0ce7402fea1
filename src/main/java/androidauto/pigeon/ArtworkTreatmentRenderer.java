/*
 * Produces tinted artwork. The treatment selects a color matrix, and the source file is decoded at
 * a sample size that keeps it near the target edge. The decoded image is drawn through the matrix
 * into a new ARGB bitmap and written as PNG through ArtworkWriter. A treatment without a matrix
 * skips all decoding and returns the source file itself. Both bitmaps are recycled in finally
 * blocks. A null result means the source could not be decoded or the write failed.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.belvolix.androidauto.roon_android_auto_native.ArtworkTreatment;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;

/** Renders the Mix/Genre tint treatments; NONE reuses the source file. */
public final class ArtworkTreatmentRenderer {
    public static final ArtworkTreatmentRenderer INSTANCE = new ArtworkTreatmentRenderer();

    /** Renders [source] to [target]; NONE returns [source] unchanged. */
    @Nullable
    public final File render(@NonNull File source, @NonNull File target, @NonNull ArtworkTreatment treatment, final int targetSize) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(treatment, "treatment");
        final float[] matrix = colorMatrixFor(treatment);
        // NONE yields no matrix, so the untouched source is the result and target is never
        // written.
        if (matrix == null) return source;
        final Bitmap sourceBitmap = decodeSampled(source, targetSize);
        if (sourceBitmap == null) return null;
        boolean written;
        try {
            written = writeFiltered(sourceBitmap, matrix, target);
        } finally {
            // Recycled even when writeFiltered throws.
            sourceBitmap.recycle();
        }
        return written ? target : null;
    }

    @Nullable
    public final float[] colorMatrixFor(@NonNull ArtworkTreatment treatment) {
        Intrinsics.checkNotNullParameter(treatment, "treatment");
        switch (treatment) {
            case NONE:
                return null;
            case MIX:
                return tintMatrix(117, 116, 243);
            case GENRE:
                return tintMatrix(173, 173, 204);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /** Tint built from the red and green channels; alpha is left unchanged. */
    public final float[] tintMatrix(final int r, final int g, final int b) {
        final float rf = (float) r / 255.0f;
        final float gf = (float) g / 255.0f;
        final float bf = (float) b / 255.0f;
        // Rows give output R, G, B and A from the input R, G, B, A and a constant. For MIX, a
        // white pixel gives 255×(0.3+0.7)×117/255 = 117 red, 116 green and 243 blue. So white maps
        // to the tint colour and black stays black, while blue input has no effect.
        return new float[] {
                0.3f * rf, 0.7f * rf, 0f, 0f, 0f,
                0.3f * gf, 0.7f * gf, 0f, 0f, 0f,
                0.3f * bf, 0.7f * bf, 0f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
        };
    }

    /** Largest power-of-two sample size that keeps the longest edge at or above [targetSize]. */
    public final int sampleSize(final int longestEdge, final int targetSize) {
        int sample = 1;
        if (targetSize <= 0) return 1;
        while (true) {
            final int next = sample * 2;
            // Example: for a longest edge of 3000 and a target of 512, the quotients 1500 and 750
            // stay at or above 512 and 375 does not, so 4 is returned. A source smaller than the
            // target returns 1.
            if (longestEdge / next < targetSize) return sample;
            sample = next;
        }
    }

    @Nullable
    public final Bitmap decodeSampled(File source, final int targetSize) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        final int longestEdge = Math.max(bounds.outWidth, bounds.outHeight);
        // An unreadable file leaves the bounds non-positive, so null is returned before the full
        // decode is attempted.
        if (longestEdge <= 0) return null;
        final BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize(longestEdge, targetSize);
        return BitmapFactory.decodeFile(source.getPath(), decode);
    }

    public final boolean writeFiltered(Bitmap sourceBitmap, final float[] matrix, File target) {
        // The output takes the sampled dimensions, not the original ones.
        final Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(output, "createBitmap(...)");
        try {
            final Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
            new Canvas(output).drawBitmap(sourceBitmap, 0f, 0f, paint);
            return ArtworkWriter.INSTANCE.writeAtomically(output, target);
        } finally {
            output.recycle();
        }
    }
}
