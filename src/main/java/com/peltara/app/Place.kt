package com.peltara.app

/** A meaningful spot, put on this phone's geofences by [refreshGeofences]. */
class Place(
    val id: String,
    val owner: String,
    val name: String,
    val emoji: String,
    val lat: Double,
    val lng: Double,
    val radius: Int,
    val alerts: Boolean,
    val busy: Boolean,
) {
    /**
     * Emoji, one space, then the name; rebuilt on every read.
     */
    val label get() = "$emoji $name"
}
