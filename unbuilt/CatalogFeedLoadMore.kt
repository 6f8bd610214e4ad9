/*
 * Wraps onMore as a suspend CoroutineScope lambda that calls it and ignores the scope.
 */
package ru.tellera.gestaltlectory

import kotlinx.coroutines.CoroutineScope

/** Вызывает onMore. */
class CatalogFeedLoadMore(private val onMore: () -> Unit) :
    suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = onMore()
}
