/*
 * Keeps the app's local ride, extra, expense and shift-report data in step with a remote server,
 * and handles driver sign-up, login, logout, account deletion, access checks and a settings
 * backup. Every network operation runs on one shared IO coroutine scope, and the blocking HTTP
 * helpers at the bottom of the object carry it out. Data syncs and settings save/restore take one
 * mutex, so only one of them talks to the server at a time. Each run publishes a
 * SyncStatusSnapshot to registered listeners. A server answer of 401 logs the driver out. A 403 or
 * an accessDenied flag stores the server's access snapshot and calls enforceAccessLock, which
 * stops the app's foreground services.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.welnotix.offerreader.capture.ScreenCaptureService
import com.welnotix.offerreader.dashcam.DashcamRecordingService
import com.welnotix.offerreader.data.ActiveShiftState
import com.welnotix.offerreader.data.AppSettingsBackupBundle
import com.welnotix.offerreader.data.ExpensesRepository
import com.welnotix.offerreader.data.ExtraEarningsRepository
import com.welnotix.offerreader.data.RideHistoryRepository
import com.welnotix.offerreader.data.WelnoTixLocalDatabase
import com.welnotix.offerreader.data.ShiftRepository
import com.welnotix.offerreader.data.SyncableExpenseRecord
import com.welnotix.offerreader.data.SyncableExtraRecord
import com.welnotix.offerreader.data.SyncableRideRecord
import com.welnotix.offerreader.data.SyncableShiftReportRecord
import com.welnotix.offerreader.location.ShiftLocationService
import com.welnotix.offerreader.overlay.FloatingOverlayService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A process-wide singleton, so the scope, mutex, pending debounce job, status and listener lists
 * are shared by every caller in the app.
 */
object CloudSyncManager {

    private const val TAG = "WelnoTixCloudSync"
    const val SERVER_URL_PROPERTY = "welnotix.serverUrl"
    /**
     * Edits that arrive closer together than this window collapse into a single push.
     */
    private const val AUTO_PUSH_DEBOUNCE_MS = 1800L

    /**
     * SupervisorJob stops one failed launch from cancelling the other coroutines in the scope, and
     * Dispatchers.IO suits the blocking HTTP and database calls run here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken by performSyncInternal and by the settings save and restore, so pushes, pulls and
     * settings transfers never overlap. checkAccessStatus and the auth calls do not take it.
     */
    private val syncMutex = Mutex()
    /**
     * Volatile because scheduleBackgroundPush and enforceAccessLock may read and replace it from
     * different threads.
     */
    @Volatile
    private var debouncedPushJob: Job? = null

    /**
     * Written only by publishStatus and readable from any thread. Status builders copy it, so
     * fields they leave out carry over from the last run.
     */
    @Volatile
    var currentStatus: SyncStatusSnapshot = SyncStatusSnapshot()
        private set

    /**
     * Copy-on-write lists let publishStatus iterate while other threads add or remove listeners,
     * with no ConcurrentModificationException.
     */
    private val statusListeners = CopyOnWriteArrayList<(SyncStatusSnapshot) -> Unit>()
    private val accessListeners = CopyOnWriteArrayList<(AccessDecision) -> Unit>()
    internal val gson = Gson()

    fun addStatusListener(listener: (SyncStatusSnapshot) -> Unit) {
        statusListeners.add(listener)
    }

    /**
     * Removal matches by equality, so callers must pass the same function instance they
     * registered.
     */
    fun removeStatusListener(listener: (SyncStatusSnapshot) -> Unit) {
        statusListeners.remove(listener)
    }

    fun addAccessListener(listener: (AccessDecision) -> Unit) {
        accessListeners.add(listener)
    }

    fun removeAccessListener(listener: (AccessDecision) -> Unit) {
        accessListeners.remove(listener)
    }

