/*
 * The app's shell, started by MainActivity: it creates the real parts (server client, caches,
 * personal library, downloads, player, mailbox, updates), applies the theme and font size from the
 * settings, and joins every screen: the three tabs with their bottom bar, the Screen routes and the
 * pages that open over a tab, the slim player, and system back along the way the user came.
 */
package ru.tellera.gestaltlectory

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * The app's working parts, one set per start of the shell.
 */
internal class AppParts(context: Context) {
    /**
     * Every network call in the shell goes through this single client, for catalog loads, full
     * lectures, random picks and news alike.
     */
    val api = ApiClient()
    val store = LocalStore(context)
    val cache = CatalogCache(File(context.filesDir, "catalog.json"))
    /**
     * Favourites, collections and bookmarks are kept in the "lectory" preferences file, and
     * lecture positions come from LecturePositions.
     */
    val library = PersonalLibrary(context.getSharedPreferences("lectory", Context.MODE_PRIVATE), LecturePositions.open(context))
    val downloads = OfflineDownloads(context)
    /**
     * The player receives the same LocalStore that the shell reads progress from, so both work on
     * one store.
     */
    val player = AudioPlayer(context, store)
    val mailbox = LectoryMailbox(context)
    // The reader's look, kept while the app runs.
    var readerTheme by mutableStateOf(ReaderTheme.Light)
    var readerTypeface by mutableStateOf(ReaderTypeface.Serif)
    var readerSpacing by mutableStateOf(ReaderSpacing.Normal)

    // A catalog lecture, or the saved copy of a downloaded one.
    fun lecture(id: Int): Lecture? = HomeStateRepository.snapshot?.get(id) ?: downloads.library.lecture(id)?.toLecture()

    /**
     * Builds a lecture's progress from four separate store reads: position, duration, finished
     * flag and reader percent.
     */
    fun progress(id: Int) = LectureProgress(store.progress(id), store.duration(id), store.finished(id), store.readerPercent(id))
}

// The pages that open over a tab and have no Screen of their own.
internal enum class Page { Authors, Player, Messages, Settings, Updates }

// One step of the way back: a Screen (Catalog is the tab's own content) or a page over it.
internal data class Destination(
    val screen: Screen,
    val page: Page? = null,
    val lectureId: Int = 0,
    val mark: LectureBookmark? = null,
)

/**
 * The shell's navigation state is the selected tab plus a stack of Destinations whose last element
 * is drawn; every screen gets its data as arguments and reports changes back through callbacks
 * that bump revision.
 */
