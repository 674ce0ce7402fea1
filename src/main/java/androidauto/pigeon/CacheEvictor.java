package androidauto.pigeon;

import androidx.annotation.NonNull;

import F4.l_2;

import N4.p_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import s4.x;

/** Trims a directory by deleting its files in order of modification time, oldest first. */
public final class CacheEvictor {
    public static final CacheEvictor INSTANCE = new CacheEvictor();

    /** Deletes oldest [directory] files until total length <= [maxBytes]; `.part` files are ignored. */
    public final void evictOldest(@NonNull File directory, final long maxBytes) {
        l_2.e(directory, "directory");
        File[] listed = directory.listFiles();
        if (listed == null) return;
        ArrayList regularFiles = new ArrayList();
        for (File f : listed) {
            if (f.isFile()) {
                String name = f.getName();
                l_2.d(name, "getName(...)");
                // Skips ArtworkWriter temp files, so a write in progress is neither counted nor
                // deleted.
                if (!p_2.p(name, ".part", false, 2, null)) {
                    regularFiles.add(f);
                }
            }
        }
        List<File> sortedFiles = x.Y(regularFiles, new LastModifiedComparator());
        if (sortedFiles == null) return;
        long total = 0L;
        for (File f : sortedFiles) {
            total += f.length();
        }
        for (File f : (List<File>) x.D(sortedFiles, 1)) {
            if (total <= maxBytes) break;
            // The length is read before the delete, since a deleted file reports 0.
            final long len = f.length();
            // A file that cannot be deleted keeps counting towards the total, and the loop moves
            // on.
            if (f.delete()) total -= len;
        }
    }
}
