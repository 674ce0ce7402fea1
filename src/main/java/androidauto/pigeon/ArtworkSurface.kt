package androidauto.pigeon

/** Where a tile is shown; each surface has its own artwork generation in [ArtworkStateStore]. */
enum class ArtworkSurface {
  BROWSE,
  NOW_PLAYING,
}
