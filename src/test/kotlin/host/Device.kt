/*
 * Holds the device state that both commands share. setUp runs once, before any activity or Host is
 * built; start, tap and idle then drive screens, while texts and shown read the view tree. Every
 * action that can post work ends with idle, which pumps the main looper with short real sleeps so
 * results from background threads get delivered. Views are found by resource id name first and by
 * exact visible text second.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.TempDirectory
import java.nio.file.Paths

/**
 * The device a run sees, for the start and host commands:
 * -Dstorage.root=<folder> is the mounted storage root (files made for the run are put there);
 * the app's folders, kept after the run; and the user's taps on a screen.
 */
object Device {
    fun setUp() {
        // what the run writes outlives the command: the app's folders lie in Robolectric's temp
        // folder, which is taken off the list of folders it deletes at exit
        TempDirectory::class.java.getDeclaredField("tempDirectoriesToDelete").apply { isAccessible = true }
            .let { (it.get(null) as MutableSet<*>).remove(RuntimeEnvironment.getTempDirectory()) }
        // Without storage.root, external storage stays as Robolectric sets it up. With it, the
        // folder is resolved to an absolute path and reported as mounted.
        System.getProperty("storage.root")?.let {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(it).toAbsolutePath())
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // the storage volume that all-files access is checked on
            ShadowEnvironment.addExternalDir("storage")
        }
    }

    /** Runs the main looper until the screen's background work (a folder scan) has come back. */
    fun idle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Starts the intent's activity as Android does: created, started, resumed. */
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get().also { idle() }

    /**
     * One tap: a view id name, or else the text shown on screen (the view that handles the tap:
     * the text's row or tab); "<id or text>=<text>" types the text into that box instead. Returns
     * false when the screen has no such view.
     */
    fun tap(activity: Activity, name: String): Boolean {
        // The part before "=" names the view, and with no "=" the whole name is used. For example,
        // "search=report" finds "search" and types "report" into it.
        val target = name.substringBefore("=")
        // getIdentifier returns 0 for an unknown name, so a plain text such as "Open" falls
        // through to the visible-text search.
        val id = activity.resources.getIdentifier(target, "id", activity.packageName)
        // An id that exists in the resources but isn't on this screen gives null from
        // findViewById, which also falls back to the text search.
        val view = (if (id != 0) activity.findViewById<View>(id) else null) ?: shown(activity, target) ?: return false
        // The view found must be an EditText; any other view makes the cast throw.
        if (name.contains("=")) {
            (view as EditText).setText(name.substringAfter("="))
        } else {
            // This walks up to the nearest ancestor with a click listener, so a label inside a
            // list row clicks the row. When no view up the chain has a listener, the matched view
            // itself is clicked.
            var clicked: View? = view
            while (clicked != null && !clicked.hasOnClickListeners()) clicked = clicked.parent as? View
            (clicked ?: view).performClick()
        }
        // The idle lets the click's posted work run before the caller reports on it.
        idle()
        return true
    }

    /** The view showing the text, on screen first (other pages of a pager lie beside it). */
    private fun shown(activity: Activity, text: String): View? {
        // The whole tree is collected depth-first, each parent before its children.
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // The match is on the full text exactly, and only among views that are shown, meaning
        // visible all the way up the tree.
        val matches = all(activity.window.decorView).filter { it is TextView && it.text.toString() == text && it.isShown }
        // When no match has a visible rectangle, the first match in tree order is used.
        return matches.firstOrNull { it.getGlobalVisibleRect(Rect()) } ?: matches.firstOrNull()
    }

    /** The texts the view shows, in tree order. */
    fun texts(view: View): List<String> {
        // An invisible or gone view hides its whole subtree.
        if (view.visibility != View.VISIBLE) return emptyList()
        // Blank texts are skipped; an EditText is a TextView, so text typed into it is listed as
        // well.
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
        return own + children
    }
}
