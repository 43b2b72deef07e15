/*
 * Turns update metadata, given as JSON text or a JSONObject, into an immutable UpdateInfo.
 */
package com.belrania.radar.data

import org.json.JSONException
import org.json.JSONObject

/**
 * Describes a published update. Missing JSON fields fall back to empty or zero values.
 */
data class UpdateInfo(
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val size: Long,
    val releaseNotes: String,
) {
    companion object {
        /**
         * The key "package" fills packageName; the other keys match their property names.
         */
        fun from(json: JSONObject) = UpdateInfo(
            packageName = json.optString("package", ""),
            versionCode = json.optInt("versionCode", 0),
            versionName = json.optString("versionName", ""),
            sha256 = json.optString("sha256", ""),
            size = json.optLong("size", 0L),
            releaseNotes = json.optString("releaseNotes", ""),
        )

        /**
         * Throws JSONException when the text does not parse as a JSON object; the fields are then
         * read leniently by the overload above.
         */
        @Throws(JSONException::class)
        fun from(text: String) = from(JSONObject(text))
    }
}
