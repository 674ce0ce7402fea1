package media

import android.os.Bundle
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaLibraryService

/** Library roots handed to controllers: the whole library, or only Home for limited callers. */
object RootItems {
    @JvmStatic
    fun full(): MediaItem = root("roon://root")

    @JvmStatic
    fun limited(): MediaItem = root("roon://home")

    /** Tells the car host that search and the content-style hints are supported. */
    @JvmStatic
    fun rootExtras(): MediaLibraryService.LibraryParams {
        val extras = Bundle()
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
        return MediaLibraryService.LibraryParams.Builder().setExtras(extras).build()
    }

    /** Values of the search focus extra (MediaStore.EXTRA_MEDIA_FOCUS) the app understands. */
    @JvmStatic
    fun supportedFocusValues(): Collection<String> = setOf(
        MediaStore.Audio.Media.ENTRY_CONTENT_TYPE,
        MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE,
        MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE,
        MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE,
        MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE,
        "vnd.android.cursor.item/*",
    )

    private fun root(mediaId: String): MediaItem =
        MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build())
            .build()
}
