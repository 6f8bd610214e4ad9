/*
 * Writes UTF-8 text through AtomicFile, so readers see either the old content or the complete new
 * one.
 */
package ru.tellera.gestaltlectory

import android.util.AtomicFile

internal fun writeAtomic(file: AtomicFile, value: String) {
    val output = file.startWrite()
    try {
        output.write(value.toByteArray(Charsets.UTF_8))
        file.finishWrite(output)
    } catch (exception: Exception) {
        // failWrite discards the partial output before the exception is rethrown to the caller.
        file.failWrite(output)
        throw exception
    }
}
