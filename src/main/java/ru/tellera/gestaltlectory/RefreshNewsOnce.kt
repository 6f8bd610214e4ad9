/*
 * Runs one news refresh with the given loading, error and list states, without pollNews's activity
 * queueing or repeating loop.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.MutableState

internal suspend fun refreshNewsOnce(
    api: ApiClient,
    store: LocalStore,
    newsLoading: MutableState<Boolean>,
    newsError: MutableState<Boolean>,
    news: MutableState<List<AppNews>>
) {
    refreshNews(
        api = api,
        store = store,
        newsLoading = newsLoading,
        newsError = newsError,
        news = news
    )
}