@Composable
fun GestaltLectoryApp(requestNotificationPermission: () -> Unit) {
    val context = LocalContext.current
    /**
     * The cast throws unless the composition is hosted by an Activity; the activity is needed for
     * the window bars and the update install.
     */
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    /**
     * The catalog cache is read once per shell and handed to HomeStateRepository.open, which
     * resets the search state and shows the cached snapshot before any network load.
     */
    val parts = remember { AppParts(context).also { HomeStateRepository.open(it.cache.read()) } }
    val updates: AppUpdates = viewModel()
    val home = HomeStateRepository
    val store = parts.store
    val player = parts.player

    /**
     * Theme and font scale are read from the store once here; after that, the Settings page
     * callbacks change this state and save it to the store together.
     */
    var theme by remember { mutableStateOf(store.appTheme()) }
    var fontScale by remember { mutableIntStateOf(store.fontScale()) }
    var tab by remember { mutableStateOf(LectoryTab.Catalog) }
    /**
     * The stack is never empty: it starts with the Catalog root, back never removes the root, and
     * selectTab clears it and puts the root back, so stack.last() below is always valid.
     */
    val stack = remember { mutableStateListOf(Destination(Screen.Catalog)) }
    // Bumped after every change of the personal library, favourites or downloads.
    var revision by remember { mutableIntStateOf(0) }
    var nowPlaying by remember { mutableStateOf<Lecture?>(null) }
    // The bookmark whose label is being edited, from the lecture page or the bookmarks list.
    var labelling by remember { mutableStateOf<LectureBookmark?>(null) }
    /**
     * The current download jobs, taken from the downloads flow; LectureScreens uses them to show a
     * job's label and its cancel button.
     */
    var jobs by remember { mutableStateOf(emptyList<DownloadJob>()) }
    // Counts every change of the downloads, so a download that starts and ends between two frames still shows as saved.
    var downloadChanges by remember { mutableIntStateOf(0) }

    val news = remember { mutableStateOf(parseNews(store.newsCache())) }
    val newsLoading = remember { mutableStateOf(false) }
    val newsError = remember { mutableStateOf(false) }
    var newsRead by remember { mutableStateOf(store.newsReadIds()) }
    /**
     * A single mutex remembered for the shell's whole life and passed to pollNews.
     */
    val activityMutex = remember { Mutex() }

    /**
     * Keyed on the player, so the returned object's dispose runs when the shell leaves the
     * composition.
     */
    DisposableEffect(player) { PlayerReleaseResult(player) }
    /**
     * Each emission replaces the job list and bumps downloadChanges, which is a key of the offline
     * list below, so that list is read again from disk.
     */
    LaunchedEffect(Unit) { parts.downloads.jobs.collect { jobs = it; downloadChanges++ } }
    LaunchedEffect(Unit) { pollNews(store, activityMutex, parts.api, newsLoading, newsError, news) }
    /**
     * One effect does the startup work in order and then stays in an endless mailbox loop, so any
     * code added after the loop would never run.
     */
    LaunchedEffect(Unit) {
        val snapshot = home.snapshot
        // Loads only when there is no cached snapshot or the snapshot says it needs a check; load
        // starts its own job in the shell's scope and returns at once, so the text migration below
        // runs alongside the catalog load.
        if (snapshot == null || snapshot.needsCheck(System.currentTimeMillis())) home.load(scope, parts.api, parts.cache)
        withContext(Dispatchers.IO) { parts.downloads.library.migrateTexts() }
        // A failure to restore the download queue is swallowed so the update check and the mailbox
        // loop still run.
        runCatching { parts.downloads.restoreQueue() }
        updates.checkIfDue()
        // The unread mark of the messages comes from a quiet status check now and then.
        while (true) {
            // This quiet check leaves messages unread and shows no errors; only opening the
            // Messages page marks them read.
            parts.mailbox.refresh(markRead = false, showErrors = false)
            delay(5 * 60_000L)
        }
    }
    /**
     * On every resume the update flow gets the activity back, for example after returning from a
     * system install screen; there is nothing to undo on pause.
     */
    LifecycleResumeEffect(Unit) {
        updates.resumeInstall(activity)
        onPauseOrDispose { }
    }

    fun push(destination: Destination) {
        stack.add(destination)
    }
    fun back() {
        // The size check keeps the root Catalog destination, so calling back on the root does
        // nothing.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }
    fun selectTab(selected: LectoryTab) {
        // Switching tabs always drops the pages opened on the old tab instead of keeping a stack
        // per tab.
        tab = selected
        stack.clear()
        stack.add(Destination(Screen.Catalog))
    }
    fun openDetail(id: Int) = push(Destination(Screen.Detail, lectureId = id))
    // Catalog lectures carry no audio address: the full lecture is asked for first.
    fun playLecture(lecture: Lecture) {
        // The notification permission is requested before every play; what that request does is
        // decided by the caller.
        requestNotificationPermission()
        // nowPlaying is set before the audio is known, so the slim player can show the lecture
        // while its full record is still being fetched.
        nowPlaying = lecture
        // A lecture with an audio address, or with a downloaded copy, plays at once; otherwise the
        // full record is fetched, and on failure nowPlaying is cleared so no lecture is shown as
        // pending.
        if (lecture.audioUrl.isNotBlank() || parts.downloads.library.lecture(lecture.id) != null) {
            player.play(lecture)
        } else scope.launch {
            runCatching { parts.api.lecture(lecture.id) }
                .onSuccess { nowPlaying = it; player.play(it) }
                .onFailure { nowPlaying = null; Toast.makeText(context, "Аудиозапись недоступна", Toast.LENGTH_SHORT).show() }
        }
    }
    fun playCollection(collection: LectureCollection) {
        // Ids that are in neither the catalog nor the downloads are dropped; for example, a
        // collection [3, 7, 9] where 7 is unknown queues [3, 9] and shows 3 as now playing.
        val lectures = collection.lectures.mapNotNull(parts::lecture)
        // An empty result, such as a collection of unknown ids, starts nothing and does not ask
        // for the permission.
        if (lectures.isEmpty()) return
        requestNotificationPermission()
        nowPlaying = lectures.first()
        player.playQueue(lectures)
    }
    fun openMark(mark: LectureBookmark) {
        // Text bookmarks open the reader with the mark, which scrolls to its passage; only audio
        // marks involve the player.
        if (!mark.audio) {
            push(Destination(Screen.Reader, lectureId = mark.lectureId, mark = mark))
            return
        }
        // For the lecture already in the player, the code seeks to the mark and resumes only when
        // the player is not already meant to be playing, so a playing lecture is not paused.
        if (player.lectureId == mark.lectureId) {
            player.seekTo(mark.position)
            if (!player.wantsPlayback) player.toggle()
        } else {
            // For another lecture, the mark's position is written as that lecture's saved progress
            // before it is started.
            store.saveProgress(mark.lectureId, mark.position)
            parts.lecture(mark.lectureId)?.let(::playLecture)
        }
        // The Player page is pushed even when the lecture lookup fails; in that case playing is
        // null and the Player page pops itself right after composition.
        push(Destination(Screen.Catalog, Page.Player))
    }

    val dark = when (theme) {
        AppTheme.System -> isSystemInDarkTheme()
        AppTheme.Light -> false
        AppTheme.Dark -> true
    }
    val colors = if (dark) darkLectoryColors() else lightLectoryColors()
    /**
     * Runs after every successful composition, so the status and navigation bars follow each theme
     * change.
     */
    SideEffect { activity.window?.let { applyLectoryBars(it, colors, dark) } }
    val density = LocalDensity.current
    /**
     * Back pops the stack first, then returns to the Catalog tab; on the Catalog root the handler
     * is disabled and back is left to the system.
     */
    BackHandler(enabled = stack.size > 1 || tab != LectoryTab.Catalog) {
        if (stack.size > 1) back() else selectTab(LectoryTab.Catalog)
    }

    /**
     * The offline list is read again from disk after a revision bump or any download change.
     */
    val offline = remember(revision, downloadChanges) { parts.downloads.library.list() }
    val downloadedIds = offline.map { it.id }.toSet()
    /**
     * Favourites, collections and bookmarks are read again only when revision changes, so any code
     * that changes them must bump revision or these lists stay stale.
     */
    val favorites = remember(revision) { store.favorites() }
    val collections = remember(revision) { parts.library.collections() }
    val marks = remember(revision) { parts.library.bookmarks() }
    /**
     * News counts as unread while any item's id is missing from the saved read ids.
     */
    val unreadNews = news.value.any { it.id !in newsRead }
    // A lecture whose audio address is still being fetched shows before the player has it.
    val playing = nowPlaying?.takeIf { it.id == player.lectureId || !player.hasMedia }
        ?: parts.lecture(player.lectureId)
        ?: player.queue.find { it.id == player.lectureId }
    /**
     * Rebuilt on every composition, so the route screens always get the current favourites,
     * downloads, jobs and bookmarks.
     */
    val screens = LectureScreens(parts, favorites, offline, jobs, marks, { revision++ }, ::openDetail, ::back, ::playLecture) { labelling = it }

    /**
     * The app's font scale is a percentage applied on top of the system one; for example, a system
     * scale of 1.0 with fontScale 120 gives 1.2.
     */
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * fontScale / 100f)) {
        MaterialTheme(colors, LectoryShapes, LectoryTypography) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        // A page opened over a tab takes precedence; the Screen is used only when
                        // page is null.
                        val current = stack.last()
                        when (current.page) {
                            Page.Authors -> Column {
                                LectorySectionHeader("Авторы", ::back)
                                // The author list is built only when a snapshot exists; choosing
                                // an author narrows the catalog filter, starts the list again at
                                // page one and closes the page.
                                home.snapshot?.let { snapshot ->
                                    AuthorsScreen(remember(snapshot) { CatalogFacets(snapshot.items) }) { author ->
                                        home.filters = home.filters.copy(author = author)
                                        home.pages = 1
                                        back()
                                    }
                                }
                            }
                            // With nothing to play, the page pops itself after composition instead
                            // of showing an empty player.
                            Page.Player -> if (playing != null) FullPlayerScreen(
                                playing,
                                player,
                                onBack = ::back,
                                onStop = { player.stop(); back() },
                                onLecture = { openDetail(playing.id) },
                                onReader = if (playing.hasArticle || parts.downloads.library.text(playing.id).isNotBlank()) {
                                    { push(Destination(Screen.Reader, lectureId = playing.id)) }
                                } else null,
                                onBookmark = {
                                    parts.library.save(LectureBookmark(lectureId = playing.id, title = playing.displayTitle, audio = true, position = player.position))
                                    revision++
                                    Toast.makeText(context, "Закладка добавлена", Toast.LENGTH_SHORT).show()
                                },
                            ) else SideEffect { back() }
                            // Each time the Messages page enters the composition it refreshes,
                            // marks the messages read and shows errors.
                            Page.Messages -> {
                                LaunchedEffect(Unit) { parts.mailbox.refresh(markRead = true, showErrors = true) }
                                MailboxScreen(parts.mailbox, ::back)
                            }
                            // Theme and scale changes update the shell's state and the store
                            // together, so they apply at once and survive a restart.
                            Page.Settings -> SettingsPage(
                                parts, theme, { theme = it; store.saveAppTheme(it) },
                                fontScale, { fontScale = it; store.saveFontScale(it) }, { revision++ }, ::back,
                            )
                            Page.Updates -> Column {
                                LectorySectionHeader("Обновление приложения", ::back)
                                Column(Modifier.padding(horizontal = 18.dp)) {
                                    // The update state is collected only while this page is on
                                    // screen.
                                    AppUpdatePanel(updates, updates.state.collectAsState().value)
                                }
                            }
                            null -> when (current.screen) {
                                // The Catalog screen is the content of whichever tab is selected;
                                // the other Screens are drawn over it and hide the tab's content.
                                Screen.Catalog -> when (tab) {
                                    LectoryTab.Catalog -> CatalogTab(parts, scope, favorites, downloadedIds, offline.isNotEmpty(), collections, revision, { revision++ }, ::openDetail, { push(it) }, ::playLecture)
                                    LectoryTab.Library -> LibraryTab(
                                        parts, favorites, downloadedIds, collections, marks, { revision++ }, ::openDetail, { push(it) },
                                        ::openMark, { labelling = it }, ::playCollection, { selectTab(LectoryTab.Catalog) },
                                    )
                                    LectoryTab.More -> LectoryMoreScreen(
                                        onNews = { push(Destination(Screen.News)) },
                                        onMessages = { push(Destination(Screen.Catalog, Page.Messages)) },
                                        onSettings = { push(Destination(Screen.Catalog, Page.Settings)) },
                                        onAbout = { push(Destination(Screen.About)) },
                                        onUpdates = { push(Destination(Screen.Catalog, Page.Updates)) },
                                        unreadNews = unreadNews,
                                        unreadMessages = parts.mailbox.unread,
                                    )
                                }
                                // Opening the reader from a lecture page pushes a Reader with no
                                // mark, so it goes on from the saved reading position.
                                Screen.Detail -> screens.Detail(current.lectureId, requestNotificationPermission, { push(Destination(Screen.Reader, lectureId = it)) }, ::openMark)
                                Screen.Reader -> screens.Reader(current.lectureId, current.mark)
                                Screen.Archive -> screens.Archive()
                                Screen.Offline -> screens.Offline()
                                Screen.About -> screens.About()
                                // Refresh runs in the shell's scope; onSeen adds the ids on screen
                                // to the read set and saves the whole set.
                                Screen.News -> screens.News(news.value, newsLoading.value, newsError.value, {
                                    scope.launch { refreshNewsOnce(parts.api, store, newsLoading, newsError, news) }
                                }) { seen ->
                                    newsRead = newsRead + seen
                                    store.markNewsRead(newsRead)
                                }
                            }
                        }
                    }
                    // The slim player shows only while media is loaded and the full player is not
                    // on top, so the two are never shown together.
                    if (playing != null && player.hasMedia && stack.last().page != Page.Player) {
                        SlimPlayer(playing, player, { push(Destination(Screen.Catalog, Page.Player)) }) { player.stop() }
                    }
                    // The More tab gets one dot for unread news or unread messages.
                    LectoryBottomBar(tab, unreadNews || parts.mailbox.unread, ::selectTab)
                }
                // The label dialog is drawn over every screen; saving stores the bookmark, closes
                // the dialog and bumps revision so the bookmark lists are read again.
                labelling?.let { mark ->
                    BookmarkLabel(mark, { labelling = null }) {
                        parts.library.save(it)
                        labelling = null
                        revision++
                    }
                }
            }
        }
    }
}

