/*
 * Checks that a value is a whole Number within Int range before converting it.
 */
package ru.tellera.gestaltlectory

private fun nonNegativeInt(value: Any?): Int {
    // Rejects fractions and overflow: 3.0 yields 3, while 3.5 and 2147483648 fail require.
    require(value is Number && value.toLong() in 0..Int.MAX_VALUE.toLong() && value.toDouble() == value.toLong().toDouble())
    return value.toInt()
}

private fun positiveInt(value: Any?): Int = nonNegativeInt(value).also { require(it > 0) }
