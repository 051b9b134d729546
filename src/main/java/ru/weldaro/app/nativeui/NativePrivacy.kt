package ru.weldaro.app.nativeui

import org.json.JSONObject

/**
 * Holds a user's profile visibility switches, one flag for each section that can be shown
 * publicly, read from a JSON object.
 */
data class NativePrivacy(
    val publicProfile: Boolean,
    val showMeasurements: Boolean,
    val showBodyComposition: Boolean,
    val showStrength: Boolean,
    val showProgressPhotos: Boolean,
    val showLinkedSocials: Boolean,
    val showFriends: Boolean,
    val showLastSeen: Boolean,
) {
    companion object {
        /**
         * optBoolean returns false for a missing key, so any switch the server leaves out is
         * treated as off.
         */
        fun fromJson(json: JSONObject) = NativePrivacy(
            json.optBoolean("publicProfile"), json.optBoolean("showMeasurements"),
            json.optBoolean("showBodyComposition"), json.optBoolean("showStrength"),
            json.optBoolean("showProgressPhotos"), json.optBoolean("showLinkedSocials"),
            json.optBoolean("showFriends"), json.optBoolean("showLastSeen"),
        )
    }
}
