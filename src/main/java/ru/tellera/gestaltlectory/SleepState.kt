/*
 * Stores the sleep timer choice and deadline, and round-trips them through a Bundle under fixed
 * keys.
 */
package ru.tellera.gestaltlectory

import android.os.Bundle

/** Таймер сна: выбранный вариант и срок окончания. */
data class SleepState(val option: Int = 0, val deadline: Long = 0) {
    fun extras(): Bundle = Bundle().apply {
        putInt(SleepOption, option)
        putLong(SleepDeadline, deadline)
    }

    /**
     * A zero deadline means no timer is set, so it never expires.
     */
    fun isExpired(now: Long): Boolean = deadline > 0 && deadline <= now

    companion object {
        fun read(extras: Bundle) = SleepState(
            option = extras.getInt(SleepOption),
            deadline = extras.getLong(SleepDeadline),
        )
    }
}
