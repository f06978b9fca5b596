/*
 * Tests UniTools, a module of device and file helpers, through the test Host. It reads the first
 * output of kind "callback" and skips other outputs, such as download events. A 15-byte a.txt in
 * filesDir is the input for hashing, zipping, renaming, installing and sharing. Robolectric
 * shadows set the install and permission answers and capture started activities. A loopback HTTP
 * server serves the download.
 */
package com.drasanix.unibase

import android.content.Intent
import android.os.Environment
import com.drasanix.zhizidoc.MainPandora
import com.sun.net.httpserver.HttpServer
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class UniToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val tools = host.module(UniTools::class.java)
    /**
     * "hello unitools" is 14 characters plus the newline, 15 bytes. The file is rewritten for
     * every test.
     */
    private val a = File(app.filesDir, "a.txt").apply { writeText("hello unitools\n") }

    /**
     * Lets a test pass another Host and module, which showFileShare needs because it has to run
     * from an Activity.
     */
    private fun answer(method: String, json: String? = null, h: Host = host, m: UniTools = tools) =
        h.call(m, method, json).first { it.kind == "callback" }.data as Map<*, *>

    /**
     * Each call removes the next started intent, so calls must follow the order the activities
     * were started in.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun appInfoPermissionsAndNetworkAnswerWhatTheSystemSays() {
        assertEquals(false, answer("appInfo")["debug"])
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // A denied install permission gives an errMsg, not a bare failure.
        assertEquals("permission denied", answer("checkInstallPerm")["errMsg"])
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, answer("checkInstallPerm")["success"])
        shadowOf(app).grantPermissions("android.permission.INTERNET")
        val perms = answer("checkPermissions", """{"names":["android.permission.INTERNET","android.permission.CAMERA"]}""")
        // The values 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, one
        // per requested name, in order.
        assertEquals(listOf(0, -1), perms["result"])
        assertEquals(false, answer("checkPermissions", "{}")["success"])
        assertEquals(true, answer("isNetworkOk")["success"])
    }

    @Test
    fun fileInfoGivesSizeDigestAndDfsKey() {
        val info = answer("fileInfo", """{"path":"file://${a.path}","hash":"MD5","format":"dfsKey"}""")
        assertEquals(15L, info["size"])
        assertEquals("2e464213a56c20f33ab19680aa7062f1", info["hashVal"])
        // The key is the hash, an underscore, the size of 15 and the file's own extension.
        assertEquals("2e464213a56c20f33ab19680aa7062f1_15.txt", info["dfsKey"])
        assertEquals(false, answer("fileInfo", """{"path":"${a.path}.none"}""")["success"])
        // fileInfos answers per path. A SHA-1 digest is 40 hex characters, and a missing file gets
        // an "error" entry without failing the other paths.
        val infos = answer("fileInfos", """{"files":["${a.path}","${a.path}.none"],"hash":"SHA-1"}""")
        assertEquals(40, ((infos[a.path] as Map<*, *>)["hashVal"] as String).length)
        assertTrue((infos["${a.path}.none"] as Map<*, *>).containsKey("error"))
    }

    @Test
    fun zipFilesStoresEachItemUnderItsTargetWithItsTime() {
        // The time is a whole, even number of seconds, so the two-second precision of a zip entry
        // time can hold it exactly.
        a.setLastModified(1_600_000_000_000)
        // With wrapRoot false the entry is named exactly by its target, with folders created from
        // the slash.
        val out = answer("zipFiles", """{"outName":"out.zip","wrapRoot":false,"items":[{"source":"${a.path}","target":"sub/x.txt"}]}""")
        val zip = File((out["path"] as String).removePrefix("file://"))
        assertEquals(zip.length(), out["size"])
        ZipInputStream(zip.inputStream()).use { zis ->
            val entry = zis.nextEntry!!
            assertEquals("sub/x.txt", entry.name)
            assertEquals(1_600_000_000_000, entry.time)
            assertEquals("hello unitools\n", zis.readBytes().decodeToString())
        }
        // One missing source fails the whole zip.
        assertEquals(false, answer("zipFiles", """{"outName":"bad.zip","items":[{"source":"${a.path}.none","target":"y"}]}""")["success"])
    }

    @Test
    fun renameFileWithinTheFolderAndItsErrors() {
        File(app.filesDir, "b.txt").writeText("b")
        assertEquals(false, answer("renameFile", """{"path":"${a.path}.none","target":"c.txt"}""")["success"])
        // A taken target name without rewrite answers this error message.
        assertEquals("目标已存在!", answer("renameFile", """{"path":"${a.path}","target":"b.txt"}""")["errMsg"])
        val done = answer("renameFile", """{"path":"${a.path}","target":"b.txt","rewrite":true}""")
        assertEquals("file://${app.filesDir}/b.txt", done["resPath"])
        assertEquals("hello unitools\n", File(app.filesDir, "b.txt").readText())
        assertTrue(!a.exists())
    }

    @Test
    fun iterCacheInfoCountsAndClearCacheDeletesTheChosenFolders() {
        val docs = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // The file sits in a subfolder, so totalSize must count nested files: 5 bytes here.
        File(docs, "d/doc.pdf").apply { parentFile!!.mkdirs() }.writeText("12345")
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p.png").writeText("123")
        val info = answer("iterCacheInfo")
        assertEquals(5L, (info["docs"] as AdrUtils.DirIterInfo).totalSize)
        assertEquals(1, (info["imgs"] as AdrUtils.DirIterInfo).fileNum)
        // Only the docs folder is cleared. The answer reports what was deleted, and the picture
        // remains.
        val cleared = answer("clearCache", """{"docs":true}""")
        assertEquals(5L, (cleared["info"] as AdrUtils.DirIterInfo).totalSize)
        assertTrue(!docs.exists())
        assertEquals(1, (answer("iterCacheInfo")["imgs"] as AdrUtils.DirIterInfo).fileNum)
    }

    @Test
    fun downloadFileFetchesFromALoopbackServerAndReportsByItsToken() {
        // Bytes vary with their offset, so lost or repeated chunks change the compared content.
        val body = ByteArray(200_000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, which is then read from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/f.bin") { ex ->
            if (ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", body.size.toString())
            // For HEAD, a length of -1 sends headers only, with Content-Length set by hand. GET
            // gets the whole body at a fixed length.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(body) }
        }
        // okdownload's trial request may still hold a connection while the download's own one
        // comes in: each is served on its own thread
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/f.bin"
            // the main thread runs the download's callbacks only once its bytes have come in
            val token = (host.call(tools, "downloadFile", """{"url":"$url","save":true,"filename":"f.bin"}""", timeoutMs = 0).last().data as Map<*, *>)["token"] as String
            Thread.sleep(1000)
            var end: Map<*, *>? = null
            // Polls about 30 s for an output whose status is "complete".
            for (i in 0 until 300) {
                end = host.outputs.map { it.data as Map<*, *> }.firstOrNull { it["status"] == "complete" }
                if (end != null) break
                shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100)
            }
            // Every output is either a callback or an event tagged with this download's token.
            assertTrue(host.outputs.all { it.kind == "callback" || it.kind == "event $token" })
            assertEquals("completed" to null, end!!["cause"] to end["error"])
            assertEquals(200_000L, end["totalBytesWritten"])
            assertArrayEquals(body, File((end["filePath"] as String).removePrefix("file://")).readBytes())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
        // A non-HTTP scheme fails, and so does a request without a url.
        assertEquals(false, answer("downloadFile", """{"url":"ftp://127.0.0.1/f.bin"}""")["success"])
        assertEquals(false, answer("downloadFile", """{"save":true}""")["success"])
    }

    @Test
    fun getShareTraceArgsReportsTheInstallParameters() {
        // With the property unset, the call answers this errMsg. Clearing it in finally keeps
        // later tests free of it.
        assertEquals("[-1]: no install trace", answer("getShareTraceArgs")["errMsg"])
        System.setProperty("sharetrace.params", "channel=abc&from=x")
        try {
            val args = answer("getShareTraceArgs")
            assertEquals("channel=abc&from=x", args["params"])
        } finally {
            System.clearProperty("sharetrace.params")
        }
    }

    @Test
    fun packageAndShareJobsStartTheirScreens() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The file is offered through the app's FileProvider as an APK, whatever its content.
        assertEquals(mapOf("success" to true), answer("installPkg", """{"path":"${a.path}"}"""))
        started().let {
            assertEquals("content://com.drasanix.zhizidoc.fileprovider/files/a.txt", it.data.toString())
            assertEquals("application/vnd.android.package-archive", it.type)
        }
        answer("uninstallPkg", "{}")
        // Uninstall targets the app's own package.
        started().let { assertEquals(Intent.ACTION_DELETE to "package:com.drasanix.zhizidoc", it.action to it.data.toString()) }
        host.call(tools, "openAppSetting")
        assertEquals("package:com.drasanix.zhizidoc", started().data.toString())
        // The activity is driven through setup(), so the module has a running Activity to start
        // the chooser from.
        val activityHost = Host(Robolectric.buildActivity(MainPandora::class.java).setup().get())
        val share = activityHost.module(UniTools::class.java)
        assertEquals(mapOf("success" to true), answer("showFileShare", """{"path":"${a.path}","title":"Send"}""", activityHost, share))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The wrapped send intent grants read access to its content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(false, answer("showFileShare", "{}", activityHost, share)["success"])
    }
}
