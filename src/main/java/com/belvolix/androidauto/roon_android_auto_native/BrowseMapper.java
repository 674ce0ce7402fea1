package com.belvolix.androidauto.roon_android_auto_native;

import F4.l_2;

import N4.q_2;

import androidauto.pigeon.AndroidAutoError;
import androidauto.pigeon.ChildrenResult;
import pigeon.ChildrenStyle;
import androidauto.pigeon.ErrorMapper;
import pigeon.ItemIcon;
import androidauto.pigeon.MediaItemDto;
import pigeon.MediaItemType;
import androidauto.pigeon.SearchResult;
import pigeon.SectionIcons;
import pigeon.SingleItemStyle;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import p0.B_2;
import p0.H_2;

import r2.u_2;

import r4.h_2;
import r4.i_2;
import r4.m_2;

import s4.p_2;

import t0.E_2;

public final class BrowseMapper {
    public static final BrowseMapper instance = new BrowseMapper();

    // Artwork from the content provider if the item has one, else a bundled icon resource.
    public final Uri artworkUri(MediaItemDto dto, String packageName, String artworkTag) {
        String artworkId = dto.getArtworkUri();
        if (artworkId != null) {
            // When this check is true the id counts as absent, and the item falls back to its icon
            // below.
            if (q_2.I(artworkId)) {
                artworkId = null;
            }
            if (artworkId != null) {
                return ArtworkContentProvider.Companion.buildUri$default(ArtworkContentProvider.Companion, artworkId,
                        packageName, 0, instance.toMediaType(dto.getMediaType()), null, artworkTag, 20, null);
            }
        }
        // An item with neither an artwork id nor an icon gets no artwork Uri at all.
        ItemIcon icon = dto.getIcon();
        if (icon == null) {
            return null;
        }
        return new Uri.Builder().scheme("android.resource").authority(packageName)
                .appendPath(String.valueOf(getIconResId(icon))).build();
    }

    /**
     * Throws for any ItemIcon not listed here, so a new icon constant needs a case in this switch.
     */
    public final int getIconResId(ItemIcon section) {
        switch (section) {
            case HOME:      return SectionIcons.home;
            case PLAY:      return SectionIcons.play;
            case SHUFFLE:   return SectionIcons.shuffle;
            case BROWSE:    return SectionIcons.browse;
            case LIBRARY:   return SectionIcons.library;
            case ALBUMS:    return SectionIcons.albums;
            case ARTISTS:   return SectionIcons.artists;
            case GENRES:    return SectionIcons.genres;
            case PLAYLISTS: return SectionIcons.playlists;
            case DOWNLOADS: return SectionIcons.downloads;
            case RADIO:     return SectionIcons.radio;
            default: throw new h_2();
        }
    }

