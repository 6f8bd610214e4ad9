/*
 * Saves each emitted pair of scroll values for one lecture to the local store.
 */
package ru.tellera.gestaltlectory

import kotlinx.coroutines.flow.FlowCollector

internal class ReaderScrollCollector(
    private val store: LocalStore,
    private val lecture: Lecture
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // The pair is split into two arguments, keyed by lecture id.
        store.saveReaderScroll(lecture.id, value.first, value.second)
    }
}
