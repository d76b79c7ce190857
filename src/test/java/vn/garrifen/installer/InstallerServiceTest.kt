/*
 * Tests InstallerService end to end through the result JSON it writes. Each test builds intent
 * extras, runs the service until it stops itself, and checks fields such as ok, message and via.
 * APKs are written into a per-test temporary folder. Several tests also call real pidof and am, so
 * they depend on the host shell.
 */
package vn.garrifen.installer

import android.content.Intent
import android.content.pm.PermissionInfo
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class InstallerServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    // Zip rỗng (22 byte) làm APK mẫu, cùng SHA-256 của nó.
    private val zip = "PK\u0005\u0006" + "\u0000".repeat(18)
    /**
     * Digest of the 22-byte zip, which refusesBadRequests also expects after got= when a wrong
     * hash is given.
     */
    private val zipSha = "8739c76e681f900923b900c9df0ef75cf421d39cabb54650c4b9ad19b6a76d85"

    /**
     * ISO_8859_1 writes each char as one byte, and mkdirs lets nested names such as it's/app-1.apk
     * be created.
     */
    private fun apk(name: String = "app-1.apk", text: String = zip) =
        File(tmp.root, name).apply { parentFile.mkdirs(); writeText(text, Charsets.ISO_8859_1) }

    private fun install(vararg extras: Pair<String, String>): JSONObject {
        runService(Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
        return JSONObject(RESULT.readText())
    }

    /**
     * Returns an empty string when no process has that name.
     */
    private fun pidof(pkg: String) = ProcessBuilder("pidof", pkg).start().inputStream.reader().readText().trim()

    @Test
    fun installsApkWithPm() {
        val r = install("apk_path" to apk().path, "sha256" to zipSha, "req_id" to "r1")
        assertTrue(r.getBoolean("ok"))
        assertEquals("installed", r.getString("message"))
        assertEquals("pm", r.getString("via"))
        assertEquals("Success", r.getString("pm_output"))
        assertEquals(22, r.getInt("size"))
        assertEquals("r1", r.getString("req_id"))
    }

    @Test
    fun refusesBadRequests() {
        // Each case pairs extras with the exact failure message. An empty file counts as not
        // found, and no case may carry pm_output, so rejection happens before pm runs.
        val cases = listOf(
            arrayOf<Pair<String, String>>() to "missing_apk_path",
            arrayOf("apk_path" to tmp.root.path + "/none.apk") to "apk_not_found",
            arrayOf("apk_path" to apk("empty.apk", "").path) to "apk_not_found",
            arrayOf("apk_path" to apk("app 1.apk").path) to "bad_apk_name",
            arrayOf("apk_path" to apk("it's/app-1.apk").path) to "bad_apk_path",
            arrayOf("apk_path" to apk().path, "sha256" to "00") to "sha256_mismatch got=$zipSha",
        )
        for ((extras, message) in cases) {
            val r = install(*extras)
            assertFalse(r.getBoolean("ok"))
            assertEquals(message, r.getString("message"))
            assertFalse(r.has("pm_output"))
        }
    }

    @Test
    fun retriesThroughSuWhenPmCannotReadApk() {
        // Only the owner can read the file, so the direct pm attempt fails (kept as
        // pm_output_direct) and the su retry succeeds.
        val file = apk().apply { setReadable(false, false); setReadable(true, true) }
        val r = install("apk_path" to file.path)
        assertTrue(r.getBoolean("ok"))
        assertEquals("su", r.getString("via"))
        assertTrue(r.getString("pm_output_direct").startsWith("Failure"))
    }

    @Test
    fun handsOverToUserWhenPmAndSuFail() {
        // This content is not a zip, so both pm and su fail and the service falls back to the
        // install prompt.
        val file = apk("app-2.apk", "không phải APK")
        val r = install("apk_path" to file.path)
        assertEquals("user_prompt", r.getString("message"))
        assertEquals("user", r.getString("via"))
        val prompt = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, prompt.action)
        assertEquals(Uri.fromFile(file), prompt.data)
        assertEquals("application/vnd.android.package-archive", prompt.type)

        // Dưới system uid: không mở hộp thoại; loader vẫn được đánh thức, app đích vẫn relaunch.
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID)
        val sys = install("apk_path" to file.path, "target_package" to "vn.garrifen.ktv")
        assertEquals("install_failed", sys.getString("message"))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(sys.getString("loader_wake").contains("Broadcast completed"))
        assertTrue(sys.getBoolean("relaunch_ok"))
    }

    @Test
    fun relaunchesTargetAppWithDefaultActivity() {
        // nanoTime makes the package name unique, so pidof finds only the process this run
        // started.
        val pkg = "vn.garrifen.t${System.nanoTime()}"
        val r = install("apk_path" to apk().path, "target_package" to pkg)
        assertTrue(r.getBoolean("relaunch_ok"))
        val environ = File("/proc/${pidof(pkg)}/environ").readText()
        assertTrue(environ.contains("AM_COMPONENT=$pkg/$pkg.MainActivity\u0000"))
    }

    @Test
    fun flagsUpdateWhileInstalling() {
        val flag = File("/sdcard/garrifen/ota/ktv-updating.flag")
        var seen = ""
        val start = System.currentTimeMillis()
        // Busy-polls for up to 10 s because the flag is deleted again before install returns.
        val watcher = Thread {
            while (seen.isEmpty() && System.currentTimeMillis() < start + 10_000) {
                seen = if (flag.exists()) flag.readText() else ""
            }
        }
        watcher.start()
        install("apk_path" to apk().path, "target_package" to "vn.garrifen.demo")
        watcher.join(1000)
        // The flag holds a millisecond timestamp that must fall 180 to 190 s after the test start.
        assertTrue(seen.toLong() - start in 180_000L..190_000L)
        assertFalse(flag.exists())
    }

    @Test
    fun handsOverFromLoaderUnderSystemUid() {
        // The loader and target start first, so the test can check that the loader is gone and the
        // target has a new pid.
        ProcessBuilder("am", "start", "-n", "vn.garrifen.loader/.Main").start().waitFor()
        ProcessBuilder("am", "start", "-n", "vn.garrifen.ktv/.MainActivity").start().waitFor()
        val before = pidof("vn.garrifen.ktv")
        ShadowProcess.setUid(android.os.Process.SYSTEM_UID)
        val r = install("apk_path" to apk().path, "target_package" to "vn.garrifen.ktv")
        assertTrue(r.getBoolean("ok"))
        assertEquals("", pidof("vn.garrifen.loader"))
        assertNotEquals(before, pidof("vn.garrifen.ktv"))
        assertTrue(r.getString("loader_wake").contains("BOOT_COMPLETED"))
        assertTrue(r.getBoolean("relaunch_ok"))
    }

    @Test
    fun refusesPermissionSquatting() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addPermissionInfo(PermissionInfo().apply {
            name = "vn.garrifen.installer.PERM_INSTALL"; packageName = "vn.garrifen.other"
        })
        runService(Intent().putExtra("apk_path", apk().path))
        // When another package declares this permission, the service stops without writing a
        // result.
        assertFalse(RESULT.exists())
    }
}
