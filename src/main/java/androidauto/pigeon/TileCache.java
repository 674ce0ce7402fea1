package androidauto.pigeon;

import androidx.annotation.NonNull;

import F4.l_2;

import com.belvolix.androidauto.roon_android_auto_native.ArtworkTreatment;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import s4.x;

/** Maps artwork tile keys to the nodes currently showing them. */
public final class TileCache {
    public static final TileCache INSTANCE = new TileCache();

    /**
     * Access-ordered (third argument true), so reads in getNodes and addNode refresh an entry's
     * place, and eviction removes the least recently used tile.
     */
    public static final LinkedHashMap<String, Set<String>> tileMap = new LinkedHashMap<String, Set<String>>(128, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(@NonNull Map.Entry<String, Set<String>> eldest) {
            l_2.e(eldest, "eldest");
            // Caps the number of tracked tiles; least recently accessed go first.
            return size() > 16384;
        }
    };

    /** Returns a copy of the nodes for [tileKey], or an empty set. */
    @NonNull
    public final synchronized Set<String> getNodes(@NonNull String tileKey) {
        l_2.e(tileKey, "tileKey");
        final Set<String> current = tileMap.get(tileKey);
        return (current != null) ? x.f0(current) : s4.H_2.d();
    }

    /**
     * A node already present for the tile is ignored; a new tile entry may push the oldest tile
     * out.
     */
    public final synchronized void addNode(@NonNull String node, @NonNull String tileKey) {
        l_2.e(node, "node");
        l_2.e(tileKey, "tileKey");
        Set<String> nodes = tileMap.get(tileKey);
        if (nodes == null) {
            nodes = new LinkedHashSet();
            tileMap.put(tileKey, nodes);
        }
        nodes.add(node);
    }

    @NonNull
    public final String buildKey(@NonNull String source, final int size, @NonNull ArtworkTreatment treatment) {
        l_2.e(source, "source");
        l_2.e(treatment, "treatment");
        String treatmentKey = treatment.name();
        // Locale.ROOT keeps the key the same on every device locale. For example, cover, 256 and
        // MIX give cover|256|mix.
        treatmentKey = treatmentKey.toLowerCase(Locale.ROOT);
        l_2.d(treatmentKey, "toLowerCase(...)");
        return source + "|" + size + "|" + treatmentKey;
    }
}
