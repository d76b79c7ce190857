/*
 * Android service that takes an APK path, an optional SHA-256 and an optional target package from
 * start-intent extras. It installs the APK on a background thread and records each outcome as JSON
 * in one shared result file. onStartCommand first checks who owns the install permission, then
 * hands the extras to runInstall. runInstall validates the file, tries pm directly, then through
 * su, and finally opens the system install prompt when not running as the system uid. An expiring
 * flag file is written before installing and deleted in finally, and after success the target app
 * is relaunched and polled until its process appears.
 */
package vn.garrifen.installer

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

class InstallerService : Service() {

    /**
     * Binding returns null, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Chống permission-squatting: PERM_INSTALL phải do chính package này
     * định nghĩa. Nếu package khác định nghĩa quyền cùng tên thì từ chối.
     */
    private fun permissionSquattingOk(): Boolean {
        // Any failure other than a missing permission also yields true, so only a confirmed owner
        // other than this package blocks the request.
        return try {
            val info = packageManager.getPermissionInfo("vn.garrifen.installer.PERM_INSTALL", 0)
            val ours = info.packageName == packageName
            if (!ours) {
                Log.e(TAG, "PERM_INSTALL bị định nghĩa bởi package khác (${info.packageName}) — nghi permission-squatting, từ chối")
            }
            ours
        } catch (_: PackageManager.NameNotFoundException) {
            // Permission chưa đăng ký — vẫn cho phép.
            true
        } catch (e: Throwable) {
            Log.w(TAG, "permissionSquattingOk lỗi kiểm tra: ${e.message}")
            true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start before any extra is read; a mismatch stops the service without
        // writing a result file.
        if (!permissionSquattingOk()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val apkPath = intent?.getStringExtra("apk_path")
        val sha256  = intent?.getStringExtra("sha256")
        val targetPkg = intent?.getStringExtra("target_package")
        val targetActivity = intent?.getStringExtra("target_activity")
        // Defaults to empty so the result JSON always has a req_id key.
        val reqId = intent?.getStringExtra("req_id") ?: ""
        Log.i(TAG, "INSTALL req=$reqId apk=$apkPath target=$targetPkg")

        // Install work blocks on shell commands and sleeps, so it runs on a plain thread;
        // START_NOT_STICKY means a killed service is not recreated with this intent.
        Thread { runInstall(reqId, apkPath, sha256, targetPkg, targetActivity) }.start()
        return START_NOT_STICKY
    }

    private fun runInstall(
        reqId: String,
        apkPath: String?,
        sha256: String?,
        targetPackage: String?,
        targetActivity: String?,
    ) {
        // One JSONObject accumulates keys across all steps; every write serializes the whole
        // object, so later writes keep earlier keys.
        val result = JSONObject().put("req_id", reqId)
        // Declared outside try so finally knows whether the force-stop branch ran; it stays false
        // on any early return.
        var forceStopLoaderFirst = false
        try {
            if (apkPath.isNullOrBlank()) {
                writeResult(result, false, "missing_apk_path"); return
            }
            val src = File(apkPath)
            // A zero-length file is reported the same as a missing one.
            if (!src.exists() || src.length() == 0L) {
                writeResult(result, false, "apk_not_found"); return
            }
            // Whitelist filename (chống shell-injection)
            if (!src.name.matches(Regex("^[A-Za-z0-9._-]+$"))) {
                writeResult(result, false, "bad_apk_name"); return
            }
            // The absolute path is later embedded in single-quoted sh and su strings, so a path
            // containing a quote is rejected before it reaches them.
            if (src.absolutePath.contains('\''))         { writeResult(result, false, "bad_apk_path"); return }
            result.put("apk", src.absolutePath).put("size", src.length())

            // SHA256 verify
            if (!sha256.isNullOrBlank()) {
                // Skipped entirely when no hash is supplied; the comparison ignores case, so
                // "AB12…" matches the lowercase "ab12…" from sha256Hex.
                val got = sha256Hex(src)
                if (!got.equals(sha256, ignoreCase = true)) {
                    writeResult(result, false, "sha256_mismatch got=$got"); return
                }
            }

            /**
             * Báo loader tạm dừng relaunch trong lúc cài.
             * clearUpdateFlag() sau khi install xong (success hay fail).
             */
            if (!targetPackage.isNullOrBlank()) writeUpdateFlag()

            // The uid decides both the force-stop branch and whether the user prompt fallback is
            // allowed.
            val uid = android.os.Process.myUid()

            /**
             * Khi chạy dưới system uid và app đích là ktv / ktvtv / fpttv
             * (không phải chính installer): tắt vn.garrifen.loader và app đích
             * trước khi cài; sau đó đánh thức loader qua BOOT_COMPLETED rồi
             * relaunch app đích (ở finally).
             */
            forceStopLoaderFirst = uid == android.os.Process.SYSTEM_UID &&
                targetPackage in setOf("vn.garrifen.ktv", "vn.garrifen.ktvtv", "vn.garrifen.fpttv") &&
                targetPackage != packageName

            var viaChannel = "pm"   // "pm" | "su" | "user" — kênh cài APK
            val pmOut = if (forceStopLoaderFirst) {
                Log.i(TAG, "tắt vn.garrifen.loader + $targetPackage trước khi cài")
                val combined = "am force-stop vn.garrifen.loader; " +
                    "am force-stop $targetPackage; " +
                    "pm install -t -r '${src.absolutePath}'"
                // The separators are ";", so the install still runs if a force-stop fails; the
                // captured text is the merged output of all three commands, which installOk scans
                // as a whole.
                exec(listOf("sh", "-c", combined)).trim()
            } else {
                exec(listOf("pm", "install", "-t", "-r", src.absolutePath)).trim()
            }
            // The local var shadows the method of the same name, hence the explicit this.
            var installOk = this.installOk(pmOut)
            var pmOutAll = pmOut
            // pm trực tiếp lỗi → thử lại qua su
            if (!installOk) {
                result.put("pm_output_direct", pmOut)
                // The su path copies the APK to this temp name, sets mode 644, installs from the
                // copy, and then removes it in a separate su call that runs whether the install
                // succeeded or not.
                val tmpDest = "/data/local/tmp/garrifen-inst-${src.name}"
                pmOutAll = execSu("cp -f '${src.absolutePath}' '$tmpDest' && chmod 644 '$tmpDest' && pm install -t -r $tmpDest").trim()
                execSu("rm -f $tmpDest")
                installOk = this.installOk(pmOutAll)
                // Set even when su also fails, so "via" reports the last channel tried.
                viaChannel = "su"
            }
            if (!installOk) {
                result.put("pm_output_su", pmOutAll)
            }

            // Cả pm lẫn su đều lỗi: mở hộp thoại cài đặt để người dùng tự cài.
            if (!installOk && uid != android.os.Process.SYSTEM_UID) {
                try {
                    val prompt = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                        setDataAndType(
                            Uri.fromFile(src),
                            "application/vnd.android.package-archive"
                        )
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        putExtra(Intent.EXTRA_RETURN_RESULT, false)
                    }
                    startActivity(prompt)
                    viaChannel = "user"
                    Log.i(TAG, "pm+su fail → ACTION_INSTALL_PACKAGE (user tap)")
                } catch (e: Throwable) {
                    Log.e(TAG, "ACTION_INSTALL_PACKAGE lỗi: ${e.message}", e)
                    result.put("user_prompt_error", e.message ?: "")
                }
            }
            // pm_output holds the su output when su was tried, otherwise the direct pm output.
            result.put("pm_output", pmOutAll).put("via", viaChannel)
            Log.i(TAG, "pm install → ok=$installOk via=$viaChannel")

            // Example: pm and su fail and the prompt starts, so ok=false with message
            // "user_prompt"; if starting the prompt throws, via stays "su" and the message is
            // "install_failed".
            val resultMsg = if (installOk) "installed"
                else if (viaChannel == "user") "user_prompt"
                else "install_failed"
            writeResult(result, installOk, resultMsg)

            // Relaunch app đích (nhánh force-stop loader relaunch ở finally).
            if (installOk && !forceStopLoaderFirst) {
                if (!targetPackage.isNullOrBlank()) {
                    Thread.sleep(1500)
                    result.put("relaunch_ok", relaunchWithRetry(targetPackage, targetActivity))
                    File(RESULT_DIR, "installer-result.json").writeText(result.toString())
                }
            }
        } catch (e: Throwable) {
            // finally still runs after this, so the flag is cleared and the service stops.
            Log.e(TAG, "runInstall error: ${e.message}", e)
            writeResult(result, false, "exception ${e.message}")
        } finally {
            // Đã force-stop loader: đánh thức lại qua BOOT_COMPLETED rồi relaunch app đích.
            if (forceStopLoaderFirst && !targetPackage.isNullOrBlank()) {
                try {
                    // The broadcast names the receiver component explicitly rather than going to
                    // every BOOT_COMPLETED listener.
                    result.put("loader_wake", exec(listOf(
                        "am", "broadcast", "-a", "android.intent.action.BOOT_COMPLETED",
                        "-n", "vn.garrifen.loader/.BootReceiver",
                    )).trim())
                    Log.i(TAG, "đánh thức vn.garrifen.loader qua BOOT_COMPLETED")
                    Thread.sleep(1500)
                    result.put("relaunch_ok", relaunchWithRetry(targetPackage, targetActivity))
                } catch (wakeErr: Throwable) {
                    Log.e(TAG, "đánh thức loader / relaunch lỗi: ${wakeErr.message}", wakeErr)
                }
                try {
                    File(RESULT_DIR, "installer-result.json").writeText(result.toString())
                } catch (writeErr: Throwable) {
                    Log.w(TAG, "ghi lại installer-result lỗi: ${writeErr.message}")
                }
            }

            // Reached on every path, including early returns and exceptions.
            clearUpdateFlag()
            stopSelf()
        }
    }

    /**
     * Mutates obj in place and creates the directory if needed; errors are only logged, so a
     * failed write never aborts runInstall.
     */
    private fun writeResult(obj: JSONObject, ok: Boolean, message: String) {
        try {
            obj.put("ok", ok).put("message", message).put("ts", System.currentTimeMillis())
            val dir = File(RESULT_DIR)
            if (!dir.exists()) dir.mkdirs()
            File(dir, "installer-result.json").writeText(obj.toString())
            Log.i(TAG, "result ok=$ok msg=$message")
        } catch (e: Throwable) { Log.e(TAG, "writeResult error: ${e.message}") }
    }

    /**
     * Reads 8 KiB chunks so the APK is never held in memory whole; 32 digest bytes become 64
     * lowercase hex chars.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun relaunchWithRetry(pkg: String, activity: String?): Boolean {
        // Without an activity, package "a.b" gives component "a.b/a.b.MainActivity".
        val cn = "$pkg/" + (if (activity.isNullOrBlank()) "$pkg.MainActivity" else activity)
        // Six attempts, each a plain am start, plus an su am start from the third attempt on,
        // followed by a 2.5 s wait and a process check; the worst case waits about 15 s plus
        // command time.
        repeat(6) { i ->
            exec(listOf("am", "start", "-n", cn))
            // Single quotes inside the component are rewritten as '\'' so the quoted argument
            // stays intact in the su shell.
            if (i >= 2) execSu("am start -n '" + cn.replace("'", "'\\''") + "'")
            Thread.sleep(2500)
            if (isProcRunning(pkg)) {
                Log.i(TAG, "relaunch $pkg OK (attempt ${i + 1})")
                return true
            }
            Log.i(TAG, "relaunch $pkg chưa thấy process, thử lại (${i + 1}/6)")
        }
        Log.e(TAG, "relaunch $pkg THẤT BẠI sau 6 lần")
        return false
    }

    // Thử `pidof` trước, fallback `ps -A` rồi `ps`.
    private fun isProcRunning(pkg: String): Boolean {
        // Output beginning with a digit counts as running; exec's "exec_error: …" text does not,
        // so it falls through to ps.
        val pid = exec(listOf("pidof", pkg)).trim()
        if (pid.isNotBlank() && pid.first().isDigit()) return true
        // Plain ps is consulted only when ps -A shows no exact match.
        return psHasExactProc(listOf("ps", "-A"), pkg) || psHasExactProc(listOf("ps"), pkg)
    }

    // Khớp CHÍNH XÁC tên process (token cuối mỗi dòng `ps`), tránh
    // "vn.garrifen.ktv" khớp nhầm "vn.garrifen.ktvtv".
    private fun psHasExactProc(cmd: List<String>, pkg: String): Boolean {
        // Equality on the last space-separated token of each line, so a longer name sharing the
        // prefix does not match.
        exec(cmd).lineSequence().forEach { line ->
            if (line.trim().substringAfterLast(' ') == pkg) return true
        }
        return false
    }

    private fun installOk(out: String): Boolean {
        val o = out.trim()
        // "Success" gives true, "Failure [X]" gives false, and output containing both words, in
        // any case, also gives false.
        if (o.contains("Success", ignoreCase = true) && !o.contains("Failure", ignoreCase = true)) return true
        return false
    }

    private fun execSu(cmd: String) = exec(listOf("su", "-c", cmd))

    /**
     * stderr is merged so pm failure text reaches installOk; stdin is closed at once so a command
     * that waits for input gets end-of-file. Any exception becomes the returned string
     * "exec_error: …", so callers never see a throw from here.
     */
    private fun exec(cmd: List<String>): String = try {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        p.outputStream.close()
        val out = p.inputStream.bufferedReader().use { it.readText() }
        p.waitFor()
        p.destroy()
        out
    } catch (e: Throwable) { "exec_error: ${e.message}" }

    companion object {
        private const val TAG = "GarrifenInstaller"
        private const val RESULT_DIR = "/sdcard/garrifen/ota"

        /** Cờ báo loader tạm ngừng relaunch trong lúc cập nhật. */
        private const val UPDATE_FLAG = "/sdcard/garrifen/ota/ktv-updating.flag"
        /**
         * 180000 ms is three minutes; the flag holds the absolute expiry, e.g. written at time t
         * it contains t + 180000.
         */
        private const val UPDATE_FLAG_TTL_MS = 180_000L
    }

    /** Đặt flag (hạn dùng = now + TTL) để loader tạm ngừng relaunch. */
    private fun writeUpdateFlag() {
        try {
            val f = File(UPDATE_FLAG)
            f.parentFile?.mkdirs()
            // The file holds only that millisecond timestamp.
            f.writeText((System.currentTimeMillis() + UPDATE_FLAG_TTL_MS).toString())
            f.setReadable(true, false)   // world-readable cho loader đọc
            Log.i(TAG, "đặt flag ktv-updating (loader tạm ngừng relaunch)")
        } catch (e: Throwable) { Log.w(TAG, "writeUpdateFlag lỗi: ${e.message}") }
    }

    private fun clearUpdateFlag() {
        // The delete result is ignored, so a flag that is already gone is not an error.
        try { File(UPDATE_FLAG).delete(); Log.i(TAG, "xóa flag ktv-updating") }
        catch (_: Throwable) {}
    }
}
