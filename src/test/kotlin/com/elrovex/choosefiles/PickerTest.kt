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
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.elrovex.choosefiles.model.ParamEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** The picker screen with files made under the storage root. */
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

    private fun file(rel: String, size: Int = 1, age: Long = 0): File = File(root, rel).apply {
        parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - age)
    }

    private fun idle() {
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    private fun open(options: ParamEntity?): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        if (options != null) intent.putExtra("extra_options", options)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun shown(v: View): Boolean = v.isShown

    /** The view of the page on screen: the current tab's list, or the local-files page. */
    private fun page(a: Activity): View {
        val main = a.findViewById<ViewPager>(R.id.vp_main)
        var fragment = (main.adapter as FragmentPagerAdapter).getItem(main.currentItem)
        val tabs = fragment.view!!.findViewById<ViewPager?>(R.id.vp_com_use)
        if (tabs != null) fragment = (tabs.adapter as FragmentPagerAdapter).getItem(tabs.currentItem)
        return fragment.view!!
    }

    private fun rowViews(a: Activity): List<View> = views(page(a)).filterIsInstance<RecyclerView>()
        .flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The names in the rows of the page on screen. */
    private fun rows(a: Activity): List<String> = rowViews(a).map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun tap(a: Activity, name: String) {
        rowViews(a).first { it.findViewById<TextView>(R.id.tv_name).text == name }.performClick()
        idle()
    }

    private fun tab(a: Activity, label: String) {
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text == label && shown(it) }.performClick()
        idle()
    }

    @Test
    fun tabsListTheirFoldersNewestFirstAndSearchNarrows() {
        file("Download/WeiXin/report.pdf", age = 1000)
        file("Documents/notes.txt", age = 5000)
        file("Download/plan.doc", age = 3000)
        val picker = open(ParamEntity().apply { setMutilyMode(true) })
        assertEquals(listOf("report.pdf", "plan.doc", "notes.txt"), rows(picker))
        tab(picker, "微信")
        assertEquals(listOf("report.pdf"), rows(picker))
        tab(picker, "所有")
        val search = views(page(picker)).filterIsInstance<EditText>().single()
        search.setText("no")
        idle()
        assertEquals(listOf("notes.txt"), rows(picker))
        search.setText("")
        idle()
        assertEquals(3, rows(picker).size)
    }
}
