/*
 * Checks the in-app update: the release record and archive checks, the download with progress and
 * cancel, installing through a FileProvider URI, and when the server is asked. Two shadows let the
 * framework's reading of APK signers run on the JVM. One serves the digester the same bytes
 * directly from the file descriptor; the other leaves SigningInfo calls to the real class. The
 * screen tests count requests to the app endpoint to tell quiet start-up checks from checks on
 * request, and they read the downloaded file from cache/app_updates.
 */
package ru.tellera.gestaltlectory

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/*
 * The device's part in reading an archive's signers, where Robolectric 4.18.1 falls short on the
 * JVM: Android maps the APK into a java.nio.DirectByteBuffer through a constructor only its own
 * libcore has (the JDK gives IllegalAccessError), so the same bytes are read from the file; and
 * Robolectric's SigningInfo shadow hides the signers that the framework's parser found, so the
 * real SigningInfo answers.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
    /**
     * The shadowed data source instance, whose private fields are read by reflection.
     */
    @RealObject lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        // Each read starts at mFilePosition + offset + bytes already read: with 0, 4096 and 1000
        // read so far, the next read starts at 5096.
        while (buffer.hasRemaining() && channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) >= 0) Unit
        buffer.flip()
        // The digester class is loaded through the data source's own class loader, because it is
        // not in the public SDK.
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class ShadowRealSigningInfo

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowApkDataSource::class, ShadowRealSigningInfo::class])
@OptIn(ExperimentalTestApi::class)
class UpdateTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    /**
     * A prepared archive; its bytes are compared with both the downloaded file and what the
     * installer reads.
     */
    private val apk = File("target/stub-update.apk")
    /**
     * A getter, so it follows each test's app instance.
     */
    private val updates get() = File(harness.app.cacheDir, "app_updates")

    // Waits with the main looper idled, so the app's coroutines go on.
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }
    private fun see(text: String) = until { text in compose.screenTexts() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun appChecks() = harness.stub.requests.count { it.path == "/api/lectory/app/" }

    @Test
    fun updateCheckedAtStartDownloadedWithProgressAndCancelThenInstalledThroughTheFileProvider() {
        val scenario = harness.launch()
        until { appChecks() == 1 } // the quiet check at start
        tap("Ещё")
        tap("Обновление приложения")
        see("Доступна версия 1.9.5")
        // The latch stalls the stub's APK response so progress can be seen and Отмена tapped while
        // it waits.
        val hold = CountDownLatch(1).also { harness.stub.holdApk = it }
        tap("Скачать обновление")
        // Matches 1 to 99 percent, so some progress is shown before the download completes.
        until { compose.screenTexts().any { Regex("Загрузка обновления: [1-9][0-9]?%").matches(it) } }
        tap("Отмена")
        hold.countDown()
        harness.stub.holdApk = null
        see("Скачать обновление")
        // A cancel is not shown as a failure and leaves app_updates empty.
        assertTrue(compose.screenTexts().none { it.startsWith("Не удалось") })
        assertEquals(emptyList<String>(), updates.list().orEmpty().toList())
        tap("Скачать обновление")
        see("Установить обновление")
        assertArrayEquals(apk.readBytes(), File(updates, "lectory-120.apk").readBytes())
        // Without the permission to install apps, its settings page opens first.
        tap("Установить обновление")
        // Consumes the settings intent, so the next check sees only the installer's.
        val settings = shadowOf(harness.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:ru.tellera.gestaltlectory"), settings.data)
        // Granting the permission and bringing the activity back to resumed lets the app go on to
        // the install by itself.
        shadowOf(harness.app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        until { shadowOf(harness.app).peekNextStartedActivity() != null }
        val install = shadowOf(harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://ru.tellera.gestaltlectory.updates/updates/lectory-120.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer reads the archive through the manifest's FileProvider.
        val authority = install.data!!.authority!!
        // Creates the FileProvider from the provider info resolved for this authority, so the
        // content URI is read through it.
        Robolectric.buildContentProvider(FileProvider::class.java).create(harness.app.packageManager.resolveContentProvider(authority, 0))
        assertArrayEquals(apk.readBytes(), harness.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun releaseAndArchiveChecksAcceptOnlyTheAnnouncedSignedUpdate() {
        // The archive's SHA-256 in lower-case hex, the form parse accepts; the upper-case form is
        // refused below.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val good = AppRelease(120, "1.9.5", "https://updates.example/app/gestalt-lectory/download/?version=120", sha, apk.length())
        assertEquals(good, AppRelease.parse(good.json()))
        val url = "https://updates.example/app/gestalt-lectory/download/?version=120"
        // Each pair changes one field of a valid record, and parse must throw for every one: plain
        // http, another host, a port, a different query version, another path, an upper-case hash,
        // size 0 and an empty version name.
        listOf(
            "url" to url.replace("https", "http"), "url" to url.replace("updates.", "lectory."),
            "url" to url.replace(".example", ".example:8443"), "url" to url.replace("=120", "=121"),
            "url" to url.replace("download", "get"), "sha256" to sha.uppercase(), "size" to 0, "version" to "",
        ).forEach { (key, value) -> assertTrue(key, runCatching { AppRelease.parse(good.json().put(key, value)) }.isFailure) }

        val app = harness.app
        // Returns the refusal message, or null if validateApk accepts; current is the installed
        // version code.
        fun refusal(release: AppRelease = good, file: File = apk, current: Int = 119) =
            runCatching { AppUpdates.validateApk(app, file, release, current) }.exceptionOrNull()?.message
        assertEquals(null, refusal())
        assertEquals("Check failed.", refusal(good.copy(size = apk.length() + 1)))
        assertEquals("APK checksum mismatch", refusal(good.copy(sha256 = "0".repeat(64))))
        assertEquals("Check failed.", refusal(good.copy(code = 121))) // the archive says 120
        assertEquals("Check failed.", refusal(current = 120)) // not newer than the installed app
        // A zero-filled file of the right size, with its own matching hash, fails only because it
        // is not an APK.
        val notApk = File(app.cacheDir, "x.apk").apply { writeBytes(ByteArray(apk.length().toInt())) }
        val notApkSha = MessageDigest.getInstance("SHA-256").digest(notApk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals("Invalid APK", refusal(good.copy(sha256 = notApkSha), notApk))
        // The installed app signed with another key, or with none.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // One signer that differs from the archive's.
        installed.signingInfo = SigningInfo(3, listOf(Signature("3082".repeat(8))), emptyList(), emptyList())
        assertEquals("APK signature mismatch", refusal())
        installed.signingInfo = null
        assertEquals("APK signature mismatch", refusal())
    }

    @Test
    fun checksAreQuietAtStartLoudOnRequestAndDueTwiceADayAndAChangedDownloadIsNotInstalled() {
        // The check at start fails quietly, so the screen then shows only the title, the version
        // and the check button.
        harness.stub.fail("/api/lectory/app/", 503)
        harness.launch()
        until { appChecks() == 1 }
        tap("Ещё")
        tap("Обновление приложения")
        compose.waitForIdle()
        assertEquals(listOf("Обновление приложения", "Версия 1.9.4", "Проверить обновления"), compose.screenTexts().take(3))
        tap("Проверить обновления")
        see("Доступна версия 1.9.5")
        // A check on request reports its failure.
        harness.stub.fail("/api/lectory/app/", 503)
        tap("Проверить обновления")
        see("Не удалось проверить обновления. Попробуйте позже.")
        // The failed download is reported, and the next tap downloads again.
        harness.stub.fail("/app/gestalt-lectory/download/", 500)
        tap("Скачать обновление")
        see("Не удалось скачать или проверить обновление. Повторите загрузку.")
        tap("Скачать обновление")
        see("Установить обновление")
        // A new start within 12 hours does not check again; the download is still there.
        val scenario = harness.launch()
        tap("Ещё")
        tap("Обновление приложения")
        see("Установить обновление")
        // Three checks so far: the failed one at start and two on request.
        assertEquals(3, appChecks())
        // One appended byte changes the size and the hash, so the install is refused, the download
        // is offered again, and no activity starts.
        File(updates, "lectory-120.apk").appendBytes(byteArrayOf(0))
        shadowOf(harness.app.packageManager).setCanRequestPackageInstalls(true)
        tap("Установить обновление")
        see("Не удалось открыть установку. Загрузите обновление ещё раз.")
        see("Скачать обновление")
        assertEquals(null, shadowOf(harness.app).nextStartedActivity)
    }
}
