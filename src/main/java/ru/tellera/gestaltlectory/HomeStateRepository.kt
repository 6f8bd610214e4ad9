/*
 * The catalog tab's state for the whole process: the search draft and the applied search, filters,
 * order, how many pages are shown, the picked lectures, the snapshot with the ids that a load found
 * new, and the load's progress and error. load checks the server (loadCatalogSnapshot) and writes
 * the cache; reset, the default action of CatalogFeed's reset buttons, stops a running load and
 * returns to the plain catalog with the last snapshot.
 */
package ru.tellera.gestaltlectory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HomeStateRepository {
    const val PageSize = 40

    var query by mutableStateOf("")
    var search by mutableStateOf("")
    var filters by mutableStateOf(CatalogFilters())
    var newestFirst by mutableStateOf(false)
    var pages by mutableIntStateOf(1)
    var onlyNew by mutableStateOf(false)
    var picked by mutableStateOf<Set<Int>?>(null)
    var snapshot by mutableStateOf<CatalogSnapshot?>(null)
    var newIds by mutableStateOf(emptySet<Int>())
    var loading by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf("")
    // True when the last load failed without reaching the server.
    var connectionLost by mutableStateOf(false)
    private var retryWindow = CatalogRetryWindow()
    private var job: Job? = null

    // A new start of the app: the cached snapshot and no marks left from before.
    fun open(cached: CatalogSnapshot?) {
        reset()
        snapshot = cached
        newIds = emptySet()
        error = ""
        connectionLost = false
        retryWindow = CatalogRetryWindow()
    }

    fun reset() {
        job?.cancel()
        job = null
        query = ""
        search = ""
        filters = CatalogFilters()
        pages = 1
        onlyNew = false
        picked = null
        loading = false
        refreshing = false
    }

    /**
     * Asks the server unless a load runs or the retry window is still closed; pull marks a
     * pull-to-refresh. A failure keeps the snapshot shown and says why in error.
     */
    fun load(scope: CoroutineScope, api: ApiClient, cache: CatalogCache, pull: Boolean = false) {
        if (job?.isActive == true) return
        val wait = retryWindow.remainingSeconds(System.currentTimeMillis())
        if (wait > 0) {
            error = "Сервер занят. Повторите через $wait с"
            return
        }
        loading = true
        refreshing = pull
        job = scope.launch {
            val previous = snapshot
            try {
                val updated = loadCatalogSnapshot(previous, System.currentTimeMillis()) { page, size, newest ->
                    api.lectures("", page, size, newest)
                }
                withContext(Dispatchers.IO) { cache.write(updated) }
                newIds = newIds + addedCatalogIds(previous, updated)
                snapshot = updated
                error = ""
                connectionLost = false
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                val http = cause as? DownloadHttpError
                if (http?.temporary == true) retryWindow.record(http.retryAfter, System.currentTimeMillis())
                connectionLost = http == null && cause is IOException
                error = when {
                    http?.code == 429 -> "Слишком много запросов. Повторите через ${retryWindow.remainingSeconds(System.currentTimeMillis())} с"
                    http != null -> "Сервер ответил ошибкой ${http.code}"
                    connectionLost -> "Нет соединения с сервером"
                    else -> "Каталог пришёл с ошибкой"
                }
            } finally {
                loading = false
                refreshing = false
            }
        }
    }
}
