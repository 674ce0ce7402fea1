package androidauto.pigeon;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** Trims a directory by deleting its files in order of modification time, oldest first. */
public final class CacheEvictor {
    public static final CacheEvictor INSTANCE = new CacheEvictor();

    /**
     * Deletes oldest [directory] files until total length <= [maxBytes]; the newest file is kept and
     * `.part` files are ignored.
     */
    public final void evictOldest(@NonNull File directory, final long maxBytes) {
        Intrinsics.checkNotNullParameter(directory, "directory");
        File[] listed = directory.listFiles();
        if (listed == null) return;
        ArrayList regularFiles = new ArrayList();
        for (File f : listed) {
            if (f.isFile()) {
                String name = f.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                // Skips ArtworkWriter temp files, so a write in progress is neither counted nor
                // deleted.
                if (!name.endsWith(".part")) {
                    regularFiles.add(f);
                }
            }
        }
        List<File> sortedFiles = CollectionsKt.sortedWith(regularFiles, new LastModifiedComparator());
        if (sortedFiles == null) return;
        long total = 0L;
        for (File f : sortedFiles) {
            total += f.length();
        }
        for (File f : CollectionsKt.dropLast(sortedFiles, 1)) {
            if (total <= maxBytes) break;
            // The length is read before the delete, since a deleted file reports 0.
            final long len = f.length();
            // A file that cannot be deleted keeps counting towards the total, and the loop moves
            // on.
            if (f.delete()) total -= len;
        }
    }
}
