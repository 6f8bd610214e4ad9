/*
 * Checks that a value is a whole Number within Int range before converting it.
 */
package ru.tellera.gestaltlectory

internal fun Any?.nonNegativeInt(): Int {
    // Rejects fractions and overflow: 3.0 yields 3, while 3.5 and 2147483648 fail require.
    require(this is Number && toLong() in 0..Int.MAX_VALUE.toLong() && toDouble() == toLong().toDouble())
    return toInt()
}

internal fun Any?.positiveInt(): Int = nonNegativeInt().also { require(it > 0) }
