/*
 * Stores a lecture bookmark and converts it to and from JSON. fromJson checks and truncates stored
 * fields, and passageIn finds a text bookmark's quote in the lecture text by searching outward
 * from the saved position.
 */
package ru.tellera.gestaltlectory

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

data class LectureBookmark(
    val id: String = UUID.randomUUID().toString(),
    val lectureId: Int,
    val title: String,
    val audio: Boolean,
    val position: Int,
    val quote: String = "",
    val note: String = "",
    val isQuote: Boolean = false,
) {
    fun toJson(): JSONObject =
        JSONObject().put("id", id).put("lecture", lectureId).put("title", title)
            .put("audio", audio).put("position", position).put("quote", quote)
            .put("note", note).put("highlight", isQuote)

    /**
     * The exact text passage this bookmark covers in the lecture's current text, or null when
     * the stored quote is not found there.
     */
    fun passageIn(text: String): IntRange? {
        if (audio || quote.isEmpty() || text.isEmpty()) return null
        // Clamping lets a position past the end of a shortened text still search backward from the
        // end.
        var caret = position.coerceAtMost(text.length)
        // Example: quote matches at 10 and 20 with caret 15 give equal distances of 5, so 10 is
        // kept; with no match on either side, caret becomes -1.
        if (!text.startsWith(quote, caret)) {
            val before = text.lastIndexOf(quote, caret)
            val after = text.indexOf(quote, caret)
            // Choose the nearest occurrence; on a tie the earlier one wins.
            caret = if (before < 0 || after >= 0 && caret - before > after - caret) after else before
        }
        if (caret < 0) return null
        return caret..<caret + quote.length
    }

    companion object {
        const val MaxQuoteChars = 2000

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): LectureBookmark {
            val bookmarkId = json.getString("id")
            // The round trip rejects IDs that parse but are not in canonical lowercase dashed
            // form.
            require(UUID.fromString(bookmarkId).toString() == bookmarkId)
            val lectureId = json.get("lecture").positiveInt()
            val position = json.get("position").nonNegativeInt()
            val audioBookmark = json.getBoolean("audio")
            // Only text bookmarks can be highlights, and a highlight keeps a longer quote.
            val highlight = !audioBookmark && json.optBoolean("highlight")
            // Plain quotes are cut to 160 characters, highlights to MaxQuoteChars.
            val quote = json.optString("quote").take(if (highlight) MaxQuoteChars else 160)
            // A highlight whose quote is blank after truncation is stored as a plain text
            // bookmark; title and note are truncated to 300 and 500 characters.
            return LectureBookmark(bookmarkId, lectureId, json.getString("title").take(300), audioBookmark, position, quote, json.optString("note").take(500), highlight && quote.isNotBlank())
        }
    }
}
