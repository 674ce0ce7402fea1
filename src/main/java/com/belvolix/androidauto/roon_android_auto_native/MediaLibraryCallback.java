/*
 * Answers media library session callbacks by deciding which controllers may connect, handing
 * browse, search and play requests to other components, and applying like and dislike actions.
 * onConnect checks dormancy, then the access policy, then acquires the connection tracker that
 * onDisconnected releases. Browse and search calls go to MediaBrowseHandler, and onSearch reports
 * the result count before the controller pages the items through onGetSearchResult. Play requests
 * become PendingRequestSlot submissions and never reach the session queue. Subscriptions are kept
 * per controller in a ControllerParentMap, and ratings and custom commands set the favorite and
 * radio marks on PlaybackControls.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import media.AccessPolicy;
import media.ControllerAccess;
import androidauto.pigeon.ControllerParentMap;
import media.CustomCommands;
import media.PlaybackControls;
import media.RootItems;

import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import androidx.media3.common.C;
import androidx.media3.common.HeartRating;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Rating;

import com.google.common.collect.ImmutableList;

import kotlin.collections.CollectionsKt;

import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Holds only final fields, so all state lives in the injected collaborators and each callback
 * reads or updates them without extra locking here.
 */
public final class MediaLibraryCallback implements MediaLibraryService.MediaLibrarySession.Callback {
   /**
    * Passed to AccessPolicy.resolve both in onConnect and in onGetLibraryRoot, so it decides
    * whether a controller is accepted and which root item it sees.
    */
   public final boolean allowAnyCaller;
   public final MediaBrowseHandler browseForwarder;
   /**
    * Session, browse and playback events are written here under the tags "session", "browse" and
    * "playback"; the dormant rejection in onConnect goes to the platform Log instead.
    */
   public final LogReplayBuffer aaLog;
   /**
    * Receives every play request from onAddMediaItems and onSetMediaItems, either by media id or
    * as a search query.
    */
   public final PendingRequestSlot pendingPlay;
   /**
    * Parent ids are added in onSubscribe, removed one at a time in onUnsubscribe and dropped for
    * the whole controller in onDisconnected.
    */
   public final ControllerParentMap subscriptions;
   /**
    * Favorite is set by heart ratings and the like and unlike commands; radio is set by the
    * dislike and undislike commands.
    */
   public final PlaybackControls marks;
   /**
    * Acquired once for each accepted connection and released once in each onDisconnected call.
    */
   public final ConnectionTracker connectionGuard;
   /**
    * Invoked at the start of every onConnect; a true result rejects the controller before any
    * access check.
    */
   public final Function0 isDormant;

   /**
    * Every reference argument is checked for null, so a missing collaborator throws here instead
    * of failing later inside a callback.
    */
   public MediaLibraryCallback(boolean allowAnyCaller, MediaBrowseHandler browseForwarder, LogReplayBuffer aaLog, PendingRequestSlot pendingPlay, ControllerParentMap subscriptions, PlaybackControls marks, ConnectionTracker connectionGuard, Function0 isDormant) {
      super();
      Intrinsics.checkNotNullParameter(browseForwarder, "browseForwarder");
      Intrinsics.checkNotNullParameter(aaLog, "aaLog");
      Intrinsics.checkNotNullParameter(pendingPlay, "pendingPlay");
      Intrinsics.checkNotNullParameter(subscriptions, "subscriptions");
      Intrinsics.checkNotNullParameter(marks, "marks");
      Intrinsics.checkNotNullParameter(connectionGuard, "connectionGuard");
      Intrinsics.checkNotNullParameter(isDormant, "isDormant");
      this.allowAnyCaller = allowAnyCaller;
      this.browseForwarder = browseForwarder;
      this.aaLog = aaLog;
      this.pendingPlay = pendingPlay;
      this.subscriptions = subscriptions;
      this.marks = marks;
      this.connectionGuard = connectionGuard;
      this.isDormant = isDormant;
   }

   // Uses the default connection guard and dormancy check where the matching bit of mask is set.
   public MediaLibraryCallback(boolean allowAnyCaller, MediaBrowseHandler browseForwarder, LogReplayBuffer aaLog, PendingRequestSlot pendingPlay, ControllerParentMap subscriptions, PlaybackControls marks, ConnectionTracker connectionGuard, Function0 isDormant, int mask, DefaultConstructorMarker marker) {
      // Mask bit 64 swaps in the shared ConnectionTracker instance and bit 128 swaps in
      // neverDormant; the passed value in a replaced slot is ignored. For example, mask 64 uses
      // the shared tracker but keeps the given isDormant.
      this(allowAnyCaller, browseForwarder, aaLog, pendingPlay, subscriptions, marks,
            (mask & 64) != 0 ? ConnectionTracker.companion.getInstance() : connectionGuard,
            (mask & 128) != 0 ? () -> neverDormant() : isDormant);
   }

