/*
 * Checks the library's rules under Robolectric. ReaderDocument folds runs of blank lines and maps
 * offsets between the raw and the displayed text. A LectureBookmark finds its quote, and it
 * accepts only valid JSON. PersonalLibrary.read screens a backup, and merge and export combine a
 * backup with stored data. The merge test writes through both LocalStore and PersonalLibrary on
 * the application context, so each store reads back what the other merged.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lower-case on purpose: fromJson rejects the upper-case form below.
     */
    private val uuid = "123e4567-e89b-42d3-a456-426614174000"

    @Test
    fun readerDocumentCollapsesBlankRunsAndMapsOffsetsBothWays() {
        val raw = "Один.\r\n \r\n\t\n\nДва. два.\n\nТри"
        val doc = ReaderDocument(raw)
        assertEquals("Один.\n\nДва. два.\n\nТри", doc.text)
        // "Два" starts at raw index 13, after five letters and eight break or blank characters. In
        // the display text it starts at 7, after "Один." and two breaks, and "Три" moves from raw
        // 24 to display 18.
        val two = raw.indexOf("Два")
        assertEquals(listOf(7, two, 18), listOf(doc.displayOffset(two), doc.originalOffset(7), doc.displayOffset(raw.length - 3)))
        // Inside the run: clamped onto the two kept breaks, and back onto the run's first characters.
        assertEquals(listOf(6, 7, 6), listOf(doc.displayOffset(6), doc.displayOffset(10), doc.originalOffset(6)))
        // Display range 6 until 16 covers the second kept break plus "Два. два.". The selection
        // drops the break and returns the raw start 13 with the trimmed text.
        assertEquals(two to "Два. два.", doc.selection(6, 16))
        // The query is trimmed and matched regardless of case, so "Два" (7..9) and "два" (12..14)
        // both match as inclusive display ranges.
        assertEquals(listOf(7..9, 12..14), doc.find(" два "))
        assertEquals(emptyList<IntRange>(), doc.find("  "))
        // Matches don't overlap: "AA" in "aaaa" yields 0..1 and 2..3 but not 1..2.
        assertEquals(listOf(0..1, 2..3), ReaderDocument("aaaa").find("AA"))
    }

    @Test
    fun bookmarkFindsItsPassageAndReadsOnlyValidJson() {
        fun mark(position: Int, quote: String = "ab", audio: Boolean = false) =
            LectureBookmark(lectureId = 1, title = "t", audio = audio, position = position, quote = quote)
        // Here "ab" sits at 0, 4 and 9, and a position on an occurrence returns that occurrence.
        assertEquals(4..5, mark(4).passageIn("ab..ab...ab"))
        // With occurrences at 0, 4 and 8, position 6 is two away from both 4 and 8, and the
        // earlier one wins.
        assertEquals(4..5, mark(6).passageIn("ab..ab..ab"))
        // Position 7 is three from 4 but two from 9, so the nearer one wins. Position 40 lies past
        // the end and falls on the last occurrence.
        assertEquals(9..10, mark(7).passageIn("ab..ab...ab"))
        assertEquals(9..10, mark(40).passageIn("ab..ab...ab"))
        // Null when the quote is absent, and for any audio bookmark.
        assertNull(mark(0, "zz").passageIn("ab"))
        assertNull(mark(0, audio = true).passageIn("ab"))
        // A 3000-character quote comes back cut to MaxQuoteChars.
        val json = mark(3, "q".repeat(3000)).copy(id = uuid, isQuote = true).toJson()
        assertEquals(LectureBookmark.MaxQuoteChars, LectureBookmark.fromJson(json).quote.length)
        // With "highlight" false, the same text is kept only to 160 characters, and the title is
        // cut to 300.
        val plain = LectureBookmark.fromJson(JSONObject(json.toString()).put("highlight", false).put("title", "t".repeat(400)))
        assertEquals(listOf(160, 300), listOf(plain.quote.length, plain.title.length))
        assertEquals(false, LectureBookmark.fromJson(JSONObject(json.toString()).put("quote", " ")).isQuote)
        // Each single-field change must make fromJson throw: an upper-case id, a fractional or
        // negative position, or lecture 0.
        for (bad in listOf("id" to uuid.uppercase(), "position" to 1.5, "position" to -1, "lecture" to 0)) {
            assertTrue(runCatching { LectureBookmark.fromJson(JSONObject(json.toString()).put(bad.first, bad.second)) }.isFailure)
        }
    }

    private fun backup(body: String) = PersonalLibrary.read(body.byteInputStream())

    @Test
    fun backupReadRejectsWhatIsNotAValidLibrary() {
        val head = """"format":"gestalt-lectory-library","version""""
        // Version 1 carries all four sections. Duplicate favorites collapse in first order, so
        // [3,3,5] reads as [3,5].
        val v1 = backup("""{$head:1,"favorites":[3,3,5],"history":[],"bookmarks":[],"positions":{"progress_3":7,"reader_scroll_max_5":9}}""")
        assertEquals(listOf(3, 5) to mapOf("progress_3" to 7, "reader_scroll_max_5" to 9), v1.favorites to v1.positions)
        // Version 3 may carry only some sections, and duplicate lecture ids inside a collection
        // collapse to one.
        assertEquals(listOf(2), backup("""{$head:3,"collections":[{"id":"$uuid","name":" A ","lectures":[2,2]}]}""").collections.map { it.lectures }.single())
        // Rejected: version 3 with no section, unknown version 4, version 1 lacking sections,
        // another format, lecture id 0, a key with a leading zero or an unaccepted prefix, a
        // negative value, and a top-level array.
        for (bad in listOf(
            """{$head:3}""", """{$head:4,"favorites":[]}""", """{$head:1,"favorites":[]}""",
            """{"format":"other","version":3,"favorites":[]}""", """{$head:3,"favorites":[0]}""",
            """{$head:3,"positions":{"progress_03":1}}""", """{$head:3,"positions":{"finished_3":1}}""",
            """{$head:3,"positions":{"progress_3":-1}}""", "[]",
        )) assertTrue(bad, runCatching { backup(bad) }.isFailure)
        // One byte over MaxBackupBytes fails whatever the bytes are.
        assertTrue(runCatching { PersonalLibrary.read(ByteArray(PersonalLibrary.MaxBackupBytes + 1).inputStream()) }.isFailure)
    }

    @Test
    fun mergeAddsTheBackupWhereLocalDataWinsAndExportChoosesParts() {
        val store = LocalStore(app)
        val library = PersonalLibrary(app.getSharedPreferences("lectory", Context.MODE_PRIVATE), LecturePositions.open(app))
        val local = LectureBookmark(uuid, 1, "мой", false, 0)
        library.save(local)
        val collection = LectureCollection(name = "A", lectures = listOf(1))
        library.saveCollection(collection)
        store.toggleFavorite(1)
        store.saveProgress(1, 500)
        store.saveReaderScroll(2, 40, 80)
        // The backup overlaps local data on lecture 1, on reader lecture 2, and on the bookmark
        // and collection ids. It also adds lecture 3, a bookmark and collection B.
        library.merge(LibraryBackup(
            favorites = listOf(2), history = listOf(9, 1),
            positions = mapOf("progress_1" to 9, "duration_1" to 9, "reader_scroll_max_2" to 9, "progress_3" to 30, "reader_scroll_3" to 5),
            bookmarks = listOf(local.copy(title = "чужой"), LectureBookmark(lectureId = 3, title = "новый", audio = true, position = 1)),
            collections = listOf(collection.copy(lectures = listOf(2, 1)), LectureCollection(name = "B", lectures = listOf(4))),
        ))
        assertEquals(setOf(1, 2), store.favorites())
        // The local history (2, then 1) stays first. From the backup only 9 is added, since 1 is
        // already present.
        assertEquals(listOf(2, 1, 9), store.history())
        // Lecture 1 keeps its local 500 ms and zero duration, and lecture 2 keeps 40 of 80 (50%).
        // Lecture 3, absent locally, takes the backup's 30.
        assertEquals(listOf(500, 0, 30, 50), listOf(store.progress(1), store.duration(1), store.progress(3), store.readerPercent(2)))
        assertEquals(5, store.readerScroll(3))
        // For the shared id the local title wins, and the new bookmark is appended.
        assertEquals(listOf("мой", "новый"), library.bookmarks().map { it.title })
        // The shared collection keeps the local [1] and appends 2 from the backup, while B is
        // added whole.
        assertEquals(listOf(listOf(1, 2), listOf(4)), library.collections().map { it.lectures })
        assertEquals(false, library.removeCollection(collection.id))
        val parts = JSONObject(library.export(setOf(TransferPart.Progress, TransferPart.Favorites)))
        assertEquals(listOf(false, false, true), listOf("bookmarks", "collections", "favorites").map(parts::has))
        // No duration key appears for lecture 1, whose stored duration is zero.
        assertEquals(setOf("progress_1", "progress_3", "reader_scroll_2", "reader_scroll_max_2", "reader_scroll_3"), parts.getJSONObject("positions").keys().asSequence().toSet())
        // A full export reads back through read with the same five position keys.
        assertEquals(5, backup(library.export()).positions.size)
    }
}
