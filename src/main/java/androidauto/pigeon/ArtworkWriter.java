package androidauto.pigeon;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.io.CloseableKt;

/**
 * Atomic bitmap → PNG file write. The bitmap is encoded into a `.part` temp file that is unique
 * per write and then renamed onto the target.
 */
public final class ArtworkWriter {
    public static final ArtworkWriter INSTANCE = new ArtworkWriter();

    /**
     * Gives each write its own temp name, so concurrent writes to one target never share a .part
     * file.
     */
    public static final AtomicInteger tempCounter = new AtomicInteger();

    /** Returns false when encoding, closing or renaming fails; the temp file is always removed. */
    public final boolean writeAtomically(@NonNull Bitmap bitmap, @NonNull File target) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(target, "target");
        File parentFile = target.getParentFile();
        if (parentFile != null) parentFile.mkdirs();
        final File tmp = new File(target.getParentFile(), target.getName() + "." + tempCounter.getAndIncrement() + ".part");
        boolean ok = false;
        try {
            final FileOutputStream stream = new FileOutputStream(tmp);
            try {
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Throwable e) {
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            CloseableKt.closeFinally(stream, null);
            // A failed encode skips the rename and leaves the target untouched.
            ok = ok && tmp.renameTo(target);
        } catch (IOException e) {
            // Also covers open failures, such as a parent that mkdirs could not create; other
            // throwables still propagate.
            ok = false;
        } finally {
            tmp.delete();
        }
        return ok;
    }
}