/**
 * Keeps the catalog's search and paging in HomeStateRepository, so they survive leaving the tab;
 * help, saving and the dismissed resume card are kept only while this tab stays in the
 * composition.
 */
@Composable
private fun CatalogTab(
    parts: AppParts,
    scope: CoroutineScope,
    favorites: Set<Int>,
    downloadedIds: Set<Int>,
    hasOffline: Boolean,
    collections: List<LectureCollection>,
    revision: Int,
    onChanged: () -> Unit,
    onOpen: (Int) -> Unit,
    onPush: (Destination) -> Unit,
    onPlay: (Lecture) -> Unit,
) {
    val context = LocalContext.current
    val home = HomeStateRepository
    val snapshot = home.snapshot
    var help by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // The one lecture id whose resume card was dismissed; 0 means none was dismissed.
    var dismissed by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val facets = remember(snapshot) { snapshot?.let { CatalogFacets(it.items) } }
    // The full filtered list is recomputed when the snapshot, search, order, filters, the only-new
    // switch, new ids, downloads or revision change; revision is a key because the listened filter
    // depends on progress.
    val all = remember(snapshot, home.search, home.newestFirst, home.filters, home.onlyNew, home.newIds, downloadedIds, revision) {
        val matched = home.filters.applyTo(snapshot?.matching(home.search, home.newestFirst).orEmpty(), downloadedIds) {
            parts.progress(it).listened
        }
        // With only-new on, the result keeps just the ids that a load marked as new.
        if (home.onlyNew) matched.filter { it.id in home.newIds } else matched
    }
    // Paging only cuts the computed list: three pages show the first 120 lectures.
    val lectures = all.take(home.pages * HomeStateRepository.PageSize)
    // Only the first history lecture that has been started and not finished is offered; if that
    // one was dismissed, no card is shown instead of falling back to the next one.
    val resume = remember(snapshot, revision, dismissed, parts.player.lectureId) {
        parts.store.history().asSequence()
            .mapNotNull { id -> parts.lecture(id)?.let { ContinueLecture(it, parts.progress(id)) } }
            .firstOrNull { it.progress.position > 0 && !it.progress.finished }
            ?.takeIf { it.lecture.id != dismissed }
    }
    // Each change of search, filters, order or the only-new switch resets pages to one, so a new
    // result starts from its top.
    CatalogFeed(
        query = home.query,
        onQuery = { home.query = it },
        onSearch = { home.search = effectiveCatalogQuery(home.query); home.pages = 1 },
        onHelp = { help = true },
        filters = home.filters,
        onFilters = { home.filters = it; home.pages = 1 },
        facets = facets,
        newestFirst = home.newestFirst,
        onOrder = { home.newestFirst = it; home.pages = 1 },
        onAuthors = { onPush(Destination(Screen.Catalog, Page.Authors)) },
        newCount = home.newIds.size,
        onNew = { home.onlyNew = !home.onlyNew; home.pages = 1 },
        resume = resume,
        onResume = onPlay,
        onRandom = {
            scope.launch {
                // A random pick opens the lecture's page; a failure only shows a toast.
                runCatching { parts.api.randomLecture() }
                    .onSuccess { onOpen(it.id) }
                    .onFailure { Toast.makeText(context, "Не удалось выбрать лекцию", Toast.LENGTH_SHORT).show() }
            }
        },
        refreshing = home.refreshing,
        loading = home.loading,
        error = home.error,
        onRefresh = { home.load(scope, parts.api, parts.cache, pull = true) },
        lectures = lectures,
        listState = listState,
        onMore = { if (lectures.size < all.size) home.pages++ },
        favoriteIds = favorites,
        downloadedIds = downloadedIds,
        newIds = home.newIds,
        progress = parts::progress,
        picked = home.picked,
        onPick = { id -> home.picked = home.picked.orEmpty().let { if (id in it) it - id else it + id } },
        onStopPicking = { home.picked = null },
        onSaveSelection = { saving = true },
        onOpen = { onOpen(it.id) },
        onOffline = if (home.connectionLost && hasOffline) { { onPush(Destination(Screen.Offline)) } } else null,
        onDismissResume = { dismissed = it.lecture.id },
    )
    // The help dialog's title, text and button content come from StaticContent.
    if (help) AlertDialog(
        onDismissRequest = { help = false },
        confirmButton = { TextButton({ help = false }, content = StaticContent.GotItLabel) },
        title = StaticContent.SearchHelpTitle,
        text = StaticContent.SearchHelpText,
    )
    // The picker needs both the save request and an open selection; a null picked set means
    // selection mode is off.
    val picked = home.picked
    if (saving && picked != null) {
        fun saved(collection: LectureCollection) {
            // Only a successful save shows the toast, clears the selection and bumps revision; on
            // failure the selection stays so the user can try again, and saving is turned off in
            // both cases.
            if (parts.library.saveCollection(collection)) {
                Toast.makeText(context, "Сохранено в «${collection.name}»", Toast.LENGTH_SHORT).show()
                home.picked = null
                onChanged()
            }
            saving = false
        }
        // Adding to an existing collection keeps its order and drops repeated ids: [1, 2] plus {2,
        // 5} becomes [1, 2, 5].
        CollectionPicker(
            collections,
            picked.size,
            onDismiss = { saving = false },
            onExisting = { saved(it.copy(lectures = (it.lectures + picked).distinct())) },
            onCreate = { saved(LectureCollection(name = it, lectures = picked.toList())) },
        )
    }
}

