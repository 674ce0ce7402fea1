/*
 * Tests the artwork content provider end to end. A URI built by the provider is opened through a
 * provider client, and the provider asks Dart for the image over the materialiseArtwork channel.
 * The bytes served come from a file derived from the one Dart's reply names, after the requested
 * treatment is applied. The test plays Dart with a handler that, depending on the source string,
 * writes a plain PNG tile, answers notFound, or answers a generic error. Other tests cover
 * signature checks, the placeholder for missing art, and the refresh path that reloads a parent
 * after a failed tile.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidauto.pigeon.AndroidAutoFlutterApi;
import androidauto.pigeon.ArtworkRefresher;
import androidauto.pigeon.ArtworkSurface;
import androidauto.pigeon.CustomMessageCodec;
import androidauto.pigeon.RetryBackoff;
import androidauto.pigeon.SessionRegistry;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider Robolectric creates from the manifest serves signed artwork URIs, with Dart played on the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkContentProviderTest {
    /**
     * Parent node passed into built URIs; the refresh test expects exactly this id to be reloaded.
     */
    private static final String PARENT = "roon://albums";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each request to Dart is logged as source@size, so tests can check what was fetched and that
     * refused URIs fetched nothing.
     */
    private final List<String> dartAsked = new ArrayList<>();

    @Before
    public void playDart() {
        // Android starts the provider with the process; Robolectric does so on first use of its authority.
        context.getContentResolver().acquireContentProviderClient("com.belvolix.onthego.aaArtwork").close();
        // A fresh executor for each test; the handler below listens on its Dart side.
        DartExecutor executor = new DartExecutor();
        // Dart's side of materialiseArtwork: writes the tile into the cache dir and answers its path.
        new BasicMessageChannel<Object>(executor.getDartSide(),
                "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoFlutterApi.materialiseArtwork", new CustomMessageCodec())
                .setMessageHandler((message, reply) -> {
                    // Arguments arrive as a list, with the source first and the requested size
                    // second.
                    List<?> args = (List<?>) message;
                    String src = (String) args.get(0);
                    dartAsked.add(src + "@" + args.get(1));
                    if (src.equals("art:none")) {
                        // Three elements make an error reply: code, message and details.
                        reply.reply(Arrays.asList("notFound", "no artwork", null));
                    } else if (src.equals("art:broken")) {
                        reply.reply(Arrays.asList("error", "core unreachable", null));
                    } else {
                        // A single element is a success reply: the path of the tile just written.
                        reply.reply(Collections.singletonList(writeTile(src).getPath()));
                    }
                });
        // The session is set before any read, so the provider's call to Dart reaches this
        // executor.
        SessionRegistry.session = new BridgeAdapter(new AndroidAutoFlutterApi(executor, ""));
    }

    @After
    public void clear() {
        // Static state would otherwise carry over into the next test.
        SessionRegistry.session = null;
        SessionRegistry.coreReachableHook = null;
    }

    @Test
    public void signedUriServesTheTintedTileDartMade() throws Exception {
        File tinted = new File(context.getCacheDir(), "aa-artwork-tinted");
        tinted.mkdirs();
        // An old 40 MiB leftover puts the tinted directory over its 32 MiB cap.
        File stale = new File(tinted, "stale.png");
        // setLength makes the file 40 MiB long without writing any data.
        try (RandomAccessFile f = new RandomAccessFile(stale, "rw")) { f.setLength(40L << 20); }
        // An old modification time makes this file the first to go when the cache is trimmed
        // oldest first.
        stale.setLastModified(1_000L);

        Uri uri = ArtworkContentProvider.Companion.buildUri("art:cover", context.getPackageName(), 64,
                ArtworkTreatment.MIX, ArtworkSurface.BROWSE, PARENT);
        byte[] served = read(uri);

        assertEquals(List.of("art:cover@64"), dartAsked);
        // The tinted file is named from Dart's file name plus a suffix for the treatment, here
        // mix.
        File made = new File(tinted, "dart-art:cover.png-mix.png");
        assertTrue(made.isFile());
        // The served bytes equal the tinted file on disk, so the content comes from that cache
        // file.
        assertArrayEquals(Files.readAllBytes(made.toPath()), served);
        assertFalse("the cache is trimmed oldest first", stale.exists());
    }

    @Test
    public void refusesUrisItDidNotSign() {
        Uri good = ArtworkContentProvider.Companion.buildUri("art:cover", context.getPackageName(), 64,
                ArtworkTreatment.NONE, ArtworkSurface.BROWSE, null);
        // Changing the size parameter breaks the signature.
        Uri resized = Uri.parse(good.toString().replace("size=64", "size=1024"));
        // Stripping the sig parameter leaves the URI unsigned.
        Uri unsigned = Uri.parse(good.toString().replaceAll("&sig=[^&]*", ""));

        assertThrows(FileNotFoundException.class, () -> read(resized));
        assertThrows(FileNotFoundException.class, () -> read(unsigned));
        // Both refusals happen before Dart is asked.
        assertTrue(dartAsked.isEmpty());
    }

    @Test
    public void noArtGetsThePlaceholderAndAFailedTileIsRefreshedLater() throws Exception {
        Uri none = ArtworkContentProvider.Companion.buildUri("art:none", context.getPackageName(), 64,
                ArtworkTreatment.NONE, ArtworkSurface.BROWSE, PARENT);
        File placeholder = new File(context.getCacheDir(), "aa-artwork-placeholder/no-art-64.png");
        // A notFound reply serves a placeholder file kept per size, here 64.
        assertArrayEquals(read(none), Files.readAllBytes(placeholder.toPath()));

        // Wired as the service wires it: refused tiles go to the refresher, which tells the parent to reload.
        List<String> reloaded = new ArrayList<>();
        // The reload callback records which nodes get reloaded, and the parent supplier offers
        // PARENT only.
        ArtworkRefresher refresher = new ArtworkRefresher(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()),
                () -> Collections.singleton(PARENT), node -> { reloaded.add(node); return Unit.INSTANCE; },
                () -> false, line -> Unit.INSTANCE, new RetryBackoff());
        // The provider reports failed tiles through this hook, which hands their nodes to the
        // refresher.
        SessionRegistry.coreReachableHook = nodes -> { refresher.addNodes(nodes); return Unit.INSTANCE; };
        // Read before the failure, so the check below can see the generation change.
        long gen = ArtworkContentProvider.Companion.generationFor(ArtworkSurface.BROWSE);
        Uri broken = ArtworkContentProvider.Companion.buildUri("art:broken", context.getPackageName(), 64,
                ArtworkTreatment.NONE, ArtworkSurface.BROWSE, PARENT);

        assertThrows(FileNotFoundException.class, () -> read(broken));
        // A failed tile bumps the browse generation.
        assertNotEquals(gen, ArtworkContentProvider.Companion.generationFor(ArtworkSurface.BROWSE));
        // One second on the main looper lets the refresher's scheduled reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(PARENT), reloaded);
    }

    private byte[] read(Uri uri) throws Exception {
        // Through a provider client, as the car host opens it; the descriptor is Robolectric's own.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
             ParcelFileDescriptor pfd = client.openFile(uri, "r")) {
            // The stream reads the descriptor to its end, and the try block closes both the
            // descriptor and the client.
            return new FileInputStream(pfd.getFileDescriptor()).readAllBytes();
        }
    }

    private File writeTile(String src) {
        File file = new File(context.getCacheDir(), "dart-" + src + ".png");
        // A 128×128 solid white bitmap, stored as a lossless PNG in the cache dir.
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A write failure fails the test from inside the handler.
            throw new AssertionError(e);
        }
        return file;
    }
}