    /**
     * Decides access only from the state stored on the device, with no network call. Listeners run
     * synchronously on the caller's thread.
     */
    fun notifyAccessChanged(context: Context) {
        val app = context.applicationContext
        val decision = CloudSyncPreferences(app).evaluateLocalAccess()
        accessListeners.forEach { it.invoke(decision) }
    }

    /**
     * Cancels any waiting debounced push first, so nothing new is queued for upload. A sync that
     * already holds the mutex is not cancelled here.
     */
    fun enforceAccessLock(context: Context) {
        val app = context.applicationContext
        debouncedPushJob?.cancel()
        FloatingOverlayService.stop(app)
        ScreenCaptureService.stop(app)
        ShiftLocationService.stop(app)
        DashcamRecordingService.stop(app)
        notifyAccessChanged(app)
    }

    /**
     * Reads the pending count from the database on the calling thread. The first matching case
     * wins: syncing, then no session, then blocked, then pending with auto-sync off, then pending,
     * then last sync time. With 3 pending and auto-sync off the text reads "(3 pendentes)"; with 1
     * it reads "(1 pendente)".
     */
    fun refreshLocalStatus(context: Context) {
        val prefs = CloudSyncPreferences(context)
        val dao = WelnoTixLocalDatabase.getInstance(context)
        val pending = dao.countPendingChanges()
        val lastSync = prefs.lastSyncAtMs
        val session = prefs.getSession()
        val text = when {
            currentStatus.isSyncing -> "Sincronizando em 2º plano..."
            session == null -> "Faça login ou crie sua conta"
            !prefs.isAppAccessAllowedLocally() -> "Acesso bloqueado ou expirado"
            pending > 0 && !prefs.isAutoSyncEnabled -> "Salvo no aparelho ($pending pendente${if (pending > 1) "s" else ""}) · toque em Salvar na Nuvem"
            pending > 0 -> "$pending pendente(s) para salvar na nuvem"
            lastSync > 0L -> "Sincronizado às ${formatHour(lastSync)}"
            else -> "Conectado — toque em Salvar / Sincronizar"
        }
        // Keeps isSyncing and lastError from the current snapshot and refreshes only the count,
        // time and message.
        publishStatus(
            currentStatus.copy(
                pendingCount = pending,
                lastSyncAtMs = lastSync,
                statusText = text,
                lastError = currentStatus.lastError
            )
        )
    }