/**
 * Favourites, collections and bookmarks arrive as already loaded lists; every change goes through
 * PersonalLibrary or the store and then onChanged, which makes the shell read them again.
 */
@Composable
private fun LibraryTab(
    parts: AppParts,
    favorites: Set<Int>,
    downloadedIds: Set<Int>,
    collections: List<LectureCollection>,
    marks: List<LectureBookmark>,
    onChanged: () -> Unit,
    onOpen: (Int) -> Unit,
    onPush: (Destination) -> Unit,
    onMark: (LectureBookmark) -> Unit,
    onEdit: (LectureBookmark) -> Unit,
    onPlayCollection: (LectureCollection) -> Unit,
    onCatalog: () -> Unit,
) {
    val context = LocalContext.current
    var section by remember { mutableStateOf(LibrarySection.Favorites) }
    // The open collection is held by id, so after a rename or a reload it is found again in the
    // fresh list, and after a deletion it resolves to null.
    var activeId by remember { mutableStateOf<String?>(null) }
    // Null: no dialog; an empty name creates a collection, a collection is renamed.
    var naming by remember { mutableStateOf<LectureCollection?>(null) }
    var creating by remember { mutableStateOf(false) }
    val active = collections.find { it.id == activeId }
    Column(Modifier.fillMaxSize()) {
        LibraryDestinations(onOffline = { onPush(Destination(Screen.Offline)) }, onHistory = { onPush(Destination(Screen.Archive)) })
        MyLecturesScreen(
            favorites = favorites,
            downloaded = downloadedIds,
            collections = collections,
            section = section,
            active = active,
            lookup = parts::lecture,
            onSection = { section = it },
            onCollection = { name -> activeId = collections.find { it.name == name }?.id },
            onOpen = onOpen,
            onCreate = { creating = true },
            onRename = { naming = it },
            onDelete = {
                if (parts.library.removeCollection(it.id)) activeId = null
                onChanged()
            },
            onRemove = { collection, id ->
                parts.library.saveCollection(collection.copy(lectures = collection.lectures - id))
                onChanged()
            },
            bookmarks = {
                BookmarksScreen(
                    marks,
                    onMark,
                    onEdit,
                    { parts.library.remove(it.id); onChanged() },
                    ::formatTime,
                    onCatalog,
                ) { shareQuote(context, it) }
            },
            onCatalog = onCatalog,
            onPlayCollection = onPlayCollection,
        )
    }
    // The dialog opens empty for a new collection and with the current name for a rename.
    if (creating || naming != null) CollectionNameDialog(
        naming?.name.orEmpty(),
        { creating = false; naming = null },
    ) { name ->
        val renamed = naming
        // A rename copies the collection, so it keeps its id and lectures; a new name creates an
        // empty collection, and the dialog closes whether or not the save succeeded.
        if (parts.library.saveCollection(renamed?.copy(name = name) ?: LectureCollection(name = name, lectures = emptyList()))) {
            onChanged()
        }
        creating = false
        naming = null
    }
}