   // Reports the size of a finished search to the browser and answers the search request itself.
   public static final LibraryResult notifySearchResult(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, MediaLibraryService.LibraryParams params, LibraryResult result) {
      // A null value, as an error result carries, counts as zero items.
      ImmutableList items = (ImmutableList)result.value;
      int itemCount;
      if (items != null) {
         itemCount = items.size();
      } else {
         itemCount = 0;
      }

      // The browser is notified before the result code is checked, so a failed search still
      // reports a count, which is zero when there are no items.
      session.notifySearchResultChanged(browser, query, itemCount, params);
      // On success only a void result is returned; the browser then fetches the items page by page
      // through onGetSearchResult.
      if (result.resultCode == LibraryResult.RESULT_SUCCESS) {
         return LibraryResult.ofVoid();
      }

      // The full SessionError is preferred so its message survives; only when it is absent is an
      // error built from the bare result code.
      SessionError error = result.sessionError;
      if (error != null) {
         LibraryResult fromError = LibraryResult.ofError(error);
         if (fromError != null) {
            return fromError;
         }
      }

      LibraryResult fromCode = LibraryResult.ofError(result.resultCode);
      Intrinsics.checkNotNullExpressionValue(fromCode, "ofError(...)");
      return fromCode;
   }

   /**
    * Default for isDormant when mask bit 128 is set, so no connection is rejected for dormancy.
    */
   public static final boolean neverDormant() {
      return false;
   }

   // Plays the item by id, or falls back to a search with the item's query.
   public final void playItem(MediaItem item) {
      // A null item or an empty media id takes the search branch below.
      String mediaId = item != null ? item.mediaId : null;
      if (mediaId != null && mediaId.length() != 0) {
         // Only the part before the first '?' is logged, so "album:7?page=2" logs as "album:7",
         // while the full id with its suffix is submitted.
         String shortId = StringsKt.substringBefore(mediaId, '?', mediaId);
         this.aaLog.info("playback", "play " + shortId);
         this.pendingPlay.submit(new PendingRequestSlot.Request.ByIdRequest(mediaId));
      } else {
         String query;
         // Each missing level (item, request metadata, search query) yields an empty string, so
         // the SearchRequest always gets a non-null query, possibly empty.
         if (item == null) {
            query = "";
         } else {
            MediaItem.RequestMetadata requestMetadata = item.requestMetadata;
            if (requestMetadata == null) {
               query = "";
            } else {
               String searchQuery = requestMetadata.searchQuery;
               if (searchQuery == null) {
                  query = "";
               } else {
                  query = searchQuery.toString();
               }
            }
         }

         this.pendingPlay.submit(new PendingRequestSlot.Request.SearchRequest(query));
         LogReplayBuffer log = this.aaLog;
         // The log records the query length rather than its text, followed by the extras
         // description.
         StringBuilder message = new StringBuilder("play from search (len=");
         message.append(query.length());
         message.append(", ");
         message.append(this.describeExtras(item));
         message.append(')');
         log.info("playback", message.toString());
      }

   }

   /**
    * Builds a one-line log description: "no extras", a focus value with the sorted extra keys, or
    * the exception class name. For example, extras with keys b and a and no focus give
    * "focus=unset keys=[a, b]"; sorting keeps the text stable across calls.
    */
   public final String describeExtras(MediaItem item) {
      String description;
      try {
         MediaItem.RequestMetadata requestMetadata = item != null ? item.requestMetadata : null;
         Bundle extras;
         if (requestMetadata != null) {
            extras = requestMetadata.extras;
         } else {
            extras = null;
         }

         if (extras == null) {
            return "no extras";
         }

         String focus = this.readFocus(extras);
         Set keys = extras.keySet();
         Intrinsics.checkNotNullExpressionValue(keys, "keySet(...)");
         description = "focus=" + focus + " keys=" + CollectionsKt.sorted(keys);
      } catch (RuntimeException e) {
         description = "extras unreadable: " + e.getClass().getSimpleName();
      }

      return description;
   }