    /**
     * When auto-sync is off, there is no session or access is blocked, it only refreshes the
     * status text so the UI still shows the pending count.
     */
    fun scheduleBackgroundPush(context: Context) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        val session = prefs.getSession()
        if (!prefs.isAutoSyncEnabled || session == null || !prefs.isAppAccessAllowedLocally()) {
            scope.launch { refreshLocalStatus(app) }
            return
        }
        // Restarts the debounce window. Edits at 0, 500 and 1000 ms leave only the last job alive,
        // and that job pushes at about 2800 ms. Cancelled jobs lose nothing, because rows stay
        // pending until a push succeeds.
        debouncedPushJob?.cancel()
        debouncedPushJob = scope.launch {
            // Agrupa alterações em sequência num único envio.
            delay(AUTO_PUSH_DEBOUNCE_MS)
            // Push only: no pull, and the read cursor is left alone.
            performSyncInternal(app, pullRemote = false, fullRefresh = false)
        }
    }

    /**
     * Unlike scheduleBackgroundPush, it ignores the auto-sync setting and skips the debounce, so
     * the push starts at once. The result is discarded.
     */
    fun pushPendingOnCloseOrShiftEnd(context: Context) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        if (prefs.getSession() == null || !prefs.isAppAccessAllowedLocally()) return
        scope.launch {
            com.welnotix.offerreader.sync.pushPendingOnCloseOrShiftEnd(app)
        }
    }

    /**
     * When there is no session or access is blocked it returns at once, and onComplete is never
     * invoked.
     */
    fun syncShiftStateInBackground(context: Context, onComplete: ((SyncRunResult) -> Unit)? = null) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        if (prefs.getSession() == null || !prefs.isAppAccessAllowedLocally()) return
        scope.launch {
            val result = performSyncInternal(app, pullRemote = true, fullRefresh = false)
            onComplete?.invoke(result)
        }
    }

    /**
     * Here onComplete is always called: synchronously on the caller's thread when sign-in or
     * access fails, otherwise on an IO thread after the sync.
     */
    fun consolidateAndSyncAllReportsInBackground(
        context: Context,
        onComplete: ((SyncRunResult) -> Unit)? = null
    ) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        val session = prefs.getSession()
        if (session == null || !prefs.isAppAccessAllowedLocally()) {
            onComplete?.invoke(SyncRunResult(false, 0, 0, "Entre na sua conta para sincronizar."))
            return
        }
        scope.launch {
            // Report consolidation finishes before the sync starts, so the push and pull that
            // follow see the rebuilt reports.
            ShiftRepository.consolidateAndRebuildAllReports(app)
            com.welnotix.offerreader.sync.consolidateAndSyncAllReportsInBackground(app, onComplete, session)
        }
    }

    /**
     * No pre-checks here. performSyncInternal handles the no-session and blocked cases under the
     * mutex and publishes a status for them.
     */
    fun syncNowInBackground(context: Context, fullRefresh: Boolean = false, onComplete: ((SyncRunResult) -> Unit)? = null) {
        val app = context.applicationContext
        scope.launch {
            val result = performSyncInternal(app, pullRemote = true, fullRefresh = fullRefresh)
            onComplete?.invoke(result)
        }
    }

    /**
     * onComplete runs on an IO thread, so UI callers must switch threads themselves.
     */
    fun saveAllSettingsToCloudInBackground(context: Context, onComplete: ((SettingsBackupResult) -> Unit)? = null) {
        val app = context.applicationContext
        scope.launch {
            val result = saveAllSettingsToCloud(app)
            onComplete?.invoke(result)
        }
    }

    /** Versão suspend — use dentro de CoroutineScope. Held under the mutex, so the settings save cannot interleave with a data push or pull. */
    suspend fun saveAllSettingsToCloud(context: Context): SettingsBackupResult =
        syncMutex.withLock { com.welnotix.offerreader.sync.saveAllSettingsToCloud(context) }

    /**
     * Same wrapper pattern as the save: the restore runs under the mutex, and the callback runs on
     * an IO thread.
     */
    fun restoreAllSettingsFromCloudInBackground(context: Context, onComplete: ((SettingsBackupResult) -> Unit)? = null) {
        val app = context.applicationContext
        scope.launch {
            val result = restoreAllSettingsFromCloud(app)
            onComplete?.invoke(result)
        }
    }

    /**
     * Has the same guards, mutex use and 401/403 handling as saveAllSettingsToCloud, but downloads
     * the bundle and applies it.
     */
    suspend fun restoreAllSettingsFromCloud(context: Context): SettingsBackupResult =
        syncMutex.withLock { com.welnotix.offerreader.sync.restoreAllSettingsFromCloud(context) }

    fun checkAccessStatusInBackground(context: Context, onComplete: ((AccessCheckResult) -> Unit)? = null) {
        val app = context.applicationContext
        scope.launch {
            val result = checkAccessStatus(app)
            onComplete?.invoke(result)
        }
    }

    /** Verifica a assinatura com o servidor na thread IO. */
    suspend fun checkAccessStatus(context: Context): AccessCheckResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        val session = prefs.getSession()
        if (session == null) {
            return@withContext AccessCheckResult(
                reachedServer = false,
                decision = prefs.evaluateLocalAccess(),
                errorMessage = "Entre na sua conta para verificar o acesso."
            )
        }
        runCatching {
            val (code, body) = apiGetJsonWithCode("/api/auth/driver/access", session.sessionToken)
            if (code == 401) {
                logout(app)
                return@withContext AccessCheckResult(
                    reachedServer = true,
                    sessionInvalid = true,
                    decision = prefs.evaluateLocalAccess(),
                    errorMessage = "Sessão expirada. Faça login novamente."
                )
            }
            val access = parseAccessMap(body["access"])
            if (access != null) prefs.saveAccessStatus(access)
            // The local decision after saving picks between locking the app and simply telling
            // listeners about the new access state.
            if (!prefs.isAppAccessAllowedLocally()) {
                enforceAccessLock(app)
            } else {
                notifyAccessChanged(app)
            }
            AccessCheckResult(reachedServer = true, decision = prefs.evaluateLocalAccess(), snapshot = access)
        }.getOrElse { error ->
            Log.w(TAG, "checkAccessStatus failed", error)
            // The exception's own message is shown to the user when it has one.
            AccessCheckResult(
                reachedServer = false,
                decision = prefs.evaluateLocalAccess(),
                errorMessage = error.message ?: "Sem conexão com o servidor"
            )
        }
    }

    /**
     * No bearer token is sent, and the HTTP status is ignored: success depends only on the body's
     * ok field being true.
     */
    suspend fun registerDriver(
        context: Context,
        name: String,
        email: String,
        phone: String,
        password: String
    ): AuthResult = com.welnotix.offerreader.sync.registerDriver(context, email = email, phone = phone, name = name, password = password)

    suspend fun loginDriver(context: Context, email: String, password: String): AuthResult =
        withContext(Dispatchers.IO) { com.welnotix.offerreader.sync.loginDriver(context, email, password) }

    /**
     * Local ride data is left in place. Clearing the pull cursor makes the next signed-in pull
     * start from 0 and fetch the whole remote history. It runs on the caller's thread, and
     * refreshLocalStatus then queries the database.
     */
    fun logout(context: Context) {
        val app = context.applicationContext
        val prefs = CloudSyncPreferences(app)
        prefs.saveSession(null)
        prefs.saveAccessStatus(null)
        prefs.lastPullCursorMs = 0L
        enforceAccessLock(app)
        refreshLocalStatus(app)
    }

    /**
     * The driver is logged out only when the server confirms ok. Any other answer, or a network
     * error, keeps the session.
     */
    suspend fun deleteMyAccount(context: Context): AuthResult =
        withContext(Dispatchers.IO) { com.welnotix.offerreader.sync.deleteMyAccount(context) }

    /**
     * Runs one full sync under the mutex. In order it: checks session and access, pushes every
     * pending row plus the active shift, pulls records changed since the cursor if pullRemote is
     * set, merges them, advances the cursor, applies the remote active shift, rebuilds reports and
     * notifies repositories when anything arrived, and publishes a summary. Thrown failures leave
     * unconfirmed rows pending and publish an offline status.
     */
    internal suspend fun performSyncInternal(context: Context, pullRemote: Boolean, fullRefresh: Boolean): SyncRunResult {
        return syncMutex.withLock {
            val prefs = CloudSyncPreferences(context)
            val session = prefs.getSession()
            val dao = WelnoTixLocalDatabase.getInstance(context)
            if (session == null) {
                val msg = "Entre ou crie sua conta para sincronizar."
                // Even on early exits isSyncing is forced to false and the pending count is
                // refreshed, so the UI never sticks in the syncing state.
                publishStatus(currentStatus.copy(isSyncing = false, pendingCount = dao.countPendingChanges(), statusText = msg, lastError = msg))
                return@withLock SyncRunResult(false, 0, 0, msg)
            }
            if (!prefs.isAppAccessAllowedLocally()) {
                enforceAccessLock(context)
                val msg = "Assinatura expirada ou acesso bloqueado."
                publishStatus(currentStatus.copy(isSyncing = false, pendingCount = dao.countPendingChanges(), statusText = msg, lastError = msg))
                return@withLock SyncRunResult(false, 0, 0, msg, accessDenied = true)
            }

            // lastError is cleared at the start, so a stale error does not show during a new run.
            publishStatus(
                currentStatus.copy(
                    isSyncing = true,
                    pendingCount = dao.countPendingChanges(),
                    statusText = if (pullRemote) "Atualizando histórico em 2º plano..." else "Salvando na nuvem em 2º plano...",
                    lastError = null
                )
            )

            // The same device id goes with both the push and the pull request.
            val deviceId = DeviceIdProvider.getDeviceId(context)
            // Outside the runCatching, so a pull that fails after a confirmed push still reports
            // the rows that were pushed and marked synced.
            var pushedCount = 0

            runCatching {
                // fullRefresh asks the server for everything from 0, but the stored cursor is not
                // lowered, since it only moves forward further down.
                val sinceMs = if (fullRefresh) 0L else prefs.lastPullCursorMs
                val pendingRides = dao.getPendingRides()
                val pendingExtras = dao.getPendingExtras()
                val pendingExpenses = dao.getPendingExpenses()
                val pendingReports = dao.getPendingShiftReports()
                val activeShift = ShiftRepository.getActiveState(context)
                // A snapshot with a positive updatedAtMs forces a push even with no pending rows,
                // so every sync during an active shift posts the shift state.
                val hasActiveShiftSnapshot = activeShift.updatedAtMs > 0L

                if (pendingRides.isNotEmpty() || pendingExtras.isNotEmpty() ||
                    pendingExpenses.isNotEmpty() || pendingReports.isNotEmpty() || hasActiveShiftSnapshot
                ) {
                    val (pushCode, pushResponse) = apiPostJsonWithCode(
                        "/api/sync/push",
                        session.sessionToken,
                        mapOf(
                            "deviceId" to deviceId,
                            "rides" to pendingRides,
                            "extras" to pendingExtras,
                            "expenses" to pendingExpenses,
                            "shiftReports" to pendingReports,
                            "activeShift" to activeShift
                        )
                    )
                    // Returns without publishing its own status. logout stops the services and
                    // refreshes the status text.
                    if (pushCode == 401) {
                        logout(context)
                        return@withLock SyncRunResult(false, 0, 0, "Sessão expirada. Faça login novamente.", accessDenied = true)
                    }
                    if (pushCode == 403 || pushResponse["accessDenied"] == true) {
                        val accessMap = pushResponse["access"]
                        val parsed = parseAccessMap(accessMap)
                        if (parsed != null) prefs.saveAccessStatus(parsed)
                        enforceAccessLock(context)
                        val msg = (pushResponse["error"]?.toString()) ?: "Acesso bloqueado ou expirado."
                        publishStatus(currentStatus.copy(isSyncing = false, pendingCount = currentStatus.pendingCount, statusText = msg, lastError = msg))
                        return@withLock SyncRunResult(false, 0, 0, msg, accessDenied = true)
                    }
                    // Throwing sends the run to getOrElse, which reports it as offline. Nothing is
                    // marked synced, so the same rows go again next time.
                    if (pushResponse["ok"] != true) {
                        val err = pushResponse["error"]?.toString() ?: "Falha ao enviar dados."
                        throw IllegalStateException(err)
                    }
                    // Rows are marked synced only after the server confirms ok, using the rows
                    // that were sent. Rows created or changed during the request stay pending.
                    dao.markRidesSynced(pendingRides)
                    dao.markExtrasSynced(pendingExtras)
                    dao.markExpensesSynced(pendingExpenses)
                    dao.markShiftReportsSynced(pendingReports)
                    // For example, 2 rides and 1 expense give pushedCount 3. The active shift is
                    // never counted.
                    pushedCount = pendingRides.size + pendingExtras.size + pendingExpenses.size + pendingReports.size
                }

                var pulledCount = 0
                var nextCursor = sinceMs
                var pulledShiftApplied = false
                var remoteActiveShift: ActiveShiftState? = null
                if (pullRemote) {
                    val (pullCode, pullRaw) = apiGetRawWithCode(
                        "/api/sync/pull?sinceMs=$sinceMs&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}",
                        session.sessionToken
                    )
                    if (pullCode == 401) {
                        logout(context)
                        return@withLock SyncRunResult(false, pushedCount, 0, "Sessão expirada. Faça login novamente.", accessDenied = true)
                    }
                    val pullResponse = gson.fromJson(pullRaw, HttpPullPayload::class.java)
                    // Mirrors the push's denial handling, but the returned result keeps the count
                    // of rows already pushed.
                    if (pullCode == 403 || pullResponse.accessDenied) {
                        pullResponse.access?.let { prefs.saveAccessStatus(it) }
                        enforceAccessLock(context)
                        val msg = pullResponse.error ?: "Acesso bloqueado ou expirado."
                        publishStatus(currentStatus.copy(isSyncing = false, pendingCount = currentStatus.pendingCount, statusText = msg, lastError = msg))
                        return@withLock SyncRunResult(false, pushedCount, 0, msg, accessDenied = true)
                    }
                    if (!pullResponse.ok) {
                        val err = pullResponse.error ?: "Falha ao baixar histórico."
                        throw IllegalStateException(err)
                    }
                    // Only expenses may be absent, and a missing list is treated as empty. The
                    // other lists default to empty in the payload class.
                    val remoteExpenses = pullResponse.expenses ?: emptyList()
                    // pulledCount is the sum of what each merge returns, not the number of records
                    // received.
                    pulledCount = dao.mergeRemoteRides(pullResponse.rides) +
                        dao.mergeRemoteExtras(pullResponse.extras) +
                        dao.mergeRemoteExpenses(remoteExpenses) +
                        dao.mergeRemoteShiftReports(pullResponse.shiftReports)
                    remoteActiveShift = pullResponse.activeShift
                    // The next cursor is the newest updatedAtMs among the received records. With
                    // since 1000 and records at 1500 and 1800 it becomes 1800. With nothing
                    // received it stays at since.
                    val maxRemoteUpdate = (
                        pullResponse.rides.map { it.updatedAtMs } +
                            pullResponse.extras.map { it.updatedAtMs } +
                            remoteExpenses.map { it.updatedAtMs } +
                            pullResponse.shiftReports.map { it.updatedAtMs }
                        ).maxOrNull()
                    if (maxRemoteUpdate != null && maxRemoteUpdate > nextCursor) {
                        nextCursor = maxRemoteUpdate
                    }
                }

                // lastSyncAtMs advances on push-only runs too, but the pull cursor moves only on
                // pull runs and only forward.
                val now = System.currentTimeMillis()
                prefs.lastSyncAtMs = now
                if (pullRemote && nextCursor > prefs.lastPullCursorMs) {
                    prefs.lastPullCursorMs = nextCursor
                }

                // On pull runs it is called even when the server sent no active shift, passing
                // null through.
                pulledShiftApplied = if (pullRemote) {
                    ShiftRepository.applyRemoteActiveShift(context, remoteActiveShift)
                } else {
                    false
                }

                // Reports are rebuilt and repositories notified only when a merge reported changes
                // or the remote shift was applied, so quiet syncs skip the rebuild.
                val didPull = pulledCount > 0 || pulledShiftApplied
                if (didPull) {
                    ShiftRepository.consolidateAndRebuildAllReports(context)
                    RideHistoryRepository.notifyExternalSyncUpdate()
                    ExtraEarningsRepository.notifyExternalSyncUpdate()
                    ExpensesRepository.notifyExternalSyncUpdate()
                    ShiftRepository.notifyExternalSyncUpdate(context)
                }

                val pendingAfter = dao.countPendingChanges()
                // For example, pushing 3 and pulling 5 at 14:05 gives "Atualizado às 14:05 (↑3
                // ↓5)".
                val summary = when {
                    pulledCount > 0 && pushedCount > 0 ->
                        "Atualizado às ${formatHour(now)} (↑$pushedCount ↓$pulledCount)"
                    pulledCount > 0 -> "Atualizado às ${formatHour(now)} ($pulledCount recebido(s))"
                    pushedCount > 0 -> "Salvo na nuvem às ${formatHour(now)} ($pushedCount enviado(s))"
                    else -> "Tudo atualizado às ${formatHour(now)}"
                }
                // A fresh snapshot, not a copy, so any earlier error text is dropped.
                publishStatus(
                    SyncStatusSnapshot(
                        isSyncing = false,
                        lastSyncAtMs = now,
                        pendingCount = pendingAfter,
                        statusText = summary,
                        lastError = null
                    )
                )
                Log.i(TAG, "Sync concluido: pushed=$pushedCount pulled=$pulledCount pending=$pendingAfter")
                SyncRunResult(true, pushedCount, pulledCount, summary)
            }.getOrElse { error ->
                val msg = error.message ?: "Sem conexão com o servidor"
                Log.w(TAG, "Erro no sync em 2o plano: $msg")
                // The pending count is re-read so the offline status shows what is still waiting
                // after a partial run.
                val pendingAfter = dao.countPendingChanges()
                publishStatus(
                    currentStatus.copy(
                        isSyncing = false,
                        pendingCount = pendingAfter,
                        statusText = "Pendente (offline) — tentará novamente",
                        lastError = msg
                    )
                )
                SyncRunResult(false, pushedCount, 0, "Falha ao sincronizar: $msg")
            }
        }
    }

    /**
     * Gson parses JSON numbers as Double, hence the Number casts: 30.0 days becomes 30. A missing
     * or blank status becomes "trial", and a non-map input returns null. updatedAtMs stamps the
     * local receipt time, not a server time.
     */
    internal fun parseAccessMap(raw: Any?): AccessStatusSnapshot? {
        val map = raw as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val m = map as Map<String, Any?>
        return AccessStatusSnapshot(
            allowed = m["allowed"] == true,
            status = m["status"]?.toString()?.takeIf { it.isNotBlank() } ?: "trial",
            isLifetime = m["isLifetime"] == true,
            expiresAtMs = (m["expiresAtMs"] as? Number)?.toLong(),
            daysRemaining = (m["daysRemaining"] as? Number)?.toInt(),
            supportWhatsapp = m["supportWhatsapp"]?.toString()?.takeIf { it.isNotBlank() } ?: "5500000000000",
            message = m["message"]?.toString() ?: "",
            checkedAtMs = System.currentTimeMillis()
        )
    }

    // Somente HTTPS; em falha de gateway ou conexão tenta a próxima URL. The system property
    // welnotix.serverUrl, when set, points the app at another server, such as a stand-in on this
    // machine.
    internal fun candidateBaseUrls(): List<String> = listOf(
        System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "https://sync-server.example"
    )

    /**
     * Base URLs are tried in order. On an https base, 502, 503 and 404 skip to the next one, and
     * so does a body that is not a JSON object. When every base is exhausted it throws, with the
     * last exception's message if there was one.
     */
    internal fun apiDeleteJsonWithCode(path: String, bearerToken: String?): Pair<Int, Map<String, Any?>> {
        var lastError: Throwable? = null
        for (baseUrl in candidateBaseUrls()) {
            try {
                val (code, rawBody) = execHttp("DELETE", baseUrl + path, bearerToken, null)
                if (baseUrl.startsWith("https://") && (code == 502 || code == 503 || code == 404)) {
                    continue
                }
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(rawBody, Map::class.java) as? Map<String, Any?>
                if (map != null) return code to map
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw IllegalStateException(lastError?.message ?: "Não foi possível conectar ao servidor WelnoTix.")
    }

    /**
     * Has the same fallback loop as the DELETE helper. The payload is serialised again for each
     * base URL tried.
     */
    internal fun apiPostJsonWithCode(path: String, bearerToken: String?, payload: Any): Pair<Int, Map<String, Any?>> {
        var lastError: Throwable? = null
        for (baseUrl in candidateBaseUrls()) {
            try {
                val (code, rawBody) = execHttp("POST", baseUrl + path, bearerToken, gson.toJson(payload))
                if (baseUrl.startsWith("https://") && (code == 502 || code == 503 || code == 404)) {
                    continue
                }
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(rawBody, Map::class.java) as? Map<String, Any?>
                if (map != null) return code to map
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw IllegalStateException(lastError?.message ?: "Não foi possível conectar ao servidor WelnoTix.")
    }

    /**
     * Layers map parsing on the raw GET. A body that is not a JSON object throws instead of trying
     * another base URL.
     */
    private fun apiGetJsonWithCode(path: String, bearerToken: String?): Pair<Int, Map<String, Any?>> {
        val (code, rawBody) = apiGetRawWithCode(path, bearerToken)
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(rawBody, Map::class.java) as? Map<String, Any?>
            ?: throw IllegalStateException("Resposta inválida do servidor.")
        return code to map
    }

    /**
     * Returns the body unparsed, for callers that decode it into typed payloads. Base-URL fallback
     * works as in the other helpers.
     */
    internal fun apiGetRawWithCode(path: String, bearerToken: String?): Pair<Int, String> {
        var lastError: Throwable? = null
        for (baseUrl in candidateBaseUrls()) {
            try {
                val (code, rawBody) = execHttp("GET", baseUrl + path, bearerToken, null)
                if (baseUrl.startsWith("https://") && (code == 502 || code == 503 || code == 404)) {
                    continue
                }
                return code to rawBody
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw IllegalStateException(lastError?.message ?: "Não foi possível conectar ao servidor WelnoTix.")
    }

    /**
     * Uses an 8 s connect timeout and an 18 s read timeout. The Authorization header is sent only
     * for a non-blank token. Setting doOutput for a body is required before writing to the output
     * stream.
     */
    private fun execHttp(method: String, urlStr: String, bearerToken: String?, jsonBody: String?): Pair<Int, String> {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 18000
            setRequestProperty("Accept", "application/json")
            if (!bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (jsonBody != null) {
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(jsonBody) }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, so 401 and 403 responses still give readable
            // JSON. When errorStream is null, inputStream throws for an error code, and callers
            // catch that.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val body = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
            return code to body
        } finally {
            // The connection is released even when writing or reading throws.
            conn.disconnect()
        }
    }

    /**
     * Listeners run synchronously on the publishing thread, which is usually an IO thread.
     */
    private fun publishStatus(status: SyncStatusSnapshot) {
        currentStatus = status
        statusListeners.forEach { it.invoke(status) }
    }

    internal fun formatHour(ms: Long): String {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this runs
        // from several threads. It uses the device time zone, so 14:05 local shows as "14:05".
        return SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(ms))
    }

    /**
     * The Gson target for pull responses. Its defaults make missing fields read as not ok, not
     * denied and empty lists.
     */
    private data class HttpPullPayload(
        val ok: Boolean = false,
        val accessDenied: Boolean = false,
        val access: AccessStatusSnapshot? = null,
        val error: String? = null,
        val rides: List<SyncableRideRecord> = emptyList(),
        val extras: List<SyncableExtraRecord> = emptyList(),
        val expenses: List<SyncableExpenseRecord>? = null,
        val shiftReports: List<SyncableShiftReportRecord> = emptyList(),
        val activeShift: ActiveShiftState? = null
    )

    /** Resposta do servidor com as configurações salvas. */
    internal data class HttpSettingsLoadPayload(
        val ok: Boolean = false,
        val accessDenied: Boolean = false,
        val access: AccessStatusSnapshot? = null,
        val error: String? = null,
        val hasSettings: Boolean = false,
        val settings: AppSettingsBackupBundle? = null,
        val updatedAtMs: Long = 0L
    )
}