    /**
     * Each hint is written only when its value is present; a missing style or group title leaves
     * the key out, and the host's default applies.
     */
    public final Bundle buildExtras(MediaItemDto external) {
        Bundle extras = new Bundle();
        putContentStyleHints(extras, external);
        putSingleItemHint(extras, external);
        String groupTitle = external.getGroupTitle();
        if (groupTitle != null) {
            // Adjacent items that carry the same group title are shown under one heading.
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle);
        }
        return extras;
    }

    public final void putContentStyleHints(Bundle extras, MediaItemDto external) {
        ChildrenStyle childrenStyle = external.getChildrenStyle();
        if (childrenStyle == null) return;
        // GRID→GRID(2) ; LIST→LIST(1)
        i_2 t;
        switch (childrenStyle) {
            case GRID:                   t = m_2.a(2, 2); break;
            case LIST:                   t = m_2.a(1, 1); break;
            // Browsable children are shown as a grid and playable children as a list, since the
            // pair's first value goes to the browsable hint.
            case GRID_WITH_LIST_ACTIONS: t = m_2.a(2, 1); break;
            default: throw new h_2();
        }
        // Throws on an unlisted ChildrenStyle before any key is written, so the extras never hold
        // just one of the two hints.
        int browsableStyle = ((Number) t.a()).intValue(), playableStyle = ((Number) t.b()).intValue();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", browsableStyle);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", playableStyle);
    }

    public final void putSingleItemHint(Bundle extras, MediaItemDto external) {
        SingleItemStyle hint = external.getSingleItemStyle();
        if (hint == null) return;
        int code;
        switch (hint) {
            // Uses the same codes as the children hints: 1 for list, 2 for grid.
            case LIST: code = 1; break;
            case GRID: code = 2; break;
            default: throw new h_2();
        }
        extras.putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", code);
    }

    /**
     * Several item types share a code: compositions with albums, composers with artists, and
     * playlists, Roon playlists and mixes together. Any type not listed throws.
     */
    public final int getMediaTypeCode(MediaItemType mediaType) {
        switch (mediaType) {
            case GENRE:    return 12;
            case ALBUM:    return 10;
            case COMPOSITION: return 10;
            case TRACK:    return 1;
            case ARTIST:   return 11;
            case COMPOSER: return 11;
            case PLAYLIST: return 13;
            case ROON_PLAYLIST: return 13;
            case MIX:      return 13;
            case FOLDER:   return 20;
            default: throw new h_2();
        }
    }

    public final B_2 toMediaItem(MediaItemDto dto, String packageName, String artworkTag) {
        l_2.e(dto, "dto");
        l_2.e(packageName, "packageName");
        B_2 build = new B_2.c_2()
                .b(dto.getMediaId())
                .c(new H_2.b_2()
                        .p0(dto.getTitle())
                        .n0(dto.getSubtitle())
                        .R(artworkUri(dto, packageName, artworkTag))
                        .c0(dto.isBrowsable())
                        .d0(dto.isPlayable())
                        .e0(getMediaTypeCode(dto.getMediaType()))
                        .Z(buildExtras(dto))
                        .L()).a();
        l_2.d(build, "build(...)");
        return build;
    }

    /**
     * An error takes precedence, and any items in the same result are ignored.
     */
    public final E_2 toItemsResult(ChildrenResult result, String packageName, String artworkTag) {
        l_2.e(result, "result");
        l_2.e(packageName, "packageName");
        AndroidAutoError error = result.getError();
        if (error != null) {
            E_2 errorResult = E_2.g(ErrorMapper.INSTANCE.toResult(error));
            l_2.d(errorResult, "ofError(...)");
            return errorResult;
        }
        Iterable<MediaItemDto> items = result.getItems();
        ArrayList mediaItems = new ArrayList(p_2.q(items, 10));
        for (MediaItemDto mediaItemDto : items) {
            mediaItems.add(instance.toMediaItem(mediaItemDto, packageName, artworkTag));
        }
        E_2 itemsResult = E_2.i(u_2.z(mediaItems), null);
        l_2.d(itemsResult, "ofItemList(...)");
        return itemsResult;
    }

    /**
     * Search results are built without an artwork tag, unlike browse children, which pass theirs
     * through.
     */
    public final E_2 toListResult(SearchResult result, String packageName) {
        l_2.e(result, "result");
        l_2.e(packageName, "packageName");
        AndroidAutoError error = result.getError();
        if (error != null) {
            E_2 errorResult = E_2.g(ErrorMapper.INSTANCE.toResult(error));
            l_2.d(errorResult, "ofError(...)");
            return errorResult;
        }
        Iterable<MediaItemDto> items = result.getItems();
        ArrayList<B_2> mediaItems = new ArrayList(p_2.q(items, 10));
        for (MediaItemDto mediaItemDto : items) {
            mediaItems.add(instance.toMediaItem(mediaItemDto, packageName, null));
        }
        E_2 itemsResult = E_2.i(u_2.z(mediaItems), null);
        l_2.d(itemsResult, "ofItemList(...)");
        return itemsResult;
    }

    /**
     * Only genres and mixes get a specific artwork type. Every other type falls back to NONE
     * instead of throwing.
     */
    public final ArtworkType toMediaType(MediaItemType external) {
        switch (external) {
            case GENRE: return ArtworkType.GENRE;
            case MIX:   return ArtworkType.MIX;
            default:    return ArtworkType.NONE;
        }
    }
}
