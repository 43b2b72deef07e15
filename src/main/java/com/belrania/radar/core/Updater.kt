/*
 * Uses Api to find, fetch and open an update APK from the panel. check compares the panel's
 * versionCode with the caller's and hands back an UpdateInfo. download takes that UpdateInfo,
 * writes the package to one fixed file in the cache directory and verifies it when a sha256 is
 * supplied. install passes that File to the system installer through a FileProvider URI. All three
 * catch exceptions and report them as values: Failed from check, and Result.failure from download
 * and install.
 */
package com.belrania.radar.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.belrania.radar.data.Api
import com.belrania.radar.data.UpdateInfo
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 检查、下载并安装面板提供的更新包。 */
object Updater {

    private const val TAG = "Updater"
    private const val FILE_NAME = "radar-update.apk"

    sealed interface CheckResult {
        data object UpToDate : CheckResult
        data class Available(val info: UpdateInfo) : CheckResult
        /** 面板未提供更新接口。 */
        data class NoPackage(val reason: String) : CheckResult
        data class Failed(val message: String) : CheckResult
    }

    /** 查询最新版本，比对 versionCode。异常返回 Failed。 */
    suspend fun check(currentVersionCode: Int): CheckResult = withContext(Dispatchers.IO) {
        try {
            // A null from latestUpdate means the panel has no update endpoint, which is kept apart
            // from a thrown error (Failed).
            val info = Api().latestUpdate()
                ?: return@withContext CheckResult.NoPackage("面板未提供更新接口")
            when {
                // An equal versionCode counts as current. With current 12, panel 12 gives UpToDate
                // and panel 13 gives Available.
                info.versionCode <= currentVersionCode -> CheckResult.UpToDate
                else -> {
                    Log.i(TAG, "panel package=${info.packageName} versionCode=${info.versionCode}")
                    CheckResult.Available(info)
                }
            }
        } catch (e: Exception) {
            CheckResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** 下载更新包到缓存目录，并在提供 sha256 时校验。 */
    suspend fun download(context: Context, info: UpdateInfo, token: String): Result<File> =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val target = File(dir, FILE_NAME)
            // The size and timestamp of any earlier download are recorded so the code can tell
            // whether downloadApk really rewrote the file.
            val beforeLength = target.length()
            val beforeModified = target.lastModified()
            try {
                val copied = Api().downloadApk(token, target)
                // The download counts only if bytes were copied and the file's size or mtime
                // changed, unless info.size is not positive. Example: the old file is 5 MB, the
                // new copy has the same size and mtime, and info.size is 5 MB. The result is "no
                // package".
                val updated = copied > 0L &&
                    (target.length() != beforeLength || target.lastModified() != beforeModified || info.size <= 0L)
                if (!updated) {
                    return@withContext Result.failure(IllegalStateException("暂无可用更新包"))
                }
                // A blank sha256 skips verification. The expected value is normalised here, and
                // the comparison below also ignores case.
                val expectedSha256 = info.sha256.trim().lowercase()
                if (expectedSha256.isNotEmpty()) {
                    val actualSha256 = sha256(target)
                    if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                        // The mismatching file is removed so it is not left in the cache for a
                        // later install.
                        target.delete()
                        return@withContext Result.failure(
                            IllegalStateException("更新包校验失败（sha256 不匹配）"),
                        )
                    }
                }
                Result.success(target)
            } catch (e: Exception) {
                Log.w(TAG, "download failed: ${e.message}")
                Result.failure(e)
            }
        }

    /** 通过系统安装页安装已下载的 APK */
    fun install(context: Context, apk: File): Result<Unit> = try {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider".
        // Otherwise getUriForFile throws and install returns a failure.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows starting
            // from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        Result.success(Unit)
    } catch (e: Exception) {
        Log.w(TAG, "install failed: ${e.message}")
        Result.failure(e)
    }

    /**
     * Reads in 64 KiB chunks so the whole APK is never held in memory. It returns lowercase hex
     * with two digits per byte, so byte 0x0A becomes "0a".
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    @Suppress("unused")
    private fun minSdkForLog(): Int = Build.VERSION.SDK_INT
}
