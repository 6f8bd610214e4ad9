/*
 * The news list and the usage events of the app. refreshNews loads the news, keeps the raw list in
 * LocalStore's cache and shows it; a failure keeps the cached list and raises newsError.
 * activityPing sends the queued usage events one by one and acknowledges each one the server took;
 * the mutex keeps two pings from sending the same events.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

// Items without a positive id are dropped; a list that does not parse gives no news.
internal fun parseNews(raw: String): List<AppNews> = runCatching {
    val array = JSONArray(raw)
    List(array.length()) { array.getJSONObject(it) }.map {
        AppNews(it.optInt("id"), it.optString("title"), it.optString("body"), it.optString("date"), it.optString("link"))
    }.filter { it.id > 0 }
}.getOrDefault(emptyList())

internal suspend fun refreshNews(
    api: ApiClient,
    store: LocalStore,
    newsLoading: MutableState<Boolean>,
    newsError: MutableState<Boolean>,
    news: MutableState<List<AppNews>>
) {
    newsLoading.value = true
    try {
        val raw = api.news()
        store.saveNewsCache(raw)
        news.value = parseNews(raw)
        newsError.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        newsError.value = true
    } finally {
        newsLoading.value = false
    }
}

internal suspend fun activityPing(activityMutex: Mutex, store: LocalStore, api: ApiClient) {
    activityMutex.withLock {
        for (event in store.pendingActivity()) {
            try {
                api.activity(event, store.appStatsSessionId())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Unsent events stay queued for the next ping.
                return
            }
            store.acknowledgeActivity(event.optString("event_id"))
        }
    }
}
