/*
 * Builds the car's extra media buttons from the shuffle flag, repeat mode, favourite mark and
 * radio mark. The favourite and radio buttons send custom session commands that flip the state
 * they show. The shuffle and repeat buttons use player commands. The buttons appear in the order
 * they are added.
 */
package media

import androidauto.pigeon.FavoriteState
import androidauto.pigeon.RadioState
import androidx.media3.common.Player
import androidx.media3.session.CommandButton

/** The media buttons the car shows beside play/pause and skip. */
object MediaButtonLayout {
    /** A track that cannot be rated (UNKNOWN) gets no favourite button. */
    fun forState(shuffle: Boolean, repeatMode: Int, favorite: FavoriteState, radio: RadioState): List<CommandButton> {
        val buttons = ArrayList<CommandButton>()
        // With UNKNOWN the list has three buttons instead of four.
        if (favorite != FavoriteState.UNKNOWN) {
            val liked = favorite == FavoriteState.FAVORITE
            // A filled heart sends unlike and an empty heart sends like, so a press always asks
            // for the opposite of what is shown.
            buttons.add(
                CommandButton.Builder(if (liked) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
                    .setSessionCommand(if (liked) CustomCommands.unlikeCommand() else CustomCommands.likeCommand())
                    .setDisplayName(if (liked) "Remove from favorites" else "Add to favorites")
                    .build()
            )
        }
        // Any RadioState other than RADIO, that is QUEUE, shows Start radio and sends dislike.
        val radioOn = radio == RadioState.RADIO
        buttons.add(
            CommandButton.Builder(CommandButton.ICON_RADIO)
                .setSessionCommand(if (radioOn) CustomCommands.undislikeCommand() else CustomCommands.dislikeCommand())
                .setDisplayName(if (radioOn) "Stop radio" else "Start radio")
                .build()
        )
        buttons.add(
            CommandButton.Builder(if (shuffle) CommandButton.ICON_SHUFFLE_ON else CommandButton.ICON_SHUFFLE_OFF)
                .setPlayerCommand(Player.COMMAND_SET_SHUFFLE_MODE)
                .setDisplayName("Shuffle")
                .build()
        )
        buttons.add(
            CommandButton.Builder(
                when (repeatMode) {
                    // Any value other than ONE or ALL, including REPEAT_MODE_OFF and unknown ints,
                    // shows the repeat-off icon.
                    Player.REPEAT_MODE_ONE -> CommandButton.ICON_REPEAT_ONE
                    Player.REPEAT_MODE_ALL -> CommandButton.ICON_REPEAT_ALL
                    else -> CommandButton.ICON_REPEAT_OFF
                }
            )
                .setPlayerCommand(Player.COMMAND_SET_REPEAT_MODE)
                .setDisplayName("Repeat")
                .build()
        )
        return buttons
    }
}
