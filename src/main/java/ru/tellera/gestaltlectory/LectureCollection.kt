/*
 * Stores a named list of lecture IDs and converts it to and from JSON, rejecting malformed input
 * through require failures or JSONException.
 */
package ru.tellera.gestaltlectory

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class LectureCollection(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val lectures: List<Int>,
) {
    fun toJson(): JSONObject =
        JSONObject().put("id", id).put("name", name).put("lectures", JSONArray(lectures))

    companion object {
        const val MaxLectures = 2000
        const val NameLength = 80

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): LectureCollection {
            val collectionId = json.getString("id")
            // Only canonical lowercase UUID strings survive this round trip.
            require(UUID.fromString(collectionId).toString() == collectionId)
            val name = json.getString("name").trim()
            // Whitespace-only names trim to empty and fail here.
            require(name.length in 1..NameLength)
            val array = json.getJSONArray("lectures")
            require(array.length() <= MaxLectures)
            // The size cap is checked before duplicates are dropped; first occurrences keep their
            // order, so [3, 5, 3] becomes [3, 5].
            val ids = List(array.length()) { array.get(it).positiveInt() }.distinct()
            return LectureCollection(collectionId, name, ids)
        }
    }
}
