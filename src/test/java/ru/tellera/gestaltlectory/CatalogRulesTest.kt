/*
 * Checks the catalog rules one level below the screens. `loadCatalogSnapshot` runs against an
 * in-memory paged source with a fixed clock, and `CatalogSnapshot` search, paging and ageing are
 * checked on hand-built snapshots. `CatalogCache` must round-trip a snapshot and reject damaged
 * files, and `HomeStateRepository` turns failures from the stub server into messages and retry
 * waits. The source logs each request as "page/size/newest", so tests can assert the exact order
 * of fetches. The harness rule supplies the app's files directory and the stub server.
 */
package ru.tellera.gestaltlectory

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The rules under the catalog jobs: loading and checking the snapshot, search, cache and load errors.
@RunWith(AndroidJUnit4::class)
class CatalogRulesTest {
    /**
     * Each test gets a fresh stub server, routing and AndroidX statics, even when it only needs
     * the app context.
     */
    @get:Rule val harness = AppHarness()
    /**
     * A day in milliseconds; `now` is a fixed instant 100 days in, so ages such as `now - 7 * day`
     * land exactly on the rule boundaries.
     */
    private val day = 24 * 3600_000L
    private val now = 100 * day

    /**
     * Lectures carry an audio URL and article text so the snapshot can be seen to clear them:
     * loaded items equal these with `audioUrl` and `articleText` set to "".
     */
    private fun lecture(id: Int, title: String = "Лекция $id", summary: String = "", authors: List<String> = emptyList()) =
        Lecture(id, title, authors, "", "", 2020, summary, "", false, "https://a/$id.wav", "", "текст")

    // A paged source over items; total gives the total that a page reports.
    private fun source(items: List<Lecture>, calls: MutableList<String>, total: (Int) -> Int = { items.size }) =
        { page: Int, size: Int, newest: Boolean ->
            calls += "$page/$size/$newest"
            val list = if (newest) items.reversed() else items
            LecturePage(list.drop((page - 1) * size).take(size), page, maxOf(1, (total(page) + size - 1) / size), total(page))
        }

    /**
     * Loads synchronously at `now`, with `previous` standing for the cached snapshot or null when
     * there is none. Each page reports total pages as the ceiling of total over size, at least 1,
     * so 250 items at size 100 give 3 pages.
     */
    private fun load(previous: CatalogSnapshot?, items: List<Lecture>, calls: MutableList<String>, total: (Int) -> Int = { items.size }) =
        runBlocking { loadCatalogSnapshot(previous, now, source(items, calls, total)) }

    /**
     * With no snapshot, all pages are fetched oldest first. A snapshot checked 2 days ago and
     * verified 6 days ago only gets a one-item newest-first probe, and `checkedAt` moves to now. A
     * `verifiedAt` 7 days old adds the full fetch. A new lecture 251 found by the probe also
     * triggers it: 1 probe plus 3 pages, since 251 items still fit in 3 pages.
     */
    @Test fun loadProbesNewestFirstAndFetchesEveryPageOnlyWhenDue() {
        val items = (1..250).map { lecture(it) }
        val calls = mutableListOf<String>()
        val full = load(null, items, calls)
        assertEquals(listOf("1/100/false", "2/100/false", "3/100/false"), calls)
        assertEquals(items.map { it.copy(audioUrl = "", articleText = "") }, full.items)
        calls.clear()
        val fresh = CatalogSnapshot(full.items, now - 2 * day, now - 6 * day)
        assertEquals(fresh.copy(checkedAt = now), load(fresh, items, calls))
        assertEquals(listOf("1/1/true"), calls)
        calls.clear()
        assertEquals(now, load(fresh.copy(verifiedAt = now - 7 * day), items, calls).verifiedAt)
        assertEquals(listOf("1/1/true", "1/100/false", "2/100/false", "3/100/false"), calls)
        calls.clear()
        val added = load(fresh, items + lecture(251), calls)
        assertEquals(4, calls.size)
        assertEquals(setOf(251), addedCatalogIds(fresh, added))
    }

    /**
     * Each load must fail with `IllegalArgumentException`, not merely fail. The cases are a total
     * that changes between page 1 (150) and page 2 (151), ids that fall when fetched oldest first,
     * and id 150 appearing twice.
     */
    @Test fun loadRejectsACatalogThatChangesOrIsOutOfOrder() {
        val items = (1..150).map { lecture(it) }
        val failures = listOf<() -> Unit>(
            { load(null, items, mutableListOf()) { page -> if (page == 1) 150 else 151 } },
            { load(null, items.reversed(), mutableListOf()) },
            { load(null, items + lecture(150), mutableListOf()) },
        )
        failures.forEach { assertTrue(runCatching(it).exceptionOrNull() is IllegalArgumentException) }
    }

