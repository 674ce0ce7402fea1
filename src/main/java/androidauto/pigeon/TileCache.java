/*
 * Records, for each tile key built from source, size and treatment, the set of node ids that use
 * that tile. The sets live in a bounded, access-ordered map. Every method that touches the map is
 * synchronized, because even a lookup reorders an access-ordered LinkedHashMap.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

import com.belvolix.androidauto.roon_android_auto_native.ArtworkTreatment;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/** Maps artwork tile keys to the nodes currently showing them. */
public final class TileCache {
    public static final TileCache INSTANCE = new TileCache();

    /**
     * Access order plus removeEldestEntry gives least-recently-used eviction: the 16,385th
     * distinct key drops the key least recently read or written.
     */
    public static final LinkedHashMap<String, Set<String>> tileMap = new LinkedHashMap<String, Set<String>>(128, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(@NonNull Map.Entry<String, Set<String>> eldest) {
            Intrinsics.checkNotNullParameter(eldest, "eldest");
            // Caps the number of tracked tiles; least recently accessed go first.
            return size() > 16384;
        }
    };

    /** Returns a copy of the nodes for [tileKey], or an empty set. */
    @NonNull
    public final synchronized Set<String> getNodes(@NonNull String tileKey) {
        Intrinsics.checkNotNullParameter(tileKey, "tileKey");
        final Set<String> current = tileMap.get(tileKey);
        // The copy lets callers iterate while other threads add nodes.
        return (current != null) ? CollectionsKt.toSet(current) : SetsKt.emptySet();
    }

    public final synchronized void addNode(@NonNull String node, @NonNull String tileKey) {
        Intrinsics.checkNotNullParameter(node, "node");
        Intrinsics.checkNotNullParameter(tileKey, "tileKey");
        Set<String> nodes = tileMap.get(tileKey);
        if (nodes == null) {
            nodes = new LinkedHashSet();
            tileMap.put(tileKey, nodes);
        }
        // Set semantics ignore a node that is already recorded.
        nodes.add(node);
    }

    @NonNull
    public final String buildKey(@NonNull String source, final int size, @NonNull ArtworkTreatment treatment) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(treatment, "treatment");
        String treatmentKey = treatment.name();
        // Locale.ROOT keeps the lower-casing independent of the device locale.
        treatmentKey = treatmentKey.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(treatmentKey, "toLowerCase(...)");
        // Example: source cover.png, size 256 and GENRE give cover.png|256|genre.
        return source + "|" + size + "|" + treatmentKey;
    }
}
