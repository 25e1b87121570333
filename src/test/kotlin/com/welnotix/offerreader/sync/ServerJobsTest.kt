/*
 * Runs the app's registration, login, sync, access check, account deletion and update calls
 * against a Python server process started for each test instance. The process prints its URL on
 * its first stdout line, and that URL goes into the system property named by
 * CloudSyncManager.SERVER_URL_PROPERTY. A daemon thread copies every stderr line into requests.
 * Comparing that count before and after a call shows whether the call reached the server or was
 * refused locally. After each test the process is destroyed, the property is cleared and the
 * updates folder is deleted.
 */
package com.welnotix.offerreader.sync

import com.welnotix.offerreader.capture.ScreenCaptureService
import com.welnotix.offerreader.dashcam.DashcamRecordingService
import com.welnotix.offerreader.data.RideHistoryRepository
import com.welnotix.offerreader.location.ShiftLocationService
import com.welnotix.offerreader.offerEvent
import com.welnotix.offerreader.overlay.FloatingOverlayService
import com.welnotix.offerreader.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The app's account, licence, sync and update calls against the server's stand-in on a free local port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val updates: File = Files.createTempDirectory("updates").toFile()
    /**
     * Appended by the reader thread and read by the test thread, hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 leaves the port choice to the script. The updates folder is where the tests write the
     * manifest and APK it serves.
     */
    private val server = ProcessBuilder("python3", "stubs/server/welnotix_server.py", "--port", "0", "--updates", updates.path).start()

    init {
        resetAppState()
        // Blocks until the server prints its first line, then strips the prefix to leave the URL.
        val url = server.inputStream.bufferedReader().readLine().removePrefix("listening on ")
        System.setProperty(CloudSyncManager.SERVER_URL_PROPERTY, url)
        // Each stderr line counts as one logged request. The thread is a daemon so it does not
        // keep the JVM alive.
        thread(isDaemon = true) { server.errorStream.bufferedReader().forEachLine { requests += it } }
    }

    @After
    fun stopServer() {
        server.destroy()
        System.clearProperty(CloudSyncManager.SERVER_URL_PROPERTY)
        updates.deleteRecursively()
    }

    /** Requests the server has logged, once the log has caught up. */
    private fun requestCount(): Int {
        // A fixed 300 ms wait for the reader thread. A slower server log could still be counted
        // short.
        Thread.sleep(300)
        return requests.size
    }

    /**
     * Drains every recorded stop request. generateSequence ends at the first null.
     */
    private fun stoppedServices() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toSet()

    @Test
    fun aRegisteredDriverStaysLockedCannotSyncAndDeletesTheAccount() {
        assertEquals("Informe um e-mail válido.", runBlocking { registerDriver(app, "ana@", "11987654321", "Ana Lima", "segredo1") }.message)
        assertEquals(
            "Informe um WhatsApp/celular válido com DDD (10 ou 11 dígitos).",
            runBlocking { registerDriver(app, "ana@example.com", "98765", "Ana Lima", "segredo1") }.message,
        )
        // Both bad inputs (an e-mail without a domain and a 5-digit phone) are rejected with no
        // request sent, so that validation is local.
        assertEquals(0, requestCount())

        val registered = runBlocking { CloudSyncManager.registerDriver(app, "Ana Lima", " Ana@Example.com", "(11) 98765-4321", "segredo1") }
        assertTrue(registered.message, registered.ok)
        val prefs = CloudSyncPreferences(app)
        assertEquals("ana@example.com", prefs.getSession()!!.email)
        assertEquals("11987654321", prefs.getSession()!!.phone)
        assertFalse(prefs.isAppAccessAllowedLocally())
        // Registering leaves the app locked, and the four background services are asked to stop.
        assertTrue(
            stoppedServices().containsAll(
                listOf(FloatingOverlayService::class, ScreenCaptureService::class, ShiftLocationService::class, DashcamRecordingService::class).map { it.java.name }
            )
        )
        assertEquals("Este e-mail já está cadastrado.", runBlocking { registerDriver(app, "ana@example.com", "11987654321", "Ana", "segredo1") }.message)

        val sent = requestCount()
        val sync = runBlocking { CloudSyncManager.performSyncInternal(app, pullRemote = true, fullRefresh = false) }
        assertTrue(sync.accessDenied)
        assertTrue(runBlocking { CloudSyncManager.saveAllSettingsToCloud(app) }.accessDenied)
        // Sync and the settings upload both report accessDenied while the request count stays
        // unchanged, so a locked session is refused before any call is made.
        assertEquals(sent, requestCount())

        val check = runBlocking { CloudSyncManager.checkAccessStatus(app) }
        // The access check, unlike sync, does reach the server, which answers with the expired
        // lock.
        assertTrue(check.reachedServer)
        assertEquals(AccessGateMode.LOCKED_EXPIRED, check.decision.mode)

        RideHistoryRepository.recordOffer(app, offerEvent())
        val deleted = runBlocking { CloudSyncManager.deleteMyAccount(app) }
        assertTrue(deleted.message, deleted.ok)
        assertEquals(emptyList<Any>(), RideHistoryRepository.listAll(app))
        assertNull(CloudSyncPreferences(app).getSession())
        // After deletion the local ride history and the session are empty, and the old credentials
        // no longer log in.
        assertEquals("E-mail ou senha incorretos.", runBlocking { CloudSyncManager.loginDriver(app, "ana@example.com", "segredo1") }.message)
    }

    @Test
    fun loginShowsTheServersErrorOrSavesTheSessionStillLocked() {
        runBlocking { registerDriver(app, "bia@example.com", "21987654321", "Bia Souza", "segredo2") }
        CloudSyncManager.logout(app)

        val wrong = runBlocking { CloudSyncManager.loginDriver(app, "bia@example.com", "errada") }
        assertFalse(wrong.ok)
        assertEquals("E-mail ou senha incorretos.", wrong.message)
        // A failed login keeps the server's message and saves no session.
        assertNull(CloudSyncPreferences(app).getSession())

        // The capitalised e-mail still matches the account registered in lower case. The saved
        // session stays locked.
        val right = runBlocking { CloudSyncManager.loginDriver(app, "BIA@example.com", "segredo2") }
        assertTrue(right.ok)
        assertEquals("Bia Souza", CloudSyncPreferences(app).getSession()!!.name)
        assertFalse(CloudSyncPreferences(app).isAppAccessAllowedLocally())
    }

    @Test
    fun aNewerVersionDownloadsAndIsCheckedAnEqualOrOlderOneIsNoUpdate() {
        // 100,000 bytes served as the latest APK. They are not an APK signed like the installed
        // app.
        val apk = File(updates, "welnotix-latest.apk").apply { writeBytes(ByteArray(100_000) { (it % 251).toByte() }) }
        val manifest = File(updates, "version.json")
        val downloaded = File(app.cacheDir, "updates/welnotix-update.apk")

        manifest.writeText("""{"versionCode": 38, "versionName": "1.3.31", "releaseNotes": "Correções"}""")
        val check = runBlocking { AppUpdateManager.checkForUpdate(app) }
        // The manifest's 38 is above the installed 37, so an update is offered.
        assertTrue(check.message, check.hasUpdate)
        assertEquals(37, check.installedVersionCode)
        val progress = mutableListOf<Int>()
        val signedElsewhere = runBlocking { AppUpdateManager.downloadAndVerifyApk(app, check.remote!!) { progress += it } }
        // This download passes the hash check and fails on the signature. Progress still reaches
        // 100, and no file is left at the download path.
        assertEquals("Assinatura do APK não confere com o aplicativo instalado.", signedElsewhere.exceptionOrNull()!!.message)
        assertEquals(100, progress.last())
        assertFalse(downloaded.exists())

        // The file changes between the manifest and the download: its hash no longer matches.
        apk.writeBytes(ByteArray(100_000))
        val corrupted = runBlocking { AppUpdateManager.downloadAndVerifyApk(app, check.remote!!) {} }
        // The APK is rewritten as zeros after the check, so the download no longer matches the
        // SHA-256 taken from the earlier check and the failure is reported as corruption.
        assertEquals("Arquivo corrompido (SHA-256 não confere). Tente novamente.", corrupted.exceptionOrNull()!!.message)
        assertFalse(downloaded.exists())

        // 37 equals the installed code and 30 is older. Both calls succeed with no update.
        for (code in listOf(37, 30)) {
            manifest.writeText("""{"versionCode": $code, "versionName": "1.3.$code"}""")
            val same = runBlocking { AppUpdateManager.checkForUpdate(app) }
            assertTrue(same.ok)
            assertFalse(same.hasUpdate)
        }
    }
}
