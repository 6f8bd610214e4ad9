/*
 * Builds the display text in one forward scan, replacing each matched run with two line feeds and
 * recording it as a gap, so the gaps stay sorted. The offset methods walk these gaps to map
 * positions both ways, and selection and find build on them.
 */
package ru.tellera.gestaltlectory

/**
 * Для экрана чтения три и более подряд идущих перевода строки (с пробелами и
 * табуляциями между ними) стягиваются до одной пустой строки. Исходный текст
 * сохраняется для пересчёта позиций и выделения.
 */
class ReaderDocument(private val raw: String) {

    val text: String

    private val gaps = mutableListOf<Gap>()

    init {
        val display = StringBuilder()
        var cursor = 0
        for (match in ExtraBreaks.findAll(raw)) {
            display.append(raw, cursor, match.range.first)
            val rawStart = match.range.first
            val rawEnd = match.range.last + 1
            gaps += Gap(
                start = rawStart,
                end = rawEnd,
                visible = display.length,
            )
            // Each run has at least three breaks, so the display text shrinks by the run length
            // minus 2.
            display.append("\n\n")
            cursor = rawEnd
        }
        display.append(raw, cursor, raw.length)
        text = display.toString()
    }

    /** Позиция исходного текста → позиция видимого абзаца. */
    fun displayOffset(rawOffset: Int): Int {
        val offset = rawOffset.coerceIn(0, raw.length)
        var removed = 0
        for (gap in gaps) {
            if (offset < gap.start) break
            if (offset < gap.end) {
                // Offsets inside a gap clamp onto the two kept breaks: a gap from raw 10 until 15
                // at visible 10 maps raw 13 to 12.
                return gap.visible + (offset - gap.start).coerceAtMost(2)
            }
            removed += gap.end - gap.start - 2
        }
        return offset - removed
    }

    /** Позиция видимого абзаца → позиция исходного текста. */
    fun originalOffset(displayOffset: Int): Int {
        val offset = displayOffset.coerceIn(0, text.length)
        var extra = 0
        for (gap in gaps) {
            if (offset < gap.visible) break
            if (offset < gap.visible + 2) {
                // Offsets on the kept breaks map to the gap's first raw characters.
                return gap.start + (offset - gap.visible)
            }
            extra += gap.end - gap.start - 2
        }
        return offset + extra
    }

    /**
     * Выделение в видимом тексте → фрагмент исходного текста без пробелов
     * по краям и позиция его начала в исходном тексте.
     */
    fun selection(start: Int, end: Int): Pair<Int, String> {
        val rawStart = originalOffset(start)
        val rawSelected = raw.substring(rawStart, originalOffset(end))
        val trimmed = rawSelected.trim()
        // indexOf finds the trimmed text within the selection, moving the start past leading
        // whitespace.
        return rawStart + rawSelected.indexOf(trimmed) to trimmed
    }

    /** Поиск без учёта регистра в видимом тексте, не более 1000 совпадений. */
    fun find(query: String): List<IntRange> {
        val needle = query.trim()
        if (needle.isEmpty()) return emptyList()
        return buildList {
            var from = 0
            while (size < 1_000) {
                val start = text.indexOf(needle, from, ignoreCase = true)
                if (start < 0) break
                add(start until start + needle.length)
                // Searching resumes after each match, so overlaps are skipped: "aa" in "aaaa"
                // gives 0 until 2 and 2 until 4.
                from = start + needle.length
            }
        }
    }

    /**
     * start and end bound the replaced raw run; visible is where its replacement breaks begin in
     * text.
     */
    private data class Gap(
        val start: Int,
        val end: Int,
        val visible: Int,
    )

    private companion object {
        val ExtraBreaks = Regex("(?:\\r?\\n[ \\t]*){3,}")
    }
}
