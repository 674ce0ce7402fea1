/*
 * Describes one browse item and maps it to and from an eleven-slot list whose order is fixed by
 * fromList and toList: mediaId, title, subtitle, artworkUri, isBrowsable, isPlayable, mediaType,
 * childrenStyle, icon, groupTitle, singleItemStyle. Only mediaId, title, the two flags and
 * mediaType are required; the rest default to null. equals and hashCode compare the same eleven
 * fields through MessageEquality and replace the data-class versions.
 */
package androidauto.pigeon

/** A browse item handed to Android Auto. */
data class MediaItemDto (
  val mediaId: String,
  val title: String,
  val subtitle: String? = null,
  /** Artwork URI. */
  val artworkUri: String? = null,
  /** Browsable (folder/container) vs playable (track). */
  val isBrowsable: Boolean,
  val isPlayable: Boolean,
  /** Media type. */
  val mediaType: MediaItemType,
  /** Suggested presentation for a container's children. */
  val childrenStyle: ChildrenStyle? = null,
  /** Semantic icon. */
  val icon: MediaItemIcon? = null,
  /** Grouping title. */
  val groupTitle: String? = null,
  /** Presentation hint for this single item. */
  val singleItemStyle: SingleItemStyle? = null,
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): MediaItemDto
    {
      val mediaId = pigeonVar_list[0] as String
      val title = pigeonVar_list[1] as String
      val subtitle = pigeonVar_list[2] as String?
      val artworkUri = pigeonVar_list[3] as String?
      val isBrowsable = pigeonVar_list[4] as Boolean
      // isBrowsable and isPlayable are read separately, so an item can carry both true, both false
      // or either one; nothing here ties them together.
      val isPlayable = pigeonVar_list[5] as Boolean
      // mediaType is the last required slot; a null or foreign object at index 6 fails the cast,
      // while indices 7 to 10 accept null.
      val mediaType = pigeonVar_list[6] as MediaItemType
      val childrenStyle = pigeonVar_list[7] as ChildrenStyle?
      val icon = pigeonVar_list[8] as MediaItemIcon?
      val groupTitle = pigeonVar_list[9] as String?
      val singleItemStyle = pigeonVar_list[10] as SingleItemStyle?
      return MediaItemDto(mediaId, title, subtitle, artworkUri, isBrowsable, isPlayable, mediaType, childrenStyle, icon, groupTitle, singleItemStyle)
    }
  }
  fun toList(): List<Any?>
  {
    // Adding a field means inserting it at the same index here and in fromList, since both sides
    // rely purely on position.
    return listOf(
      mediaId,
      title,
      subtitle,
      artworkUri,
      isBrowsable,
      isPlayable,
      mediaType,
      childrenStyle,
      icon,
      groupTitle,
      singleItemStyle,
    )
  }
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as MediaItemDto
    return MessageEquality.INSTANCE.deepEquals(this.mediaId, that.mediaId) &&
      MessageEquality.INSTANCE.deepEquals(this.title, that.title) &&
      MessageEquality.INSTANCE.deepEquals(this.subtitle, that.subtitle) &&
      MessageEquality.INSTANCE.deepEquals(this.artworkUri, that.artworkUri) &&
      MessageEquality.INSTANCE.deepEquals(this.isBrowsable, that.isBrowsable) &&
      MessageEquality.INSTANCE.deepEquals(this.isPlayable, that.isPlayable) &&
      MessageEquality.INSTANCE.deepEquals(this.mediaType, that.mediaType) &&
      MessageEquality.INSTANCE.deepEquals(this.childrenStyle, that.childrenStyle) &&
      MessageEquality.INSTANCE.deepEquals(this.icon, that.icon) &&
      MessageEquality.INSTANCE.deepEquals(this.groupTitle, that.groupTitle) &&
      MessageEquality.INSTANCE.deepEquals(this.singleItemStyle, that.singleItemStyle)
  }
  override fun hashCode(): Int
  {
    // With class hash c, mediaId hash h1 and title hash h2, the result after two steps is 961c +
    // 31h1 + h2. Int overflow wraps silently, and all eleven fields continue this fold.
    var result = javaClass.hashCode()
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.mediaId)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.title)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.subtitle)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.artworkUri)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.isBrowsable)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.isPlayable)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.mediaType)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.childrenStyle)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.icon)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.groupTitle)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.singleItemStyle)
    return result
  }
}
