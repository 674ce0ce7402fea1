package androidauto.pigeon;

import kotlin.ranges.RangesKt;

/** Artwork size limits. */
public final class ArtworkSizeClamp {
    public static final ArtworkSizeClamp INSTANCE = new ArtworkSizeClamp();

    /** Clamps a pixel size into 16..1024. */
    public final int clampSize(final int sizePixels) {
        // Cache file names use this result, not the requested size.
        return RangesKt.coerceIn(sizePixels, 16, 1024);
    }
}
