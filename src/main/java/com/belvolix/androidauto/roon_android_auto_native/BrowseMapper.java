/*
 * Converts media item descriptions and child or search results into media3 MediaItem objects and
 * LibraryResult values for a media library session. toItemsResult and toListResult either turn a
 * carried error into an error result or map each item through toMediaItem. toMediaItem gathers its
 * metadata from artworkUri, getMediaTypeCode and buildExtras. buildExtras layers content style
 * hints and a group title into a Bundle. The shared instance holds no fields, so its methods can
 * be called in any order.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import androidauto.pigeon.AndroidAutoError;
import androidauto.pigeon.ArtworkSurface;
import androidauto.pigeon.ChildrenResult;
import androidauto.pigeon.ChildrenStyle;
import androidauto.pigeon.ErrorMapper;
import androidauto.pigeon.MediaItemIcon;
import androidauto.pigeon.MediaItemDto;
import androidauto.pigeon.MediaItemType;
import androidauto.pigeon.SearchResult;
import androidauto.pigeon.SingleItemStyle;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.LibraryResult;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BrowseMapper {
    /**
     * Single shared instance; the mapper keeps no state, so the list methods reuse it for every
     * item.
     */
    public static final BrowseMapper instance = new BrowseMapper();

    // Artwork from the content provider if the item has one, else a bundled icon resource.
    public final Uri artworkUri(MediaItemDto dto, String packageName, String artworkTag) {
        // A null or blank artwork id falls back to the icon: for example "  " is treated like
        // null, and with no icon either the result is null, so the item shows no artwork.
        String artworkId = dto.getArtworkUri();
        if (artworkId != null) {
            if (StringsKt.isBlank(artworkId)) {
                artworkId = null;
            }
            if (artworkId != null) {
                // The content provider URI carries the item's artwork treatment, chosen from its
                // media type by toArtworkTreatment, together with the browse surface and the
                // caller's tag.
                return ArtworkContentProvider.Companion.buildUri(artworkId,
                        packageName, 256, instance.toArtworkTreatment(dto.getMediaType()), ArtworkSurface.BROWSE, artworkTag);
            }
        }
        MediaItemIcon icon = dto.getIcon();
        if (icon == null) {
            return null;
        }
        return new Uri.Builder().scheme("android.resource").authority(packageName)
                .appendPath(String.valueOf(getIconResId(icon))).build();
    }

    /**
     * Each icon section maps to one bundled drawable; a section without a case throws, so a new
     * icon value needs a matching drawable here.
     */
    public final int getIconResId(MediaItemIcon section) {
        switch (section) {
            case HOME:      return R.drawable.section_home;
            case PLAY:      return R.drawable.section_play;
            case SHUFFLE:   return R.drawable.section_shuffle;
            case BROWSE:    return R.drawable.section_browse;
            case LIBRARY:   return R.drawable.section_library;
            case ALBUMS:    return R.drawable.section_albums;
            case ARTISTS:   return R.drawable.section_artists;
            case GENRES:    return R.drawable.section_genres;
            case PLAYLISTS: return R.drawable.section_playlists;
            case DOWNLOADS: return R.drawable.section_downloads;
            case RADIO:     return R.drawable.section_radio;
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns a fresh Bundle on each call; every hint is optional, so a dto with no styles and no
     * group title gives an empty Bundle.
     */
    public final Bundle buildExtras(MediaItemDto dto) {
        Bundle extras = new Bundle();
        putContentStyleHints(extras, dto);
        putSingleItemHint(extras, dto);
        String groupTitle = dto.getGroupTitle();
        if (groupTitle != null) {
            // Lets the browser show this item under a heading with this title.
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle);
        }
        return extras;
    }

    /**
     * Sets separate styles for browsable and playable children; both keys are written together or
     * neither is.
     */
    public final void putContentStyleHints(Bundle extras, MediaItemDto dto) {
        ChildrenStyle childrenStyle = dto.getChildrenStyle();
        if (childrenStyle == null) return;
        // GRID→GRID(2) ; LIST→LIST(1)
        Pair<Integer, Integer> t;
        switch (childrenStyle) {
            case GRID:                   t = TuplesKt.to(2, 2); break;
            case LIST:                   t = TuplesKt.to(1, 1); break;
            // Mixed case: browsable children as grid (2) and playable children as list (1), so
            // folders show as tiles and tracks as rows.
            case GRID_WITH_LIST_ACTIONS: t = TuplesKt.to(2, 1); break;
            default: throw new NoWhenBranchMatchedException();
        }
        int browsableStyle = t.getFirst(), playableStyle = t.getSecond();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", browsableStyle);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", playableStyle);
    }

    /**
     * Styles the item itself rather than its children, with the same codes: LIST gives 1 and GRID
     * gives 2; with no style nothing is written.
     */
    public final void putSingleItemHint(Bundle extras, MediaItemDto dto) {
        SingleItemStyle hint = dto.getSingleItemStyle();
        if (hint == null) return;
        int code;
        switch (hint) {
            case LIST: code = 1; break;
            case GRID: code = 2; break;
            default: throw new NoWhenBranchMatchedException();
        }
        extras.putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", code);
    }

    /**
     * Several item types share one media3 type: COMPOSITION counts as an album, COMPOSER as an
     * artist, and both playlist kinds and MIX as playlists, so a browser cannot tell them apart;
     * FOLDER becomes a mixed folder.
     */
    public final int getMediaTypeCode(MediaItemType mediaType) {
        switch (mediaType) {
            case GENRE:    return MediaMetadata.MEDIA_TYPE_GENRE;
            case ALBUM:    return MediaMetadata.MEDIA_TYPE_ALBUM;
            case COMPOSITION: return MediaMetadata.MEDIA_TYPE_ALBUM;
            case TRACK:    return MediaMetadata.MEDIA_TYPE_MUSIC;
            case ARTIST:   return MediaMetadata.MEDIA_TYPE_ARTIST;
            case COMPOSER: return MediaMetadata.MEDIA_TYPE_ARTIST;
            case PLAYLIST: return MediaMetadata.MEDIA_TYPE_PLAYLIST;
            case ROON_PLAYLIST: return MediaMetadata.MEDIA_TYPE_PLAYLIST;
            case MIX:      return MediaMetadata.MEDIA_TYPE_PLAYLIST;
            case FOLDER:   return MediaMetadata.MEDIA_TYPE_FOLDER_MIXED;
            default: throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Combines the helper methods into one MediaItem; a null dto or packageName fails the checks,
     * while a null artworkTag is passed on unchanged.
     */
    public final MediaItem toMediaItem(MediaItemDto dto, String packageName, String artworkTag) {
        Intrinsics.checkNotNullParameter(dto, "dto");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        MediaItem build = new MediaItem.Builder()
                .setMediaId(dto.getMediaId())
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(dto.getTitle())
                        .setSubtitle(dto.getSubtitle())
                        .setArtworkUri(artworkUri(dto, packageName, artworkTag))
                        .setIsBrowsable(dto.isBrowsable())
                        .setIsPlayable(dto.isPlayable())
                        .setMediaType(getMediaTypeCode(dto.getMediaType()))
                        .setExtras(buildExtras(dto))
                        .build()).build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }

    public final LibraryResult<ImmutableList<MediaItem>> toItemsResult(ChildrenResult result, String packageName, String artworkTag) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // An error wins over any items: the items are not mapped at all, and ErrorMapper turns the
        // error into a result code.
        AndroidAutoError error = result.getError();
        if (error != null) {
            LibraryResult<ImmutableList<MediaItem>> errorResult = LibraryResult.ofError(ErrorMapper.INSTANCE.toResult(error));
            Intrinsics.checkNotNullExpressionValue(errorResult, "ofError(...)");
            return errorResult;
        }
        Iterable<MediaItemDto> items = result.getItems();
        // Pre-sizes the list to the item count when items is a Collection, else to 10.
        ArrayList<MediaItem> mediaItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (MediaItemDto mediaItemDto : items) {
            mediaItems.add(instance.toMediaItem(mediaItemDto, packageName, artworkTag));
        }
        // Copies the items into an immutable list and passes no library params.
        LibraryResult<ImmutableList<MediaItem>> itemsResult = LibraryResult.ofItemList(ImmutableList.copyOf(mediaItems), null);
        Intrinsics.checkNotNullExpressionValue(itemsResult, "ofItemList(...)");
        return itemsResult;
    }

    /**
     * Same flow as toItemsResult, but search items are built with a null artwork tag.
     */
    public final LibraryResult<ImmutableList<MediaItem>> toListResult(SearchResult result, String packageName) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        AndroidAutoError error = result.getError();
        if (error != null) {
            LibraryResult<ImmutableList<MediaItem>> errorResult = LibraryResult.ofError(ErrorMapper.INSTANCE.toResult(error));
            Intrinsics.checkNotNullExpressionValue(errorResult, "ofError(...)");
            return errorResult;
        }
        Iterable<MediaItemDto> items = result.getItems();
        ArrayList<MediaItem> mediaItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (MediaItemDto mediaItemDto : items) {
            mediaItems.add(instance.toMediaItem(mediaItemDto, packageName, null));
        }
        LibraryResult<ImmutableList<MediaItem>> itemsResult = LibraryResult.ofItemList(ImmutableList.copyOf(mediaItems), null);
        Intrinsics.checkNotNullExpressionValue(itemsResult, "ofItemList(...)");
        return itemsResult;
    }

    /**
     * Only genres and mixes get a distinct artwork treatment; every other type, TRACK and ALBUM
     * included, maps to NONE, so unlike the other switches no non-null type throws.
     */
    public final ArtworkTreatment toArtworkTreatment(MediaItemType mediaType) {
        switch (mediaType) {
            case GENRE: return ArtworkTreatment.GENRE;
            case MIX:   return ArtworkTreatment.MIX;
            default:    return ArtworkTreatment.NONE;
        }
    }
}
