/*
 * Keeps news and activity reporting going in the caller's scope. It queues a session activity,
 * launches a ping as a child coroutine and refreshes news, then repeats the same steps with an
 * active activity. All pings share one mutex.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal suspend fun CoroutineScope.pollNews(
    store: LocalStore,
    activityMutex: Mutex,
    api: ApiClient,
    newsLoading: MutableState<Boolean>,
    newsError: MutableState<Boolean>,
    news: MutableState<List<AppNews>>
) {
    store.queueActivity("session")
    launch { activityPing(activityMutex, store, api) }
    refreshNews(
        api = api,
        store = store,
        newsLoading = newsLoading,
        newsError = newsError,
        news = news
    )
    while (isActive) {
        // Waits 300,000 ms, which is five minutes; cancelling the scope throws here and ends the
        // loop.
        delay(5 * 60_000L)
        store.queueActivity("active")
        launch { activityPing(activityMutex, store, api) }
        refreshNews(
            api = api,
            store = store,
            newsLoading = newsLoading,
            newsError = newsError,
            news = news
        )
    }
}