    /**
     * The snapshot holds lecture 1, which has "Петров" and "ёлке" only in its summary, and lecture
     * 2, which has them in its author and title. Lectures 4 to 84 are all titled "Урок", giving 81
     * matches for paging.
     */
    @Test fun snapshotSearchesFoldedPrefixesMainFieldsFirstAndPagesAndAges() {
        val snapshot = CatalogSnapshot(
            listOf(
                lecture(1, "Тема", summary = "Петров о ёлке"),
                lecture(2, "Йога и Ёлка", authors = listOf("Петров Иван")),
                lecture(3, "Другое"),
            ) + (4..84).map { lecture(it, "Урок") }, now, now,
        )
        // The query matches case-insensitively as a prefix of "Петров". Lecture 2 comes before 1
        // even though the order here is oldest first, so matches in main fields rank above matches
        // in the summary.
        assertEquals(listOf(2, 1), snapshot.matching("ПЕТР", false).map { it.id })
        assertEquals(listOf(2, 1), snapshot.matching("елк", true).map { it.id })
        // Every word must match: "йога" rules out lecture 1. "иога" matches nothing, so й is not
        // folded into и, while ё is folded into е.
        assertEquals(listOf(2), snapshot.matching("йога елка", false).map { it.id })
        assertEquals(emptyList<Lecture>(), snapshot.matching("иога", false))
        // An empty query returns everything; with `true` the order is newest first, so 84 then 83.
        assertEquals(listOf(84, 83), snapshot.matching("", true).take(2).map { it.id })
        // The effective query is lowercased, loses the comma and keeps only the first three words.
        assertEquals("петр 2015 инт", effectiveCatalogQuery("Петр, 2015 инт лишнее"))
        // Page 9 is past the end and falls back to the last page. Three pages with a lone last
        // item fit only a page size of 40, since 40 + 40 + 1 = 81, and the lone item is 84.
        val last = snapshot.page("урок", 9)
        assertEquals(listOf(listOf(84), 3, 3, 81), listOf(last.items.map { it.id }, last.page, last.totalPages, last.total))
        // A check is due once `checkedAt` is a full day old, or when it lies in the future, as
        // after the clock moved back. One millisecond short of a day is not due.
        assertEquals(listOf(false, true, true), listOf(now - day + 1, now - day, now + 1).map { CatalogSnapshot(emptyList(), it, now).needsCheck(now) })
        // The same boundaries apply to `verifiedAt` over 7 days for a full sync.
        assertEquals(listOf(false, true, true), listOf(now - 7 * day + 1, now - 7 * day, now + 1).map { CatalogSnapshot(emptyList(), now, it).needsFullSync(now) })
    }

    /**
     * A written snapshot reads back with each item passed through `forCatalog()`. Then a version 2
     * document, a duplicate id (7 rewritten to 3) and a truncated file each read as null.
     */
    @Test fun cacheKeepsCatalogFieldsAndRefusesBadDocuments() {
        val file = File(harness.app.filesDir, "catalog.json")
        val cache = CatalogCache(file)
        val items = listOf(lecture(3, authors = listOf("Петров Иван")).copy(year = null, sourceUrl = "s", webUrl = "w", hasArticle = true), lecture(7))
        cache.write(CatalogSnapshot(items, 5, 4))
        assertEquals(CatalogSnapshot(items.map { it.forCatalog() }, 5, 4), cache.read())
        val good = file.readText()
        listOf(good.replace("\"version\":1", "\"version\":2"), good.replace("\"id\":7", "\"id\":3"), good.dropLast(1)).forEach {
            file.writeText(it)
            assertNull(cache.read())
        }
    }

    /**
     * `HomeStateRepository` is a process-wide object, and `open(null)` is called before each
     * round. A 500 gives its code, and a second load at once answers "busy, 60 s" without a new
     * request: the count stays 1. After `open` a 404 shows its code, and the next load makes a
     * request (count 3) and gets the 15 lectures. A failure answered with 200 is reported as a bad
     * catalog and keeps the 15 items, with `connectionLost` false. Only a missing connection sets
     * `connectionLost`.
     */
    @Test fun loadErrorsSayWhyAndSpaceRetries() {
        val home = HomeStateRepository
        val cache = CatalogCache(File(harness.app.filesDir, "catalog.json"))
        // The repository takes the calling scope, a new client and the cache.
        fun load() = runBlocking { home.load(this, ApiClient(), cache) }
        // Only list-endpoint requests count, so other traffic to the stub server does not shift
        // the counts.
        fun requests() = harness.stub.requests.count { it.path.startsWith("/api/lectory/lectures/") }
        home.open(null)
        harness.stub.fail("/api/lectory/lectures/", 500)
        load()
        assertEquals("Сервер ответил ошибкой 500", home.error)
        load()
        assertEquals("Сервер занят. Повторите через 60 с" to 1, home.error to requests())
        home.open(null)
        harness.stub.fail("/api/lectory/lectures/", 404)
        load()
        assertEquals("Сервер ответил ошибкой 404", home.error)
        load()
        assertEquals(Triple("", 15, 3), Triple(home.error, home.snapshot?.items?.size, requests()))
        harness.stub.fail("/api/lectory/lectures/", 200)
        load()
        assertEquals(Triple("Каталог пришёл с ошибкой", false, 15), Triple(home.error, home.connectionLost, home.snapshot?.items?.size))
        harness.offline(true)
        load()
        assertEquals(Triple("Нет соединения с сервером", true, 15), Triple(home.error, home.connectionLost, home.snapshot?.items?.size))
    }
}
