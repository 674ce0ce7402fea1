/*
 * Drives the media library service through a bound MediaBrowser, with the harness answering as
 * Dart. It covers how page numbers become offsets, the single-slot pending play request and its
 * timeouts, and requests made before Dart reports readiness. It also covers how Dart error replies
 * and error codes turn into session errors, and the teardown when the car disconnects. The last
 * test checks that the service takes the shared engine from the app and that the engine is
 * destroyed when its last user gives it back.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidauto.pigeon.AndroidAutoError;
import androidauto.pigeon.AndroidAutoErrorCode;
import androidauto.pigeon.CarConnectionStatus;
import androidauto.pigeon.ChildrenResult;
import androidauto.pigeon.UiStringsDto;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionError;

import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BasicMessageChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules and error paths of the media library service: paging, pending play, Dart not ready, errors. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryRulesTest extends LibraryServiceHarness {
    /**
     * Controller errors as code and message, in arrival order.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        // Log calls from the service get an empty success reply, so they never wait.
        answer("sendLog", null);
    }

    private MediaBrowser connect() throws Exception {
        return connect(new MediaBrowser.Listener() {
            @Override
            public void onError(androidx.media3.session.MediaController c, SessionError error) {
                errors.add(error.code + " " + error.message);
            }
        });
    }

    @Test
    public void pagesAreAskedOfDartWithoutOverflow() throws Exception {
        answer("getChildren", new ChildrenResult(List.of(), null, null));
        MediaBrowser browser = connect();
        // An online status makes Dart count as ready, so the request goes out at once.
        send("onCarConnectionChanged", CarConnectionStatus.ONLINE);
        await(browser.getChildren("roon://home", 0, Integer.MAX_VALUE, null));
        // The offset is page times page size in 64-bit arithmetic: 3 × 2 147 483 647 = 6 442 450
        // 941, well past the Int range.
        await(browser.getChildren("roon://home", 3, Integer.MAX_VALUE, null));
        assertTrue(calls.contains("getChildren [roon://home, PageRequest(offset=0, pageSize=2147483647)]"));
        assertTrue(calls.contains("getChildren [roon://home, PageRequest(offset=6442450941, pageSize=2147483647)]"));
    }

    @Test
    public void pendingPlayIsReplacedTakenOnceAndTimesOut() throws Exception {
        PendingRequestSlot slot = new PendingRequestSlot(new Handler(Looper.getMainLooper()));
        slot.submit(new PendingRequestSlot.Request.ByIdRequest("album:1"));
        // A second submit replaces the first, since the slot holds one request.
        slot.submit(new PendingRequestSlot.Request.SearchRequest("jazz"));
        assertEquals(new PendingRequestSlot.Request.SearchRequest("jazz"), slot.takeRequest());
        // Taking a request empties the slot.
        assertNull(slot.takeRequest());
        slot.submit(new PendingRequestSlot.Request.ByIdRequest("album:2"));
        idle();
        // After the main looper runs its queued work, the request is no longer there to take.
        assertNull(slot.takeRequest());

        // Dart never answers the play: the loading placeholder ends after 15 s.
        new BasicMessageChannel<>(dart, API + "playMediaId", codec).setMessageHandler((message, reply) -> calls.add("playMediaId"));
        MediaBrowser browser = connect();
        browser.setMediaItem(new MediaItem.Builder().setMediaId("album:3").build());
        browser.play();
        idle();
        // While the play waits for Dart, the player shows buffering.
        assertEquals(Player.STATE_BUFFERING, browser.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After 15 seconds with no answer, it returns to idle.
        assertEquals(Player.STATE_IDLE, browser.getPlaybackState());
    }

    @Test
    public void dartNotReadyIsWaitedForThenAnsweredAsIoError() throws Exception {
        // No status has been sent, so Dart is not yet ready and both requests are held.
        MediaBrowser browser = connect();
        ListenableFuture<LibraryResult<com.google.common.collect.ImmutableList<MediaItem>>> children =
                browser.getChildren("roon://library", 0, 10, null);
        browser.play();
        idle();
        assertFalse(children.isDone());
        // After 5 seconds the held browse is answered with an IO error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(SessionError.ERROR_IO, children.get().resultCode);

        // UI strings missed at start are fetched once Dart reports its status.
        answer("fetchUiStrings", new UiStringsDto("H", "L", "B", "D", "N", "S", "P", "R", "C"));
        send("onCarConnectionChanged", CarConnectionStatus.CONNECTING);
        // Sent with no arguments, so the recorded message is null.
        assertTrue(calls.contains("fetchUiStrings null"));
    }

    @Test
    public void dartErrorsMapToSessionErrors() throws Exception {
        answer("getChildren", new ChildrenResult(List.of(), null,
                new AndroidAutoError(AndroidAutoErrorCode.NOT_AUTHENTICATED, "Sign in to Roon", null)));
        MediaBrowser browser = connect();
        send("onCarConnectionChanged", CarConnectionStatus.ONLINE);
        // The root shows a sign-in error as one notice row; another node answers it as an error code.
        LibraryResult<com.google.common.collect.ImmutableList<MediaItem>> root =
                await(browser.getChildren("roon://root", 0, 10, null));
        // The root answers with a single row whose title is the error's user message.
        assertEquals("roon://structural-state", root.value.get(0).mediaId);
        assertEquals("Sign in to Roon", root.value.get(0).mediaMetadata.title.toString());
        // Away from the root, not-authenticated maps to authentication expired.
        assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED,
                await(browser.getChildren("roon://library", 0, 10, null)).resultCode);
        // A Dart error reply is a bridge failure.
        reply("search", List.of("boom", "search failed", ""));
        assertEquals(SessionError.ERROR_IO, await(browser.getSearchResult("x", 0, 10, null)).resultCode);

        // Transient errors reach the controller; sign-in errors are carried by the player error instead.
        send("onError", new AndroidAutoError(AndroidAutoErrorCode.NOT_FOUND, null, "Gone"));
        send("onError", new AndroidAutoError(AndroidAutoErrorCode.NO_CORE, null, "No core"));
        // NOT_FOUND reaches the listener as ERROR_BAD_VALUE with the user message; the NO_CORE
        // error adds nothing to the list.
        assertEquals(List.of(SessionError.ERROR_BAD_VALUE + " Gone"), errors);
    }

    @Test
    public void carDisconnectEndsTheSessionAndRefusesControllers() throws Exception {
        connect();
        // Called on the companion, with no reference to the service instance.
        RoonMediaLibraryService.Companion.carDisconnected();
        idle();
        assertFalse(RoonMediaLibraryService.Companion.isCreated());
        // Calls without a space came on the activation channel, so these are the service's
        // lifecycle calls in order.
        assertEquals(List.of("activate", "deactivate", "flushLogs"), calls.stream().filter(c -> !c.contains(" ")).toList());
        // The disconnected service refuses a new controller, so building the browser fails.
        assertThrows(ExecutionException.class, this::connect);
        // Destroying afterwards runs no second teardown.
        service.destroy();
        service = null;
        // Still three calls, so the later destroy repeated no teardown step.
        assertEquals(3, calls.stream().filter(c -> !c.contains(" ")).count());
    }

    @Test
    public void serviceTakesTheSharedEngineFromTheAppAndReturnsIt() {
        // Hands back the harness's engine so the user count starts at 0.
        app.returnEngine(engine);
        assertEquals(0, app.getEngineUserCount());
        service = Robolectric.buildService(RoonMediaLibraryService.class).create();
        // The service's engine is the one held in the engine cache.
        FlutterEngine shared = FlutterEngineCache.getInstance().get("roon_arc");
        assertEquals(1, app.getEngineUserCount());
        service.destroy();
        service = null;
        idle();
        assertEquals(0, app.getEngineUserCount());
        // With no user left, the engine is destroyed.
        assertTrue(shared.isDestroyed());
        // Takes a new engine so the teardown has one to return.
        engine = app.getEngine();
    }
}
