/*
 * Robolectric tests of the rules the artwork code keeps: URI signatures under a stored secret,
 * size clamping and treatment parsing, oldest-first cache eviction, per-surface generations, and
 * delayed, backed-off tile refreshes. The signer, clamp, renderer, evictor and state store are
 * Kotlin objects reached through INSTANCE. The signer and state store read their state from the
 * test application's preferences through bind and init. Time-based checks drive the main looper's
 * clock by hand.
 */
package androidauto.pigeon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvolix.androidauto.roon_android_auto_native.ArtworkContentProvider;
import com.belvolix.androidauto.roon_android_auto_native.ArtworkTreatment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the artwork provider rests on. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkRulesTest {
    /**
     * The application context that bind and init read preferences from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signatureSurvivesRebindButNotANewSecret() {
        ArtworkUriSigner signer = ArtworkUriSigner.INSTANCE;
        // On a fresh install bind answers false; it answers true only when it throws away an
        // unusable stored secret.
        assertFalse("first install", signer.bind(context));
        // The canonical string is signed as given, so changing only its size part from 256 to 512
        // fails verification, and a null signature never verifies.
        String sig = signer.signCanonical("5:art:a|3:256");
        assertTrue(signer.verify("5:art:a|3:256", sig));
        assertFalse(signer.verify("5:art:a|3:512", sig));
        assertFalse(signer.verify("5:art:a|3:256", null));

        assertFalse("the stored secret is reused", signer.bind(context));
        assertTrue(signer.verify("5:art:a|3:256", sig));

        // Stores a too-short secret under the key bind reads, so the next bind must replace it and
        // the old signature stops verifying.
        context.getSharedPreferences("aa-artwork-state", Context.MODE_PRIVATE).edit().putString("uriSecret", "short").commit();
        assertTrue("a bad stored secret is replaced", signer.bind(context));
        assertFalse(signer.verify("5:art:a|3:256", sig));
    }

    @Test
    public void sizeIsClampedAndTreatmentParsed() throws Exception {
        // Sizes clamp into 16..1024: 0 becomes 16, 300 stays, 5000 becomes 1024.
        assertEquals(16, ArtworkSizeClamp.INSTANCE.clampSize(0));
        assertEquals(300, ArtworkSizeClamp.INSTANCE.clampSize(300));
        assertEquals(1024, ArtworkSizeClamp.INSTANCE.clampSize(5000));

        assertEquals(ArtworkTreatment.MIX, ArtworkTreatment.Companion.parse("mix"));
        assertEquals(ArtworkTreatment.GENRE, ArtworkTreatment.Companion.parse("genre"));
        // parse matches only the lower-case name, so "MIX" in capitals and null both fall back to
        // NONE.
        assertEquals(ArtworkTreatment.NONE, ArtworkTreatment.Companion.parse("MIX"));
        assertEquals(ArtworkTreatment.NONE, ArtworkTreatment.Companion.parse(null));

        // NONE serves the source itself; MIX turns white into its tint.
        File source = File.createTempFile("src", ".png");
        // With NONE, render returns the very source File and nothing is written at the target path
        // given.
        assertSame(source, ArtworkTreatmentRenderer.INSTANCE.render(source, new File(source + "-none"), ArtworkTreatment.NONE, 64));
        // Indices 0, 5 and 10 begin the red, green and blue rows of a five-column matrix.
        float[] m = ArtworkTreatmentRenderer.INSTANCE.colorMatrixFor(ArtworkTreatment.MIX);
        assertArrayEquals(new float[] {117, 116, 243},
                new float[] {255 * (m[0] + m[1]), 255 * (m[5] + m[6]), 255 * (m[10] + m[11])}, 0.01f);
    }

    @Test
    public void evictionDropsOldestFirstAndSkipsPartFiles() throws Exception {
        File dir = Files.createTempDirectory("tinted").toFile();
        // Three 10-byte tiles with modification times of 1, 2 and 3 s; the part file is older than
        // all of them.
        File oldest = tile(dir, "a.png", 1_000), middle = tile(dir, "b.png", 2_000), newest = tile(dir, "c.png", 3_000);
        File writing = tile(dir, "d.png.0.part", 500);

        // Under a 15-byte cap, a.png and b.png are removed oldest first, while c.png and the part
        // file stay.
        CacheEvictor.INSTANCE.evictOldest(dir, 15);

        assertFalse(oldest.exists());
        assertFalse(middle.exists());
        assertTrue(newest.exists());
        assertTrue(writing.exists());

        // Over the cap with the older files gone, the newest file, the tile just made, stays.
        CacheEvictor.INSTANCE.evictOldest(dir, 5);
        // Even a 5-byte cap, below c.png's 10 bytes, leaves the newest tile in place.
        assertTrue(newest.exists());
    }

    @Test
    public void reconnectBumpsOnlyTheBrowseGeneration() {
        // init with false keeps the stored generations; the call with true further down stands for
        // a replaced secret.
        ArtworkStateStore.INSTANCE.init(context, false);
        long browse = ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.BROWSE);
        long nowPlaying = ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.NOW_PLAYING);
        ArtworkUriSigner.INSTANCE.bind(context);
        String before = ArtworkContentProvider.Companion.buildUri("art:a", "p", 256, ArtworkTreatment.NONE, ArtworkSurface.BROWSE, null).toString();

        ArtworkContentProvider.Companion.resetGeneration();

        assertEquals(browse + 1, ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.BROWSE));
        assertEquals(nowPlaying, ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.NOW_PLAYING));
        String after = ArtworkContentProvider.Companion.buildUri("art:a", "p", 256, ArtworkTreatment.NONE, ArtworkSurface.BROWSE, null).toString();
        // The generation is written into the URI as gen=<value>, so a bump changes every browse
        // URI for the same key and size.
        assertTrue(after.contains("gen=" + (browse + 1)));
        assertFalse(after.equals(before));

        // The advanced value is persisted; a replaced secret moves both surfaces to a new range.
        ArtworkStateStore.INSTANCE.init(context, false);
        assertEquals(browse + 1, ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.BROWSE));
        ArtworkStateStore.INSTANCE.init(context, true);
        // A replaced secret adds 1,000,000 to the stored generation, so a now-playing value of 7
        // would become 1,000,007.
        assertEquals(nowPlaying + 1_000_000, ArtworkStateStore.INSTANCE.epochFor(ArtworkSurface.NOW_PLAYING));
    }

    @Test
    public void refusedTilesAreRefreshedWithBackoff() {
        List<String> reloaded = new ArrayList<>();
        ArtworkRefresher refresher = new ArtworkRefresher(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()),
                () -> Set.of("roon://albums"), node -> { reloaded.add(node); return Unit.INSTANCE; },
                () -> false, line -> Unit.INSTANCE, new RetryBackoff());

        refresher.addNodes(Set.of("roon://albums", "roon://gone"));
        // Nothing runs at 700 ms and a reload has run by 800 ms, which brackets the 750 ms first
        // delay.
        idle(700);
        assertTrue(reloaded.isEmpty());
        idle(100);
        assertEquals(List.of("roon://albums"), reloaded);

        // After a refresh the next one waits the 3 s base delay, not the first 750 ms.
        refresher.addNodes(Set.of("roon://albums"));
        // 2,900 ms is just short of the 3 s delay, and 3,100 ms is just past it.
        idle(2_900);
        assertEquals(1, reloaded.size());
        idle(200);
        assertEquals(2, reloaded.size());

        // A reset cancels the pending refresh.
        refresher.addNodes(Set.of("roon://albums"));
        // Runs the posted work so the refresh is scheduled before reset(true) cancels it; a full
        // minute later the count is still 2.
        shadowOf(Looper.getMainLooper()).idle();
        refresher.reset(true);
        idle(60_000);
        assertEquals(2, reloaded.size());
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Writes a 10-byte file and sets its modification time in milliseconds, the time the eviction
     * test orders by.
     */
    private static File tile(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[10]);
        f.setLastModified(modified);
        return f;
    }
}
