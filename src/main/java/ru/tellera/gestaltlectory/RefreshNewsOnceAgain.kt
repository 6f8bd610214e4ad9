/*
 * File-private one-shot news refresh that passes every argument straight to refreshNews, making
 * the same call as refreshNewsOnce.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.MutableState

private suspend fun refreshNewsOnceAgain(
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