   @Override
   public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, Rating rating) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(controller, "controller");
      Intrinsics.checkNotNullParameter(rating, "rating");
      // Only a rated heart rating is accepted. Unrated hearts and any other rating type are a bad value.
      if (rating instanceof HeartRating && ((HeartRating)rating).isRated()) {
         MediaItem current = session.getPlayer().getCurrentMediaItem();
         MediaMetadata metadata;
         Rating currentRating;
         if (current != null && (metadata = current.mediaMetadata) != null) {
            currentRating = metadata.userRating;
         } else {
            currentRating = null;
         }

         // When the current item has no metadata or no currentRating, the call returns an invalid
         // state and the liked mark is left unchanged.
         if (currentRating == null) {
            ListenableFuture notRateable = Futures.immediateFuture(new SessionResult(SessionError.ERROR_INVALID_STATE));
            Intrinsics.checkNotNullExpressionValue(notRateable, "immediateFuture(...)");
            return notRateable;
         }

         // The mark is stored in PlaybackControls, not on the media item, so the item's own rating
         // metadata is not changed here.
         this.marks.setFavorite(((HeartRating)rating).isHeart());
         ListenableFuture success = Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
         Intrinsics.checkNotNullExpressionValue(success, "immediateFuture(...)");
         return success;
      } else {
         ListenableFuture badValue = Futures.immediateFuture(new SessionResult(SessionError.ERROR_BAD_VALUE));
         Intrinsics.checkNotNullExpressionValue(badValue, "immediateFuture(...)");
         return badValue;
      }
   }

   @Override
   public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, String mediaId, Rating rating) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(controller, "controller");
      Intrinsics.checkNotNullParameter(mediaId, "mediaId");
      Intrinsics.checkNotNullParameter(rating, "rating");
      MediaItem current = session.getPlayer().getCurrentMediaItem();
      ListenableFuture result;
      // Ratings apply only to the current item. A null current item or a different id is a bad
      // value and leaves the marks untouched.
      if (Intrinsics.areEqual(mediaId, current != null ? current.mediaId : null)) {
         result = this.onSetRating(session, controller, rating);
      } else {
         result = Futures.immediateFuture(new SessionResult(SessionError.ERROR_BAD_VALUE));
         Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      }

      return result;
   }

   @Override
   public ListenableFuture onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(controller, "controller");
      Intrinsics.checkNotNullParameter(customCommand, "customCommand");
      Intrinsics.checkNotNullParameter(args, "args");
      String action = customCommand.customAction;
      CustomCommands commands = CustomCommands.INSTANCE;
      ListenableFuture result;
      if (Intrinsics.areEqual(action, commands.likeCommand().customAction)) {
         this.marks.setFavorite(true);
      } else if (Intrinsics.areEqual(action, commands.unlikeCommand().customAction)) {
         this.marks.setFavorite(false);
      } else if (Intrinsics.areEqual(action, commands.dislikeCommand().customAction)) {
         this.marks.setRadio(true);
      } else {
         // Only an undislike action gets past this check and reaches setRadio(false) below.
         if (!Intrinsics.areEqual(action, commands.undislikeCommand().customAction)) {
            // Any other action is answered by the interface's default implementation.
            result = MediaLibraryService.MediaLibrarySession.Callback.super.onCustomCommand(session, controller, customCommand, args);
            Intrinsics.checkNotNullExpressionValue(result, "onCustomCommand(...)");
            return result;
         }

         this.marks.setRadio(false);
      }

      result = Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   @Override
   public ListenableFuture onGetChildren(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      Intrinsics.checkNotNullParameter(parentId, "parentId");
      // parentId and the page are passed on. params do not affect the result.
      return this.browseForwarder.browseChildren(parentId, page, pageSize);
   }

   @Override
   public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(controller, "controller");
      this.aaLog.info("session", "controller disconnected: " + controller.getPackageName());
      this.subscriptions.removeController(controller);
      this.connectionGuard.release();
   }

   @Override
   public ListenableFuture onUnsubscribe(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      Intrinsics.checkNotNullParameter(parentId, "parentId");
      this.aaLog.debug("browse", "unsubscribe " + parentId);
      this.subscriptions.removeParent(browser, parentId);
      ListenableFuture result = Futures.immediateFuture(LibraryResult.ofVoid());
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   @Override
   public ListenableFuture onGetSearchResult(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, int page, int pageSize, MediaLibraryService.LibraryParams params) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      Intrinsics.checkNotNullParameter(query, "query");
      // The query alone is forwarded; the page is cut from the results. params are ignored.
      return this.browseForwarder.searchResults(query, page, pageSize);
   }

   @Override
   public ListenableFuture onGetLibraryRoot(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, MediaLibraryService.LibraryParams params) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      ControllerAccess access = AccessPolicy.INSTANCE.resolve(browser, this.allowAnyCaller);
      MediaItem rootItem;
      if (access == ControllerAccess.FULL) {
         rootItem = RootItems.full();
      } else {
         rootItem = RootItems.limited();
      }

      this.aaLog.debug("browse", "root " + access);
      ListenableFuture result = Futures.immediateFuture(LibraryResult.ofItem(rootItem, RootItems.rootExtras()));
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   @Override
   public ListenableFuture onSearch(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, MediaLibraryService.LibraryParams params) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      Intrinsics.checkNotNullParameter(query, "query");
      ListenableFuture searchFuture = this.browseForwarder.search(query);
      Function1 onLoaded = result -> notifySearchResult(session, browser, query, params, (LibraryResult)result);
      // With directExecutor, notifySearchResult runs on whichever thread completes the search
      // future. A search future that fails with an exception skips the mapping, so no count is
      // reported.
      ListenableFuture transformed = Futures.transform(searchFuture, input -> (LibraryResult)onLoaded.invoke(input), MoreExecutors.directExecutor());
      Intrinsics.checkNotNullExpressionValue(transformed, "transform(...)");
      return transformed;
   }

   @Override
   public ListenableFuture onAddMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems) {
      Intrinsics.checkNotNullParameter(mediaSession, "mediaSession");
      Intrinsics.checkNotNullParameter(controller, "controller");
      Intrinsics.checkNotNullParameter(mediaItems, "mediaItems");
      this.playItem((MediaItem)CollectionsKt.firstOrNull(mediaItems));
      ListenableFuture result = Futures.immediateFuture(new ArrayList());
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   @Override
   public ListenableFuture onSubscribe(MediaLibraryService.MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, MediaLibraryService.LibraryParams params) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(browser, "browser");
      Intrinsics.checkNotNullParameter(parentId, "parentId");
      this.aaLog.debug("browse", "subscribe " + parentId);
      this.subscriptions.addParent(browser, parentId);
      ListenableFuture result = Futures.immediateFuture(LibraryResult.ofVoid());
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   @Override
   public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(controller, "controller");
      MediaSession.ConnectionResult result;
      // A dormant rejection happens before the access policy and leaves connectionGuard untouched.
      if (((Boolean)this.isDormant.invoke()).booleanValue()) {
         Log.i("RoonMediaLibraryService", "dormant: rejected connect from " + controller.getPackageName());
         result = MediaSession.ConnectionResult.reject();
         Intrinsics.checkNotNullExpressionValue(result, "reject(...)");
         return result;
      } else {
         ControllerAccess access = AccessPolicy.INSTANCE.resolve(controller, this.allowAnyCaller);
         // A rejected controller is logged and refused without acquiring the connection tracker.
         if (access == ControllerAccess.REJECTED) {
            this.aaLog.info("session", "controller rejected: " + controller.getPackageName());
            result = MediaSession.ConnectionResult.reject();
            Intrinsics.checkNotNullExpressionValue(result, "reject(...)");
            return result;
         } else {
            this.aaLog.info("session", "controller connected: " + controller.getPackageName() + " (" + access + ")");
            // Acquired only on the accepting path, so each acquire has a matching release when the
            // controller later disconnects.
            this.connectionGuard.acquire();
            SessionCommands.Builder builder = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon();
            Intrinsics.checkNotNullExpressionValue(builder, "buildUpon(...)");
            // Starts from the builder of the default session and library commands and adds every custom command. Without
            // this, the like and dislike actions would not be available to the controller.
            Iterator commands = CustomCommands.INSTANCE.all().iterator();

            while(commands.hasNext()) {
               SessionCommand cmd = (SessionCommand)commands.next();
               builder.add(cmd);
            }

            SessionCommands sessionCommands = builder.build();
            result = (new MediaSession.ConnectionResult.AcceptedResultBuilder(session)).setAvailableSessionCommands(sessionCommands).build();
            Intrinsics.checkNotNullExpressionValue(result, "build(...)");
            return result;
         }
      }
   }

   @Override
   public ListenableFuture onSetMediaItems(MediaSession mediaSession, MediaSession.ControllerInfo controller, List mediaItems, int startIndex, long startPositionMs) {
      Intrinsics.checkNotNullParameter(mediaSession, "mediaSession");
      Intrinsics.checkNotNullParameter(controller, "controller");
      Intrinsics.checkNotNullParameter(mediaItems, "mediaItems");
      MediaItem startItem = (MediaItem)CollectionsKt.getOrNull(mediaItems, startIndex);
      if (startItem == null) {
         startItem = (MediaItem)CollectionsKt.firstOrNull(mediaItems);
      }

      this.playItem(startItem);
      // Playback goes through the pending request, so the session gets an empty queue.
      ListenableFuture result = Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(new ArrayList(), C.INDEX_UNSET, C.TIME_UNSET));
      Intrinsics.checkNotNullExpressionValue(result, "immediateFuture(...)");
      return result;
   }

   // Returns the search focus extra if it is a supported value.
   public final String readFocus(Bundle extras) {
      String value = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
      if (value == null) {
         return "unset";
      }

      if (RootItems.supportedFocusValues().contains(value)) {
         return value;
      }

      return "unrecognized";
   }
}
