/*
 * Checks a JSON endpoint for a newer app release, downloads its APK into the cache, verifies it
 * and hands it to the system installer. AppUpdates is a view model that exposes one UpdateState
 * flow. checkForUpdates fills in the release, download writes and verifies the APK, and install
 * checks the file again before starting the install intent. The release JSON, the last check time
 * and a pending-install flag live in the app_updates preferences, and APKs live in the app_updates
 * cache folder, which is cleared whenever the known release changes. The checking and busy flags
 * keep checks, downloads and installs from overlapping, and validateApk decides whether a file is
 * kept or installed.
 */
package ru.tellera.gestaltlectory

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Sent as the User-Agent on every update request.
 */
internal const val APP_UPDATES_UA = "GestaltLectoryAndroid/1.9.4"

/**
 * Builds a connection without opening it. Redirects are not followed, so a 3xx reply fails the
 * callers' 200 check. Identity encoding keeps the body byte for byte, so its length can match
 * Content-Length and the release size.
 */
internal fun appUpdateConnection(url: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    connection.setRequestProperty("User-Agent", APP_UPDATES_UA)
    connection.setRequestProperty("Accept-Encoding", "identity")
    return connection
}

class AppUpdates(application: Application) : AndroidViewModel(application) {
    /**
     * Holds release (the serialized release JSON), last_check in epoch milliseconds, and
     * pending_install.
     */
    private val prefs = application.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    /**
     * Holds downloaded APKs named by version code and the temporary download.part file.
     */
    private val dir = File(application.cacheDir, "app_updates")

    // A stored release is kept only while it is newer than this build.
    private val cached = runCatching {
        // A missing or unparsable entry throws inside runCatching, which leaves cached null.
        AppRelease.parse(JSONObject(prefs.getString("release", "")))
    }.getOrNull()?.takeIf { it.code > 119 }
    /**
     * ready starts true only if the APK for the cached release is already on disk, so a finished
     * download survives a process restart.
     */
    private val mutableState = MutableStateFlow(
        UpdateState(cached, ready = cached?.let { apk(it).isFile } ?: false),
    )
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    /**
     * The running download or install coroutine, kept so cancel can stop it.
     */
    private var job: Job? = null
    /**
     * Kept only in memory, so after a restart the first checkIfDue may fire at once if the 12-hour
     * window has passed.
     */
    private var lastAttempt = 0L

    init {
        // With no valid cached release, leftover APKs and a stale pending-install flag are dropped
        // so nothing outdated can be installed.
        if (cached == null) {
            dir.listFiles()?.forEach(File::delete)
            prefs.edit().remove("release").remove("pending_install").apply()
        }
    }

    /**
     * One file per version code; for example, code 120 maps to lectory-120.apk in dir.
     */
    private fun apk(release: AppRelease) = File(dir, "lectory-${release.code}.apk")

    /**
     * Safe to call often. It starts a quiet check only when the last successful check is at least
     * 12 hours old (43,200,000 ms) and no attempt began in the last minute, so after failures it
     * retries at most once a minute.
     */
    fun checkIfDue() {
        val now = System.currentTimeMillis()
        if (now - prefs.getLong("last_check", 0) >= 12 * 60 * 60 * 1000 &&
            now - lastAttempt >= 60 * 1000
        ) {
            checkForUpdates(quiet = true)
        }
    }

