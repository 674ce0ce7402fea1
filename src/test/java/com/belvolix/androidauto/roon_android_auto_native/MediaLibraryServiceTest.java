/*
 * Tests the media library service by connecting a media3 MediaBrowser to it as a car would, while
 * the test answers the service's host calls on the Dart side through the LibraryServiceHarness
 * helpers answer, send, calls, await and idle. setUp gives every host method the tests trigger an
 * answer. Each test then either pushes Dart-side events with send and checks what the browser
 * sees, or drives the browser and checks the host calls recorded in calls. The listener installed
 * by connect() writes its callbacks into events, in the formats listed on that field.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidauto.pigeon.AndroidAutoError;
import androidauto.pigeon.AndroidAutoErrorCode;
import androidauto.pigeon.CarConnectionStatus;
import androidauto.pigeon.ChildrenResult;
import androidauto.pigeon.FavoriteState;
import androidauto.pigeon.MediaItemDto;
import androidauto.pigeon.MediaItemType;
import androidauto.pigeon.PlayResult;
import androidauto.pigeon.PlaybackState;
import androidauto.pigeon.PlaybackStateDto;
import androidauto.pigeon.QueueDto;
import androidauto.pigeon.QueueItemDto;
import androidauto.pigeon.RadioState;
import androidauto.pigeon.RepeatMode;
import androidauto.pigeon.SearchResult;
import androidauto.pigeon.ShuffleMode;
import androidauto.pigeon.UiStringsDto;

import androidx.media3.common.HeartRating;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionError;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.BasicMessageChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.CustomCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media library service as a car controller sees it, with the test playing Dart. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryServiceTest extends LibraryServiceHarness {
    /** What the controller was told: "children parentId", "search query n", "error code message". */
    private final List<String> events = new ArrayList<>();

    /**
     * Methods with no result are answered with null. sendLog is answered here too, and the
     * buffering test removes that handler again.
     */
    @Before
    public void setUp() {
        for (String method : List.of("requestPlaybackResync", "sendLog", "play", "pause", "next", "previous", "seekTo",
                "setShuffleMode", "setRepeatMode", "setFavorite", "setRadioMode")) {
            answer(method, null);
        }
        // The fifth string, "Not signed in", is the text the signed-out test expects as the player
        // error message.
        answer("fetchUiStrings", new UiStringsDto("Home", "Library", "Browse", "Downloads", "Not signed in", "Sign in",
                "No profile", "No server", "Not ready"));
    }

    /**
     * Wraps the harness connect with a listener that appends each children, search and error
     * callback to events as one string.
     */
    private MediaBrowser connect() throws Exception {
        return connect(new MediaBrowser.Listener() {
            @Override
            public void onChildrenChanged(MediaBrowser b, String parentId, int itemCount, MediaLibraryService.LibraryParams p) {
                events.add("children " + parentId);
            }

            @Override
            public void onSearchResultChanged(MediaBrowser b, String query, int itemCount, MediaLibraryService.LibraryParams p) {
                events.add("search " + query + " " + itemCount);
            }

            @Override
            public void onError(MediaController c, SessionError error) {
                // error.code is the numeric session code, so the OFFLINE error below arrives as
                // -5.
                events.add("error " + error.code + " " + error.message);
            }
        });
    }

    /**
     * Builds a TRACK DTO with only the id and title set, the two flags false and true, and every
     * other field null.
     */
    static MediaItemDto item(String id, String title) {
        return new MediaItemDto(id, title, null, null, false, true, MediaItemType.TRACK, null, null, null, null);
    }

    /**
     * Builds a state with the position at 1000 ms, the duration at 200000 ms, fixed song text, ids
     * t1 and q1, and shuffle and repeat off; only the state, favourite flag and error vary.
     */
    static PlaybackStateDto playback(PlaybackState state, FavoriteState favorite, AndroidAutoError error) {
        return new PlaybackStateDto(state, 1000L, 200_000L, null, "Song", "Artist", "Album", null, "t1", "q1",
                ShuffleMode.OFF, RepeatMode.OFF, false, true, favorite, RadioState.QUEUE, error);
    }

    /**
     * Keeps the media ids in their list order, so the assertions check the order as well as the
     * contents.
     */
    private List<String> ids(ImmutableList<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void serviceStartsSessionAndTellsDart() throws Exception {
        MediaBrowser browser = connect();
        assertTrue(RoonMediaLibraryService.Companion.isCreated());
        assertEquals("roon://root", await(browser.getLibraryRoot(null)).value.mediaId);
        // On connect, the service asked Dart for the UI strings with no arguments.
        assertTrue(calls.contains("fetchUiStrings null"));
        service.destroy();
        service = null;
        // Lets the teardown calls queued by destroy run before the call log is read.
        idle();
        assertFalse(RoonMediaLibraryService.Companion.isCreated());
        // Only entries without a space are compared, which leaves activate, deactivate and
        // flushLogs in the order they were made.
        assertEquals(List.of("activate", "deactivate", "flushLogs"), calls.stream().filter(c -> !c.contains(" ")).toList());
    }

    @Test
    public void browsesChildrenInPagesAndNotifiesSubscribers() throws Exception {
        // The second item carries the artwork key art:two, which the service must turn into a URI.
        answer("getChildren", new ChildrenResult(List.of(item("track:1", "One"), new MediaItemDto("track:2", "Two", null,
                "art:two", false, true, MediaItemType.TRACK, null, null, null, null)), null, null));
        MediaBrowser browser = connect();
        send("onCarConnectionChanged", CarConnectionStatus.ONLINE);
        // Page 1 with a page size of 2 reaches Dart as offset 1 × 2 = 2 with pageSize 2, as the
        // check on the call below shows.
        LibraryResult<ImmutableList<MediaItem>> page = await(browser.getChildren("roon://library", 1, 2, null));
        assertEquals(List.of("track:1", "track:2"), ids(page.value));
        assertEquals("Two", page.value.get(1).mediaMetadata.title.toString());
        // Artwork keys are served through the app's aaArtwork content provider, not passed on as
        // they are.
        assertTrue(page.value.get(1).mediaMetadata.artworkUri.toString().startsWith("content://com.belvolix.onthego.aaArtwork/"));
        assertTrue(calls.contains("getChildren [roon://library, PageRequest(offset=2, pageSize=2)]"));

        await(browser.subscribe("roon://library", null));
        // Clears the events first, so only the notification caused by onBrowseContentChanged is
        // counted.
        events.clear();
        send("onBrowseContentChanged", List.of("roon://library"));
        assertEquals(List.of("children roon://library"), events);
    }

    @Test
    public void searchesAndAnswersTheResults() throws Exception {
        answer("search", new SearchResult(List.of(item("album:7", "Abbey Road"), item("album:8", "Let It Be"),
                item("album:9", "Help!")), null));
        MediaBrowser browser = connect();
        send("onCarConnectionChanged", CarConnectionStatus.ONLINE);
        assertEquals(LibraryResult.RESULT_SUCCESS, await(browser.search("abbey", null)).resultCode);
        // The callback reports the number of results Dart returned: three.
        assertTrue(events.contains("search abbey 3"));
        // The second page of two holds only the third result.
        assertEquals(List.of("album:9"), ids(await(browser.getSearchResult("abbey", 1, 2, null)).value));
        // The raw query goes to Dart with no category and no structured part.
        assertTrue(calls.contains("search [SearchQuery(rawQuery=abbey, category=null, structured=null)]"));
    }

    @Test
    public void carCommandsGoToDart() throws Exception {
        MediaBrowser browser = connect();
        // A paused state is sent first and the log cleared, so calls holds only the commands
        // issued below.
        send("onPlaybackStateChanged", playback(PlaybackState.PAUSED, FavoriteState.NOT_FAVORITE, null));
        calls.clear();
        browser.play();
        browser.pause();
        browser.seekTo(5000);
        browser.seekToNext();
        browser.seekToPrevious();
        browser.setShuffleModeEnabled(true);
        browser.setRepeatMode(Player.REPEAT_MODE_ALL);
        idle();
        // seekTo passes milliseconds, shuffle true becomes ON and REPEAT_MODE_ALL becomes ALL,
        // each in the order issued.
        assertEquals(List.of("play null", "pause null", "seekTo [5000]", "next null", "previous null",
                "setShuffleMode [ON]", "setRepeatMode [ALL]"), calls);

        // Play from a media id: the car sees a loading placeholder until Dart's play starts.
        List<BasicMessageChannel.Reply<Object>> pending = new ArrayList<>();
        // Replaces the harness answer with one that keeps the reply, so the play request stays
        // pending while the browser is checked.
        new BasicMessageChannel<>(dart, API + "playMediaId", codec).setMessageHandler((message, reply) -> {
            calls.add("playMediaId " + message);
            pending.add(reply);
        });
        browser.setMediaItem(new MediaItem.Builder().setMediaId("album:42?shuffle=1").build());
        browser.prepare();
        browser.play();
        idle();
        // The media id, with its query part, is passed unchanged, followed by a null second
        // argument.
        assertTrue(calls.contains("playMediaId [album:42?shuffle=1, null]"));
        assertEquals(Player.STATE_BUFFERING, browser.getPlaybackState());
        // The reply is wrapped in a one-element list, the same shape the harness answers use.
        pending.get(0).reply(Collections.singletonList(PlayResult.STARTED));
        send("onPlaybackStateChanged", playback(PlaybackState.PLAYING, FavoriteState.NOT_FAVORITE, null));
        assertTrue(browser.isPlaying());

        // Play from a search: the query goes to Dart.
        answer("playFromSearch", PlayResult.STARTED);
        // An item that holds only a search query is played through playFromSearch, not
        // playMediaId.
        browser.setMediaItem(new MediaItem.Builder().setRequestMetadata(
                new MediaItem.RequestMetadata.Builder().setSearchQuery("miles davis").build()).build());
        browser.play();
        idle();
        assertTrue(calls.contains("playFromSearch [SearchQuery(rawQuery=miles davis, category=null, structured=null)]"));
    }

    @Test
    public void ratingsAndCustomCommandsSetFavouriteAndRadio() throws Exception {
        MediaBrowser browser = connect();
        send("onPlaybackStateChanged", playback(PlaybackState.PLAYING, FavoriteState.NOT_FAVORITE, null));
        calls.clear();
        // Result code 0 is success; a heart set to true becomes setFavorite true.
        assertEquals(0, await(browser.setRating(new HeartRating(true))).resultCode);
        await(browser.sendCustomCommand(CustomCommands.INSTANCE.unlikeCommand(), Bundle.EMPTY));
        await(browser.sendCustomCommand(CustomCommands.INSTANCE.dislikeCommand(), Bundle.EMPTY));
        await(browser.sendCustomCommand(CustomCommands.INSTANCE.undislikeCommand(), Bundle.EMPTY));
        // Unlike clears the favourite, while dislike and undislike switch the radio mode on and
        // off.
        assertEquals(List.of("setFavorite [true]", "setFavorite [false]", "setRadioMode [ON]", "setRadioMode [OFF]"), calls);
    }

    @Test
    public void dartHostCallsChangeWhatTheCarSees() throws Exception {
        MediaBrowser browser = connect();
        send("onPlaybackStateChanged", new PlaybackStateDto(PlaybackState.PLAYING, 1000L, 200_000L, null, "So What",
                "Miles Davis", "Kind of Blue", "art:kob", "t1", "q1", ShuffleMode.OFF, RepeatMode.OFF, false, true,
                FavoriteState.FAVORITE, RadioState.QUEUE, null));
        assertEquals("So What", browser.getMediaMetadata().title.toString());
        // The art:kob key is exposed as a content URI of the artwork provider.
        assertTrue(browser.getMediaMetadata().artworkUri.toString().startsWith("content://com.belvolix.onthego.aaArtwork/"));
        assertTrue(browser.isPlaying());
        // Duration 200000 ms divided by 40 gives 5000.
        assertEquals(5000, browser.getDuration() / 40);
        // With the track a favourite, the first media button offered is the unlike command.
        assertEquals(CustomCommands.INSTANCE.unlikeCommand(), browser.getMediaButtonPreferences().get(0).sessionCommand);

        send("onQueueChanged", new QueueDto(List.of(new QueueItemDto("q0", null, "First", null, null),
                new QueueItemDto("q1", "t1", "Second", null, null)), 1L));
        // The current index comes from the queue's 1L, the entry q1 that also carries track t1.
        assertEquals(2, browser.getMediaItemCount());
        assertEquals(1, browser.getCurrentMediaItemIndex());

        // Signed out with something playing: the error carries Dart's UI string.
        send("onCarConnectionChanged", CarConnectionStatus.NOT_SIGNED_IN);
        // The message is the UI string fetched in setUp, not a fixed text in the service.
        assertEquals("Not signed in", browser.getPlayerError().getMessage());
        assertFalse(browser.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
        send("onCarConnectionChanged", CarConnectionStatus.ONLINE);
        // Going back online clears the player error.
        assertNull(browser.getPlayerError());

        send("onError", new AndroidAutoError(AndroidAutoErrorCode.OFFLINE, "socket closed", "You are offline"));
        // The controller gets Dart's user-facing text, "You are offline", not the "socket closed"
        // detail.
        assertTrue(events.contains("error -5 You are offline"));
    }

    @Test
    public void bufferedLogLinesReachDartWhenItListens() throws Exception {
        // With no handler for sendLog, log lines cannot reach Dart and must be held back.
        new BasicMessageChannel<>(dart, API + "sendLog", codec).setMessageHandler(null);
        connect();
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("sendLog")));
        answer("sendLog", null);
        // Advancing the main looper by one second lets the held line go out, tagged with how long
        // it waited: 1.0s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("sendLog")
                && c.contains("[buffered 1.0s earlier] service created")));
    }
}
