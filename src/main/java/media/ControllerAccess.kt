package media

/** What a connecting controller may see: the whole library, only a limited root, or nothing. */
enum class ControllerAccess {
    FULL,
    LIMITED,
    REJECTED,
}