/**
 * Import and export run in this page's own scope; working and status are shown by LibrarySettings
 * while a file is being read or written.
 */
@Composable
private fun SettingsPage(
    parts: AppParts,
    theme: AppTheme,
    onTheme: (AppTheme) -> Unit,
    fontScale: Int,
    onScale: (Int) -> Unit,
    onChanged: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var choosing by remember { mutableStateOf(false) }
    var exportParts by remember { mutableStateOf(emptySet<TransferPart>()) }
    // A null uri means the user closed the file chooser, so nothing is written.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        working = true
        scope.launch {
            // exportParts is read when the file is written; it was set just before the chooser
            // opened, so the status names the parts that were chosen.
            status = runCatching {
                withContext(Dispatchers.IO) {
                    val text = parts.library.export(exportParts)
                    // A missing output stream throws inside runCatching, so it is reported as a
                    // failed save.
                    context.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
                }
            }.fold({ "Сохранено: " + exportParts.joinToString { it.label.lowercase() } }) { "Не удалось сохранить файл" }
            working = false
        }
    }
    // Either JSON or any file type may be picked; a file that cannot be parsed goes to the failure
    // branch.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        working = true
        scope.launch {
            status = runCatching {
                val backup = withContext(Dispatchers.IO) {
                    // The file is read and parsed on the IO dispatcher, and the merge then runs
                    // back on the caller's dispatcher.
                    context.contentResolver.openInputStream(uri)!!.use { PersonalLibrary.read(it) }
                }
                parts.library.merge(backup)
                backup
            }.fold({
                onChanged()
                "Перенесено: избранное ${it.favorites.size}, подборки ${it.collections.size}, " +
                    "закладки ${it.bookmarks.size}, позиции ${it.positions.size}"
            }) { "Файл не подошёл, библиотека не изменилась" }
            working = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        LectorySectionHeader("Настройки", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
            LibrarySettings(theme, onTheme, fontScale, onScale, working, status, { choosing = true }) {
                importer.launch(arrayOf("application/json", "*/*"))
            }
        }
    }
    // exportParts must be set before the exporter is launched, because the result callback reads
    // it later.
    if (choosing) ExportPartsDialog({ choosing = false }) {
        choosing = false
        exportParts = it
        exporter.launch("gestalt-lectory.json")
    }
}

internal fun shareQuote(context: Context, mark: LectureBookmark) {
    val text = "«${mark.quote}»\n— ${mark.title}"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Adding FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an
    // Activity.
    context.startActivity(Intent.createChooser(send, "Поделиться цитатой").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
