/*
 * Tests the file-picker module and its screens against files made under the external storage root.
 * storage runs before each test to mount the storage, list its volume and grant all-files access;
 * file writes a file of a given size, backdated by age milliseconds. Screen tests open the
 * picker's MainActivity with ParamEntity options, then read rows by walking the views of the page
 * on screen. Module tests go through Host and ChooseFilesModule: chooseFileAction starts the
 * picker for a result, Device taps views by name, and onActivityResult hands the result back so
 * the last host output holds the answer.
 */
package com.elrovex.choosefiles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import android.widget.VideoView
import app.choose.ui.FileListFragment
import com.drasanix.zhizidoc.MainPandora
import com.elrovex.choosefiles.fragment.ComUseFragment
import com.elrovex.choosefiles.fragment.CommonUseFragment
import com.elrovex.choosefiles.model.ParamEntity
import host.Device
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.elrovex.choosefiles.model.FileEntity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The module and the picker screens, with files made under the storage root. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root get() = Environment.getExternalStorageDirectory()

    @Before
    fun storage() {
        // a device's storage: mounted, with its volume listed (isExternalStorageManager reads it)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /**
     * age is subtracted from the current time: with ages 1000, 3000 and 5000, the first file is
     * the newest and the last the oldest, which sets up the newest-first checks.
     */
    private fun file(rel: String, size: Int = 1, age: Long = 0): File = File(root, rel).apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - age)
    }

    private fun idle() {
        // 40 rounds of idling with a 10 ms sleep, about 400 ms, give background folder scans time
        // to post their lists to the main thread.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun open(options: ParamEntity?): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        // With null options no extra_options extra is put, so the picker runs on its defaults.
        if (options != null) intent.putExtra("extra_options", options)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Depth-first with the parent before its children, so views come out in layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The view of the page on screen: the current tab's list, or the local-files page. */
    private fun page(a: Activity): View {
        val main = a.findViewById<ViewPager>(R.id.vp_main)
        // Starts from the outer pager's current page; when that page holds the inner vp_com_use
        // pager, it moves on to that pager's current page, so the result is the visible tab's
        // list.
        var fragment = (main.adapter as FragmentPagerAdapter).getItem(main.currentItem)
        val tabs = fragment.view!!.findViewById<ViewPager?>(R.id.vp_com_use)
        if (tabs != null) fragment = (tabs.adapter as FragmentPagerAdapter).getItem(tabs.currentItem)
        return fragment.view!!
    }

    /**
     * Only children a RecyclerView has laid out are taken, so rows lists the rows shown on screen,
     * in order.
     */
    private fun rowViews(a: Activity): List<View> = views(page(a)).filterIsInstance<RecyclerView>()
        .flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The names in the rows of the page on screen. */
    private fun rows(a: Activity): List<String> = rowViews(a).map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun tap(a: Activity, name: String) {
        rowViews(a).first { it.findViewById<TextView>(R.id.tv_name).text == name }.performClick()
        idle()
    }

    private fun tab(a: Activity, label: String) {
        // isShown skips same-labelled text views on pages that are not on screen.
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text == label && it.isShown }.performClick()
        idle()
    }

    @Test
    fun tabsListTheirFoldersNewestFirstAndSearchNarrows() {
        file("Download/WeiXin/report.pdf", age = 1000)
        file("Documents/notes.txt", age = 5000)
        file("Download/plan.doc", age = 3000)
        val picker = open(ParamEntity().apply { setMutilyMode(true) })
        // Newest first by age: report 1000, plan 3000, notes 5000; the WeiXin tab then narrows the
        // list to the file under Download/WeiXin.
        assertEquals(listOf("report.pdf", "plan.doc", "notes.txt"), rows(picker))
        tab(picker, "微信")
        assertEquals(listOf("report.pdf"), rows(picker))
        tab(picker, "所有")
        val search = views(page(picker)).filterIsInstance<EditText>().single()
        // Of the three names, only notes.txt contains "no"; clearing the search text brings all
        // three rows back.
        search.setText("no")
        idle()
        assertEquals(listOf("notes.txt"), rows(picker))
        search.setText("")
        idle()
        assertEquals(3, rows(picker).size)
    }

    /**
     * lazy, so tests that never touch the module never build MainPandora; each test instance
     * builds it at most once.
     */
    private val pandora by lazy { Robolectric.buildActivity(MainPandora::class.java).setup().get() }
    private val host by lazy { Host(pandora) }
    private val module by lazy { host.module(ChooseFilesModule::class.java) }

    /** chooseFileAction, then the taps on the picker it opened; the host hands its result back. */
    private fun choose(json: String, vararg taps: String): Any? {
        // The call waits at most 300 ms because its answer arrives only later, through
        // onActivityResult.
        host.call(module, "chooseFileAction", json, timeoutMs = 300)
        val started = shadowOf(pandora).nextStartedActivityForResult
        val picker = Device.start(started.intent)
        // Each tap must find its view; the tapped name is the assertion's message, and the picker
        // must have finished once the taps are done.
        taps.forEach { assertTrue(it, Device.tap(picker, it)) }
        assertTrue(picker.isFinishing)
        // The picker's result code and intent are passed to the module as if the activity had
        // returned, and the answer appears as the last host output.
        module.onActivityResult(started.requestCode, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return host.outputs.last().data
    }

    private fun callback(method: String, json: String): Any? = host.call(module, method, json).single().data

    @Test
    fun folderScanIsNewestFirstAndHonoursFileTypes() {
        val old = file("Download/old.pdf", age = 9000)
        // An upper-case extension in a subfolder still matches type pdf and skip.txt is left out;
        // new (age 1000) comes before old (age 9000).
        val new = file("Download/sub/new.PDF", age = 1000)
        file("Download/skip.txt")
        assertEquals(root.absolutePath, callback("getExternalStorageDirectory", "{}"))
        val res = callback("getFilesWithoutUiAsync", """{"fileTypes":["pdf"]}""") as Map<*, *>
        assertEquals("0", res["code"])
        assertEquals(listOf(new.path, old.path), (res["data"] as List<*>).map { (it as FileEntity).path })
    }

    @Test
    fun multiPickOfTwoIsSentWithItsCountOnTheButton() {
        val a = file("Documents/a.pdf", size = 3)
        val b = file("Download/b.doc", size = 5)
        host.call(module, "chooseFileAction", """{"isNeedDetail":true}""", timeoutMs = 300)
        val picker = Device.start(shadowOf(pandora).nextStartedActivityForResult.intent)
        Device.tap(picker, "a.pdf")
        Device.tap(picker, "b.doc")
        // The button shows the chosen count over the limit, here 30 since no maxNum is given.
        assertEquals("发送（2/30）", picker.findViewById<TextView>(R.id.btn_send).text)
        // The selected sizes add up to 3 + 5 = 8 bytes.
        assertEquals("8B", picker.findViewById<TextView>(R.id.tv_cur_selecteds).text)
        Device.tap(picker, "btn_send")
        // The module's REQUEST_CODE is passed directly rather than the started request code.
        module.onActivityResult(ChooseFilesModule.REQUEST_CODE, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val res = host.outputs.last().data as Map<*, *>
        assertEquals(listOf(a.path, b.path), res["data"])
        assertEquals(listOf(3L, 5L), (res["dataDetail"] as List<*>).map { (it as FileEntity).size })
    }

    @Test
    fun maxNumRefusesAFurtherPick() {
        val a = file("Documents/a.pdf")
        file("Documents/b.pdf")
        // With maxNum 1, tapping b.pdf after a.pdf shows the out-of-size toast, and send returns
        // only a.
        val res = choose("""{"maxNum":1}""", "a.pdf", "b.pdf", "btn_send") as Map<*, *>
        assertEquals(app.getString(R.string.lfile_OutSize), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(a.path), res["data"])
    }

    @Test
    fun selectAllTakesTheListedFilesUpToMaxNum() {
        listOf("a", "b", "c").forEach { file("Documents/$it.pdf") }
        val picker = open(ParamEntity().apply { setMutilyMode(true); setMaxNum(2) })
        val send = picker.findViewById<TextView>(R.id.btn_send)
        // Select-all with three listed files and maxNum 2 takes two and shows the out-of-size
        // toast; a second tap clears the selection back to 0.
        Device.tap(picker, "ib_selected_all")
        assertEquals("发送（2/2）", send.text)
        assertEquals(app.getString(R.string.lfile_OutSize), ShadowToast.getTextOfLatestToast())
        Device.tap(picker, "ib_selected_all")
        assertEquals("发送（0/2）", send.text)
    }

    @Test
    fun singlePickReturnsAtOnceAndBackCancels() {
        val a = file("Documents/a.pdf")
        assertEquals(listOf(a.path), (choose("""{"mutilyMode":false,"chooseMode":true}""", "a.pdf") as Map<*, *>)["data"])
        // Back on the toolbar answers code "1" with a cancel message and no data.
        assertEquals(mapOf("code" to "1", "msg" to "user canceled"), choose("{}", "toolbar_back"))
    }

    @Test
    fun pickerOpenedByTheAppsScreenSendsTheTappedFileBack() {
        val a = file("Documents/a.pdf")
        // This is the app's own screen, not the picker's MainActivity, which is why the name is
        // fully qualified.
        val main = Robolectric.buildActivity(com.drasanix.zhizidoc.MainActivity::class.java).setup().get()
        Device.tap(main, "selectFile")
        val started = shadowOf(main).nextStartedActivityForResult
        val picker = Device.start(started.intent)
        Device.tap(picker, "a.pdf")
        Device.tap(picker, "btn_send")
        // receiveResult delivers the picker's result to the app screen, and curFilePath must then
        // show the path.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(a.path, main.findViewById<TextView>(com.drasanix.zhizidoc.R.id.curFilePath).text.toString())
    }

    @Test
    fun localFilesPageBrowsesFolders() {
        file("Download/WeiXin/w.pdf")
        file("Download/d.txt")
        val picker = open(ParamEntity().apply { setMutilyMode(true); setPath(File(root, "Download").path) })
        // Page 1 of vp_main is the local-files page; setPath makes it start in Download, where the
        // folder WeiXin is listed before d.txt.
        picker.findViewById<ViewPager>(R.id.vp_main).currentItem = 1
        idle()
        assertEquals(listOf("WeiXin", "d.txt"), rows(picker))
        tap(picker, "WeiXin")
        assertEquals(listOf("w.pdf"), rows(picker))
        tap(picker, "w.pdf")
        // In multi mode, tapping a file here records it in the static
        // MainActivity.listSelectedFiles.
        assertEquals(listOf(File(root, "Download/WeiXin/w.pdf").path), MainActivity.listSelectedFiles)
    }

    private fun show(a: MainActivity, f: Fragment) = a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()

    /** Holds the folder scans of the pages below until open, and keeps what they threw. */
    class Gate {
        // open holds every scan until the test releases it; started reaches zero once both pages'
        // scans are running.
        val open = CountDownLatch(1)
        val started = CountDownLatch(2)
        val scans = CopyOnWriteArrayList<Thread>()
        val failures = CopyOnWriteArrayList<Throwable>()
        // Each scan registers its thread with a handler that keeps anything it throws, counts down
        // started, then blocks on open before scanning, so the scan always outlives the page.
        fun <T> held(scan: () -> T): T {
            scans += Thread.currentThread().apply { setUncaughtExceptionHandler { _, e -> failures += e } }
            started.countDown()
            open.await()
            return scan()
        }
    }
    /**
     * findFiles wraps the parent's own scan in the gate, so only the timing changes.
     */
    class HeldList(private val gate: Gate) : FileListFragment() { override fun findFiles(): List<File> = gate.held { super.findFiles() } }
    /**
     * The common-use page is built with the "@/Documents" path list, and its getFileList scan is
     * held the same way.
     */
    class HeldComUse(private val gate: Gate) : ComUseFragment(arrayListOf("@/Documents")) { override fun getFileList(): List<File> = gate.held { super.getFileList() } }

    @Test
    fun pagesLeftBeforeTheirScanEndsDoNotCrash() {
        val gate = Gate()
        val picker = open(null)
        val pages = listOf(HeldList(gate), HeldComUse(gate))
        pages.forEach { show(picker, it) }
        // Waits up to 5 s until both scans are held, so the pages are removed while their scans
        // are still pending.
        assertTrue(gate.started.await(5, TimeUnit.SECONDS))
        // Both pages go in one commit, and only then are the scans released to finish with no page
        // attached.
        picker.supportFragmentManager.beginTransaction().apply { pages.forEach { remove(it) } }.commitNow()
        gate.open.countDown()
        // Each scan thread gets up to 5 s to end; an empty failures list means no scan thread
        // threw after its page had gone.
        gate.scans.forEach { it.join(5000) }
        assertEquals(emptyList<Throwable>(), gate.failures)
    }

    @Test
    fun tabPageMadeAgainKeepsOnePagePerTabAndColoursItsOwnTabs() {
        val picker = open(null)
        val tabs = CommonUseFragment()
        show(picker, tabs)
        idle()
        // Detaching and attaching again makes the tab page build its view a second time.
        picker.supportFragmentManager.beginTransaction().detach(tabs).commitNow()
        picker.supportFragmentManager.beginTransaction().attach(tabs).commitNow()
        idle()
        // After the rebuild the pager still holds four pages, one per tab, rather than a
        // duplicated set.
        assertEquals(4, tabs.viewPager.adapter!!.count)
        val blue = app.getColor(R.color.text_blue01)
        fun colour(label: String) = views(tabs.view!!).filterIsInstance<TextView>().single { it.text == label }.currentTextColor
        // The selected tab's label is blue; after moving to item 1, that tab turns blue and the
        // first one goes black.
        assertEquals(blue, colour("所有"))
        tabs.viewPager.currentItem = 1
        assertEquals(listOf(blue, app.getColor(R.color.text_black01)), listOf(colour("本应用"), colour("所有")))
    }

    @Test
    fun videoPreviewPlaysTheGivenPath() {
        val clip = file("Movies/clip.mp4")
        val intent = Intent(app, VideoPreviewActivity::class.java).putExtra("extra_data", clip.path)
        val screen = Robolectric.buildActivity(VideoPreviewActivity::class.java, intent).setup().get()
        // The VideoView's path must equal the extra_data path given in the intent.
        assertEquals(clip.path, shadowOf(screen.findViewById<VideoView>(R.id.vv_play)).videoPath)
    }
}
