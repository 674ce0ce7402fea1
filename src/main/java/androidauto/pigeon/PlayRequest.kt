/*
 * Carries a play request as a message value. toList flattens the five fields into a positional
 * list, and companion decode rebuilds an instance from such a list, so both must keep the same
 * index order. Equality and hashing go field by field through MessageEquality.INSTANCE and replace
 * the data class defaults.
 */
package androidauto.pigeon

/** Generated class from Pigeon that represents data sent in messages. */
data class PlayRequest(
    val playAction: PlayAction,
    val shuffle: Boolean,
    val startingIndex: Long?,
    val trackIds: List<Any?>?,
    val objectType: ObjectType?,
) {
    /**
     * The order here fixes the layout, index 0 playAction through index 4 objectType, and decode
     * reads it back by the same indexes.
     */
    fun toList(): List<Any?> {
        return listOf(
            playAction,
            shuffle,
            startingIndex,
            trackIds,
            objectType,
        )
    }

    override fun equals(other: Any?): Boolean {
        // The classes must match exactly, so an instance of a subclass never equals this one.
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as PlayRequest
        return MessageEquality.INSTANCE.deepEquals(this.playAction, that.playAction) &&
            MessageEquality.INSTANCE.deepEquals(this.shuffle, that.shuffle) &&
            MessageEquality.INSTANCE.deepEquals(this.startingIndex, that.startingIndex) &&
            MessageEquality.INSTANCE.deepEquals(this.trackIds, that.trackIds) &&
            MessageEquality.INSTANCE.deepEquals(this.objectType, that.objectType)
    }

    override fun hashCode(): Int {
        // The class hash is the seed, and each field then folds in as 31 * result + fieldHash,
        // wrapping silently on Int overflow.
        var result = javaClass.hashCode()
        result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.playAction)
        result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.shuffle)
        result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.startingIndex)
        result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.trackIds)
        result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.objectType)
        return result
    }

    companion object {
        /**
         * The list needs at least five entries. A shorter list throws IndexOutOfBoundsException,
         * and a wrongly typed entry throws ClassCastException. The trackIds cast does not check
         * element types.
         */
        fun decode(list: List<Any?>): PlayRequest {
            return PlayRequest(
                list[0] as PlayAction,
                list[1] as Boolean,
                list[2] as Long?,
                list[3] as List<Any?>?,
                list[4] as ObjectType?,
            )
        }
    }
}
