/*
 * Orders files by last-modified time, oldest first. CacheEvictor sorts with it so the oldest files
 * are deleted first.
 */
package androidauto.pigeon;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LastModifiedComparator implements Comparator {
    @Override
    public final int compare(final Object a, final Object b) {
        return ComparisonsKt.compareValues(((File) a).lastModified(), ((File) b).lastModified());
    }
}
