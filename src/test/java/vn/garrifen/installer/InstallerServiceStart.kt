/*
 * Runs InstallerService under Robolectric on this machine. runService deletes the old result,
 * starts the service with one command, and polls every 100 ms until it stops itself, failing after
 * 60 s. The start test builds the intent from JVM system properties, then prints the captured logs
 * and the result JSON.
 */
package vn.garrifen.installer

import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/**
 * The service writes its result here; runService deletes it first so a stale result is never read
 * as this run's.
 */
val RESULT = File("/sdcard/garrifen/ota/installer-result.json")

/** Chạy InstallerService thật với intent, chờ tới khi service tự stopSelf(). */
fun runService(intent: Intent) {
    RESULT.delete()
    val service = Robolectric.buildService(InstallerService::class.java, intent).create().startCommand(0, 1).get()
    val deadline = System.currentTimeMillis() + 60_000
    while (!shadowOf(service).isStoppedBySelf) {
        check(System.currentTimeMillis() < deadline) { "service không dừng sau 60 s" }
        Thread.sleep(100)
    }
}

/**
 * Điểm khởi chạy trên máy này: Robolectric đóng vai Android, dựng Intent từ các system
 * property cùng tên extra (`uid` là uid của package), chạy service rồi in kết quả và log.
 * mvn test -Dtest=InstallerServiceStart -Dapk_path=…
 */
@RunWith(RobolectricTestRunner::class)
class InstallerServiceStart {
    @Test
    fun start() {
        // Set before the service is created so that it runs under this uid; a non-numeric value
        // throws NumberFormatException.
        System.getProperty("uid")?.let { ShadowProcess.setUid(it.toInt()) }
        val intent = Intent()
        for (key in listOf("apk_path", "sha256", "target_package", "target_activity", "req_id")) {
            System.getProperty(key)?.let { intent.putExtra(key, it) }
        }
        runService(intent)
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        println(if (RESULT.exists()) RESULT.readText() else "(không có installer-result.json)")
    }
}
