/*
 * Plays the device's part where Robolectric does not: the server stand-in from stubs/ on this
 * machine with the network routing lectory.example and updates.example to it, the manifest's
 * androidx-startup provider that initialises WorkManager, and the binding of PlaybackService.
 * Used by every test and by the start command (StartTest).
 */
package ru.tellera.gestaltlectory

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.net.URLConnection
import java.net.URLStreamHandler
import lectorystub.LectoryStub
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Duration
import kotlinx.coroutines.runBlocking

class AppHarness : ExternalResource() {
    lateinit var stub: LectoryStub
    private var service: ServiceController<PlaybackService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        stub = LectoryStub(apk = File("target/stub-update.apk").takeIf(File::isFile))
        System.setProperty(PortKey, stub.start().toString())
        System.clearProperty(OfflineKey)
        installRouting()
        resetStatics()
        // The device is online with a validated network, which WorkManager's CONNECTED needs.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Installing other apps is not allowed until the user allows it (Robolectric keeps it across tests).
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The installed app is signed with the test key of the stand-in's update, made by the build.
        File("target/stub-update.p12").takeIf(File::isFile)?.let { key ->
            val cert = KeyStore.getInstance("PKCS12").apply { key.inputStream().use { load(it, "stub-update".toCharArray()) } }.getCertificate("update")
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
                SigningInfo(3, listOf(Signature(cert.encoded)), listOf(cert.publicKey), emptyList())
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), it.get().onBind(intent))
        }
    }

    override fun after() {
        scenario?.close()
        runCatching { WorkManager.getInstance(app).cancelAllWork().result.get() }
        service?.destroy()
        stub.stop()
        resetStatics()
    }

    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    // No connection at all: the routed hosts lead to a closed port.
    fun offline(off: Boolean) {
        if (off) System.setProperty(OfflineKey, "true") else System.clearProperty(OfflineKey)
    }

    // A lecture saved as a finished download, as the download worker leaves it.
    fun download(id: Int) = OfflineLibrary(app).run {
        ensureDirectory(); partial(id).writeBytes(stub.audioBytes(id)!!); save(runBlocking { ApiClient().lecture(id) })
    }

    // Lets the main looper and the worker threads go on for about the given time.
    fun idle(millis: Long) {
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun resetStatics() {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // A process has one Application; AndroidX keeps the view model factory of the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        private const val PortKey = "lectory.stub.port"
        private const val OfflineKey = "lectory.stub.offline"
        private const val Installed = "lectory.routing.installed"

        /**
         * Once per JVM: each Robolectric sandbox loads its own copy of this class, so the state
         * lives in System properties and a second install's Error is expected.
         */
        fun installRouting() {
            if (System.getProperty(Installed) != null) return
            val http = URL("http://localhost/")
            val https = URL("https://localhost/")
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(url: URL): URLConnection {
                            if (url.host != "lectory.example" && url.host != "updates.example") {
                                return URL(if (url.protocol == "https") https else http, url.toExternalForm()).openConnection()
                            }
                            val port = if (System.getProperty(OfflineKey) != null) "1" else System.getProperty(PortKey)
                            return URL(http, "http://127.0.0.1:$port${url.file}").openConnection()
                        }
                    }
                }
            } catch (installed: Error) {
                // Another sandbox of this JVM installed it already.
            }
            System.setProperty(Installed, "true")
        }
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) {
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

// The texts on the screen, in the order of the semantics tree.
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

