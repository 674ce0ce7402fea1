package com.belvolix.androidauto.roon_android_auto_native

/** The tint an artwork tile is served with; written lower-case into the `treatment` URI field. */
enum class ArtworkTreatment {
  NONE,
  MIX,
  GENRE;

  companion object {
    /** Reads the lower-case name buildUri writes; anything else is [NONE]. */
    fun parse(value: String?): ArtworkTreatment = entries.firstOrNull { it.name.lowercase() == value } ?: NONE
  }
}
