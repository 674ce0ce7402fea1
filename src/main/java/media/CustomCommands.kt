/*
 * Holds the session's four custom commands, each built once with an empty argument bundle, so
 * every caller gets the same instances; all() gathers them in one list.
 */
package media

import android.os.Bundle
import androidx.media3.session.SessionCommand

/** The session's custom commands: like/unlike set the favourite, dislike/undislike the radio. */
object CustomCommands {
    private val like = SessionCommand("com.belvolix.onthego.LIKE", Bundle.EMPTY)
    private val unlike = SessionCommand("com.belvolix.onthego.UNLIKE", Bundle.EMPTY)
    private val dislike = SessionCommand("com.belvolix.onthego.DISLIKE", Bundle.EMPTY)
    private val undislike = SessionCommand("com.belvolix.onthego.UNDISLIKE", Bundle.EMPTY)

    fun likeCommand(): SessionCommand = like
    fun unlikeCommand(): SessionCommand = unlike
    fun dislikeCommand(): SessionCommand = dislike
    fun undislikeCommand(): SessionCommand = undislike
    /**
     * A new list on each call, in the order like, unlike, dislike, undislike.
     */
    fun all(): Iterable<SessionCommand> = listOf(like, unlike, dislike, undislike)
}
