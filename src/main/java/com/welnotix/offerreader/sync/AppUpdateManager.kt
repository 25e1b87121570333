/*
 * Checks a remote version manifest, downloads a newer APK into the app cache and builds the
 * intents that let the user install it. checkForUpdate tries each candidate server in turn and
 * returns an UpdateCheckResult whose remote always carries an absolute apkUrl. That info goes
 * to downloadAndVerifyApk, which streams the file to a fixed cache path while hashing it, and
 * rejects the file unless the hash and signing certificate match. Callers then check
 * canInstallPackages, show buildInstallPermissionIntent when it is false, and finally launch
 * buildApkInstallIntent with the returned file.
 */
package com.welnotix.offerreader.sync

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateManager {

    private const val TAG = "WelnoTixUpdater"

    private val gson = Gson()

    /** Retorna (versionCode, versionName) da versão instalada. */
    fun getInstalledVersion(context: Context): Pair<Int, String> {
        // Any failure yields (1, "1.0.0") instead of throwing, so callers always get a version
        // code they can compare.
        return try {
            // API 33 and later take the PackageInfoFlags overload, while older levels use the
            // int-flag form.
            val pInfo = if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            val versionCode = if (Build.VERSION.SDK_INT >= 28) {
                // toInt() keeps the low 32 bits of longVersionCode, which equal versionCode when
                // no major version is set.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
            Pair(versionCode, pInfo.versionName ?: "1.0.0")
        } catch (e: Throwable) {
            Pair(1, "1.0.0")
        }
    }

    /** Consulta o manifesto remoto de versão. */
    suspend fun checkForUpdate(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        val (installedCode, installedName) = getInstalledVersion(context)
        // Holds the reason from the most recent failing server and is shown only if no server
        // succeeds.
        var lastError: String? = null

        // Servers are tried in the order given, and the first one that returns a valid manifest
        // ends the loop.
        for (baseUrl in CloudSyncManager.candidateBaseUrls()) {
            var connection: HttpURLConnection? = null
            try {
                val versionUrl = URL("$baseUrl/updates/version.json")
                connection = versionUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                connection.setRequestProperty("Cache-Control", "no-cache")
                val code = connection.responseCode
                // For https bases these codes are skipped without setting lastError, so the final
                // message reflects a later http failure or exception instead.
                if (baseUrl.startsWith("https://") && (code == 502 || code == 503 || code == 404)) {
                    connection.disconnect()
                    continue
                }
                if (code !in 200..299) {
                    lastError = "Servidor retornou HTTP $code"
                    connection.disconnect()
                    continue
                }
                val json = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val remote = gson.fromJson(json, AppUpdateInfo::class.java)
                // Gson returns null for an empty body, and a missing or non-positive versionCode
                // also counts as invalid.
                if (remote == null || remote.versionCode <= 0) {
                    lastError = "Manifesto de versão inválido."
                    connection.disconnect()
                    continue
                }
                // Resolve URL relativa da api na raiz ou absoluta do manifesto atual
                var apkUrl = remote.apkUrl
                // A relative path starting with "/" is appended to the base, so base plus
                // "/files/a.apk" gives base/files/a.apk. Any other relative value is replaced by
                // the fixed default APK path on that base.
                if (!apkUrl.startsWith("http://") && !apkUrl.startsWith("https://")) {
                    apkUrl = if (apkUrl.startsWith("/")) {
                        baseUrl + apkUrl
                    } else {
                        "$baseUrl/updates/welnotix-latest.apk"
                    }
                } else if (baseUrl.startsWith("http://") && apkUrl.startsWith("https://updates-host.example")) {
                    // Servidor acessado via http: baixa o APK também via http
                    apkUrl = apkUrl.replaceFirst("https://", "http://")
                }
                val normalized = remote.copy(apkUrl = apkUrl)
                // Only versionCode decides availability; versionName is used only in the message.
                val isNewer = isRemoteNewer(installedCode, normalized.versionCode)
                val message = if (isNewer) {
                    "Nova versão v${normalized.versionName} disponível!"
                } else {
                    "Seu WelnoTix (v$installedName) já está atualizado!"
                }
                connection.disconnect()
                return@withContext UpdateCheckResult(
                    ok = true,
                    hasUpdate = isNewer,
                    installedVersionCode = installedCode,
                    installedVersionName = installedName,
                    remote = normalized,
                    message = message
                )
            } catch (t: Throwable) {
                // If the exception has no message, lastError becomes null and the final text falls
                // back to "sem conexão".
                connection?.disconnect()
                lastError = t.message
            }
        }
        // Reached only when every candidate failed or the candidate list was empty.
        UpdateCheckResult(
            ok = false,
            hasUpdate = false,
            installedVersionCode = installedCode,
            installedVersionName = installedName,
            remote = null,
            message = "Não foi possível verificar atualizações: ${lastError ?: "sem conexão"}"
        )
    }

    /** Baixa o arquivo APK e valida o SHA-256. */
    suspend fun downloadAndVerifyApk(
        context: Context,
        info: AppUpdateInfo,
        onProgress: (Int) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        // runCatching turns HTTP, hash, signature and I/O exceptions into Result.failure. The file
        // is returned only after every check passes.
        runCatching {
            val updatesDir = File(context.cacheDir, "updates")
            updatesDir.mkdirs()
            // The fixed name makes each download overwrite the previous one.
            val targetFile = File(updatesDir, "welnotix-update.apk")
            
            // Apaga o arquivo baixado anteriormente se existir
            if (targetFile.exists()) {
                targetFile.delete()
            }

            val apkUrl = URL(info.apkUrl)
            val connection = apkUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12_000
            connection.readTimeout = 60_000
            // HttpURLConnection does not follow redirects that change protocol, so such a redirect
            // ends with a non-2xx code.
            connection.instanceFollowRedirects = true

            try {
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("Falha ao baixar APK (HTTP $code)")
                }

                // contentLengthLong is -1 when the server sends no length, so the manifest's
                // sizeBytes is used instead. If both are zero or less, no intermediate progress is
                // reported.
                val totalSize = connection.contentLengthLong.takeIf { it > 0 } ?: info.sizeBytes
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                val buffer = ByteArray(32_768)

                connection.inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        var read: Int
                        var lastPct = -1
                        // read returns -1 at end of stream, which ends the loop.
                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            if (totalSize > 0) {
                                // Example: 50,000 of 200,000 bytes gives 25. coerceIn caps the
                                // value at 100 when more bytes arrive than announced.
                                val pct = (downloaded * 100L / totalSize).toInt().coerceIn(0, 100)
                                // Reporting only changes limits callbacks to at most 101.
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }

                // Always sent after the loop, even when the size was unknown. Like every progress
                // call, it runs on the IO dispatcher thread.
                onProgress(100)

                // A blank manifest hash skips this check, but the signature check below still
                // applies.
                if (info.sha256.isNotBlank()) {
                    // digest() completes the hash over all bytes written. The lower-case hex is
                    // compared case-insensitively with the trimmed manifest value.
                    val localHash = digest.digest().joinToString("") { "%02x".format(it) }
                    if (!localHash.equals(info.sha256.trim(), ignoreCase = true)) {
                        targetFile.delete()
                        throw IllegalStateException("Arquivo corrompido (SHA-256 não confere). Tente novamente.")
                    }
                }

                // Both the package name and the signing certificates must match the installed app.
                if (!isSignedLikeInstalledApp(context, targetFile)) {
                    targetFile.delete()
                    throw IllegalStateException("Assinatura do APK não confere com o aplicativo instalado.")
                }

                Log.i(TAG, "APK baixado e validado com sucesso ($downloaded bytes)")
            } finally {
                // Runs on both success and failure.
                connection.disconnect()
            }
            targetFile
        }
    }

    fun canInstallPackages(context: Context): Boolean {
        // Reflects the user's per-app "install unknown apps" grant, available from API 26.
        return context.packageManager.canRequestPackageInstalls()
    }

    fun buildInstallPermissionIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).apply {
            // NEW_TASK lets this start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun buildApkInstallIntent(context: Context, apkFile: File): Intent {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and covers the cache updates directory.
        val authority = "${context.packageName}.fileprovider"
        val fileUri = FileProvider.getUriForFile(context, authority, apkFile)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun isRemoteNewer(installedCode: Int, remoteCode: Int): Boolean {
        // Equal codes count as up to date, so the same or a lower version is never offered.
        return remoteCode > installedCode
    }

    /** Confere se o APK baixado é deste aplicativo e assinado pelo mesmo certificado. */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // Null when the file cannot be parsed as a package, which rejects it.
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
        if (archive.packageName != context.packageName) return false
        return if (Build.VERSION.SDK_INT >= 28) {
            val signing = archive.signingInfo ?: return false
            // With multiple signers, every signer must be one the installed app holds.
            if (signing.hasMultipleSigners()) {
                val signers = signing.apkContentsSigners ?: return false
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                // With a single signer, the history includes earlier rotated certificates, and a
                // match with any of them is accepted.
                val history = signing.signingCertificateHistory ?: return false
                history.any {
                    pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            }
        } else {
            val archiveSigs = archive.signatures ?: return false
            val installedSigs = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
            // Before API 28 the two signature sets must be equal; their order is ignored.
            archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
        }
    }
}
