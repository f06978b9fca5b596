/*
 * Checks that the preview module and the FilePreview activity open a document in another app
 * through a content URI. Apps are registered with Robolectric's shadow package manager. Each
 * started Intent is read back from the shadow application to see which package and activity it
 * names.
 */
package com.drasanix.docprev

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.core.content.FileProvider
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniDocPrevTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val prev = host.module(UniDocPrev::class.java)
    /**
     * Only needs to exist in filesDir, the root the provider serves; the tests look at the Intent
     * it is opened with, not at its content.
     */
    private val doc = File(app.filesDir, "doc.pdf").apply { writeText("%PDF-1.4") }

    /**
     * The map is private, so it is reached by reflection and emptied for each test instance so the
     * provider rebuilds its roots from this test's app.
     */
    init {
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Registers an enabled package with the shadow package manager; with launcher, it also answers
     * MAIN/LAUNCHER queries for that package with an activity named pkg.Main.
     */
    private fun install(pkg: String, launcher: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
        })
        if (launcher) {
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        }
    }

    private fun preview(): Intent {
        val out = host.call(prev, "preview", """{"path":"${doc.path}"}""").single().data as Map<*, *>
        assertEquals(out.toString(), true, out["success"])
        // Takes the next started Intent off the shadow's queue, so each preview call is read in
        // turn.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun previewViewsTheFileThroughTheFileProvider() {
        val started = preview()
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The fileprovider authority maps filesDir to the files path, so doc.pdf becomes
        // files/doc.pdf.
        assertEquals("content://com.drasanix.zhizidoc.fileprovider/files/doc.pdf", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // With no component set, the view Intent is left for the system to resolve.
        assertNull(started.component)
    }

    @Test
    fun previewPrefersTheBrandsOfficeAppThenTheBrowser() {
        ShadowBuild.setBrand("Redmi")
        // With only the first package installed, preview targets its pdf_reader activity; once the
        // package matched to the brand set above is installed, it takes precedence.
        install("com.UCMobile")
        assertEquals("com.UCMobile.pdf_reader", preview().component!!.className)
        install("cn.wps.moffice_eng.xiaomi.lite")
        val brand = preview().component!!
        assertEquals("cn.wps.moffice_eng.xiaomi.lite", brand.packageName)
        assertEquals("cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity", brand.className)
    }

    @Test
    fun previewAnswersAnErrorForNoPathOrAMissingFile() {
        // first rather than single: only the first message is checked when the path is missing.
        val none = host.call(prev, "preview", "{}").first().data as Map<*, *>
        assertEquals(false, none["success"])
        val missing = host.call(prev, "preview", """{"path":"${app.filesDir}/none.pdf"}""").single().data as Map<*, *>
        assertEquals("file not exist!", missing["errMsg"])
    }

    @Test
    fun filePreviewOpensTheFileInTheOfficeAppElseAnotherAppAndLeaves() {
        val intent = Intent(app, FilePreview::class.java).putExtra("filePath", doc.path).putExtra("title", "Doc")
        // setup runs the activity through its start-up; it starts the viewer and finishes at once.
        val first = Robolectric.buildActivity(FilePreview::class.java, intent).setup().get()
        assertTrue(first.isFinishing)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.drasanix.zhizidoc.fileprovider/files/doc.pdf", view.data.toString())

        // Once the package installed here has a launcher activity, FilePreview targets it by
        // package, asks for OpenMode ReadOnly and passes the same content URI.
        install("cn.wps.moffice_eng", launcher = true)
        Robolectric.buildActivity(FilePreview::class.java, intent).setup()
        val wps = shadowOf(app).nextStartedActivity
        assertEquals("cn.wps.moffice_eng", wps.component!!.packageName)
        assertEquals("ReadOnly", wps.getStringExtra("OpenMode"))
        assertEquals(view.data, wps.data)
    }
}