    fun checkForUpdates(quiet: Boolean = false) {
        if (state.value.checking || state.value.busy) return
        // Recorded before the request so that failed attempts also count toward the one-minute
        // throttle.
        lastAttempt = System.currentTimeMillis()
        mutableState.update { it.copy(checking = true, message = "") }
        viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    val connection = appUpdateConnection("https://lectory.example/api/lectory/app/")
                    try {
                        if (connection.responseCode != 200) error("Check failed.")
                        val update = connection.inputStream.bufferedReader().use {
                            JSONObject(it.readText()).optJSONObject("update")
                        }
                        // A missing update object, a code not above 119, or a min_sdk above this
                        // device (23 when absent) gives null, meaning no update. A missing code
                        // throws and counts as a failed check.
                        update
                            ?.takeIf {
                                it.getInt("code") > 119 &&
                                    it.optInt("min_sdk", 23) <= Build.VERSION.SDK_INT
                            }
                            ?.let { AppRelease.parse(it) }
                    } finally {
                        connection.disconnect()
                    }
                }
                // When the offered release differs from the one in state, the files and pending
                // install for the old one are discarded. An equal release keeps an earlier
                // download.
                if (release != state.value.release) {
                    withContext(Dispatchers.IO) { dir.listFiles()?.forEach(File::delete) }
                    prefs.edit().remove("release").remove("pending_install").apply()
                }
                // Only a successful check stamps last_check. A null release removes the stored
                // entry, because putString with null acts as remove.
                prefs.edit()
                    .putLong("last_check", System.currentTimeMillis())
                    .putString("release", release?.json()?.toString())
                    .apply()
                mutableState.update {
                    it.copy(
                        release = release,
                        ready = release?.let(::apk)?.isFile == true,
                        checking = false,
                        checked = true,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // a failed check.
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        checking = false,
                        message = if (quiet) ""
                        else "Не удалось проверить обновления. Попробуйте позже.",
                    )
                }
            }
        }
    }

    /**
     * Needs a known release and no check, download or install in progress. The busy flag set here
     * blocks the other entry points until the coroutine ends.
     */
    fun download() {
        val release = state.value.release
        if (release == null || state.value.busy || state.value.checking) return
        mutableState.update { it.copy(busy = true, progress = 0, message = "") }
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    if (!dir.isDirectory && !dir.mkdirs()) error("Check failed.")
                    // Bytes stream into download.part and get the final name only after
                    // validation, so a half-written file never looks ready.
                    val temp = File(dir, "download.part")
                    val connection = appUpdateConnection(release.url)
                    try {
                        if (connection.responseCode != 200) error("Check failed.")
                        // A missing or non-numeric Content-Length gives -1 and skips this early
                        // check; the byte limit inside the loop still applies.
                        val length = connection.getHeaderField("Content-Length")
                            ?.toLongOrNull() ?: -1
                        if (length != -1L && length != release.size.toLong()) {
                            error("Unexpected APK size")
                        }
                        connection.inputStream.use { input ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(32_768)
                                var total = 0L
                                var lastProgress = -1
                                while (true) {
                                    // Lets cancel stop the copy between reads by throwing
                                    // CancellationException.
                                    ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // Stops a body that runs past the announced size before the
                                    // extra bytes are written.
                                    if (total > release.size) error("Check failed.")
                                    output.write(buffer, 0, read)
                                    // Whole percent. For a 1,000,000-byte release after 345,600
                                    // bytes, 345,600*100/1,000,000 gives 34, and state changes
                                    // only when this number changes.
                                    val progress = (total * 100 / release.size).toInt()
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        mutableState.update { it.copy(progress = progress) }
                                    }
                                }
                            }
                        }
                        // The finished file is validated before it takes its final name.
                        validateApk(getApplication<Application>(), temp, release)
                        if (!temp.renameTo(apk(release))) error("Check failed.")
                        // commit writes synchronously on this IO thread, so the stored release
                        // matches the renamed file before ready is published.
                        prefs.edit().putString("release", release.json().toString()).commit()
                    } finally {
                        connection.disconnect()
                        // Always removes the partial file; after a successful rename nothing is
                        // left at that path.
                        temp.delete()
                    }
                }
                mutableState.update { it.copy(busy = false, progress = null, ready = true) }
            } catch (error: CancellationException) {
                // Clears busy and progress without a message, then rethrows.
                mutableState.update { it.copy(busy = false, progress = null) }
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        busy = false,
                        progress = null,
                        message = "Не удалось скачать или проверить обновление. " +
                            "Повторите загрузку.",
                    )
                }
            }
        }
    }

    /**
     * Stops whichever job was started last; that coroutine's cancellation handler resets busy.
     */
    fun cancel() {
        job?.cancel()
    }

    /**
     * The flag is cleared before the permission check, so a denied permission does not reopen the
     * install flow on every resume.
     */
    fun resumeInstall(activity: Activity) {
        if (prefs.getBoolean("pending_install", false)) {
            prefs.edit().remove("pending_install").apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()
            ) return
            install(activity)
        }
    }

    fun install(activity: Activity) {
        val release = state.value.release
        if (release == null || !state.value.ready || state.value.busy) return
        // On Android 8.0+ without permission to install packages, this opens the settings screen
        // for this app instead of installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
                // Set only after startActivity succeeds, so a missing settings screen leaves no
                // pending install.
                prefs.edit().putBoolean("pending_install", true).apply()
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(message = "Не удалось открыть разрешение на установку. Проверьте настройки телефона.")
                }
            }
            return
        }
        mutableState.update { it.copy(busy = true, message = "") }
        job = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The stored APK is checked again, so a cached file that changed or vanished
                    // since download is rejected and ready is cleared.
                    validateApk(activity, apk(release), release)
                }
                // Runs back on the launching dispatcher after the IO check.
                activity.startActivity(installIntent(activity, apk(release)))
                mutableState.update { it.copy(busy = false) }
            } catch (error: CancellationException) {
                mutableState.update { it.copy(busy = false) }
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(
                        busy = false,
                        ready = false,
                        message = "Не удалось открыть установку. Загрузите обновление ещё раз.",
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Shares the file through a FileProvider whose authority is the package name plus
         * .updates, and grants the receiving installer read access to that content URI.
         */
        fun installIntent(context: Context, file: File) =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    FileProvider.getUriForFile(context, "${context.packageName}.updates", file),
                    "application/vnd.android.package-archive",
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

        // Checks size, SHA-256, package name, version code and signing certificates of the APK.
        fun validateApk(
            context: Context,
            file: File,
            release: AppRelease,
            currentCode: Int = 119,
        ) {
            // Size is checked first, so a file of the wrong length fails before hashing.
            if (file.length() != release.size.toLong()) error("Check failed.")
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(32_768)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The digest is lowercase hex, so release.sha256 must be 64 lowercase hex characters
            // to match.
            if (digest.digest().hex() != release.sha256) error("APK checksum mismatch")
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            // Null when the system cannot parse the file as a package archive.
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                ?: error("Invalid APK")
            val installed = context.packageManager.getPackageInfo(context.packageName, flags)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archive.versionCode.toLong()
            }
            // The archive must be this app, carry exactly the announced version code and be newer
            // than currentCode. With currentCode 119, a release coded 120 passes and one coded 119
            // fails.
            if (archive.packageName != context.packageName ||
                code != release.code.toLong() ||
                code <= currentCode
            ) error("Check failed.")
            val installedSigners = installed.certificates()
            // Signers are compared as sets of SHA-256 fingerprints. An empty installed set fails,
            // so two empty sets never count as a match.
            if (installedSigners.isEmpty() || installedSigners != archive.certificates()) {
                error("APK signature mismatch")
            }
        }

        /**
         * Uses apkContentsSigners on Android 9+ and the legacy signatures array below that; null
         * becomes an empty set.
         */
        private fun PackageInfo.certificates() =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                signatures
            }.orEmpty()).mapTo(mutableSetOf()) {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
            }

        /**
         * Masking with 255 maps signed bytes to 0..255, so each byte becomes two lowercase hex
         * digits; for example, -1 gives ff.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
