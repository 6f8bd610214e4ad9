/*
 * Opens the dedicated positions store, first copying matching progress, duration, reader and
 * finished entries from the shared legacy store once. The migrated marker lives in the legacy
 * store and is written only after the target commit succeeds, so a failed copy is retried on the
 * next open.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.content.SharedPreferences

/** Ключи позиций переносятся из общего хранилища в отдельное только один раз. */
object LecturePositions {
    private const val Migrated = "positions_migrated_v1"
    private const val Store = "lectory_positions"
    /**
     * The numeric suffix has no leading zero and at most ten digits; for example progress_42
     * matches but progress_042 does not.
     */
    val exportKey = Regex("""(?:progress|duration|reader_scroll|reader_scroll_max|reader_anchor)_[1-9][0-9]{0,9}""")
    private val FinishedKey = Regex("""finished_[1-9][0-9]{0,9}""")

    @Synchronized
    fun open(context: Context): SharedPreferences {
        val legacy = context.getSharedPreferences("lectory", Context.MODE_PRIVATE)
        val prefs = context.getSharedPreferences(Store, Context.MODE_PRIVATE)
        if (!legacy.getBoolean(Migrated, false)) migrate(legacy, prefs)
        return prefs
    }

    @Synchronized
    fun migrate(legacy: SharedPreferences, target: SharedPreferences) {
        val values = legacy.all.filter { (key, value) ->
            exportKey.matches(key) && value is Int || FinishedKey.matches(key) && value is Boolean
        }
        val edit = target.edit()
        // Keys already in the target are kept, so a repeated migration never overwrites newer
        // values.
        values.forEach { (key, value) ->
            if (!target.contains(key)) when (value) {
                is Int -> edit.putInt(key, value)
                is Boolean -> edit.putBoolean(key, value)
            }
        }
        if (edit.commit()) legacy.edit().also { editor -> values.keys.forEach(editor::remove) }
            .putBoolean(Migrated, true).commit()
    }
}
