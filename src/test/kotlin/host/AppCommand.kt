/*
 * Drives one app session from system properties. It builds a launch intent, fills in the action,
 * type, extras and stream URIs, starts the activity through Device, then prints the screen's texts
 * and saves a PNG of it. Each listed click goes through Device.tap, the main looper is pumped for
 * the wait time, and report prints what the tap caused: activities started, a canned RESULT_OK
 * answer, toasts, dialogs and finishing. The shadow getters in report remove each pending start as
 * they return it, so repeated reports print a start only once.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import com.alibaba.fastjson.JSON
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs the app as Android does (the manifest's application, then an
 * activity created, started and resumed), prints the screen's visible texts and saves a PNG of
 * it under target/. Not a test: surefire runs it only when named with -Dtest.
 *   [-Dapp.activity=<class>] (default: the launcher) [-Dapp.action=<action>] [-Dapp.type=<mime>]
 *   [-Dapp.extras=<json object>] [-Dapp.streams=<file>,<file>] [-Dapp.clicks=<view id or text>,...]
 *   [-Dstorage.root=<folder>] (see Device)
 *   [-Dapp.result=<json object: extras of the RESULT_OK answer to an activity started for result>]
 *   [-Dapp.wait=<ms the main looper keeps running after each click, for background work>]
 *   [-Dapp.log=true: prints the app's log]
 */
@RunWith(RobolectricTestRunner::class)
class AppCommand {
    /**
     * Nothing here asserts; the annotation only lets the Robolectric runner supply the Android
     * environment.
     */
    @Test
    fun run() {
        // The log stream is set before the app starts, so the app's startup log lines are printed
        // too.
        if (System.getProperty("app.log") == "true") ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Storage is set up before the intent is built and the activity starts, so the storage is
        // mounted when the app first looks at it.
        Device.setUp()
        // An explicit class name wins; otherwise the manifest's launcher intent is used, and the
        // !! ends the run when the package declares none.
        val intent = System.getProperty("app.activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("app.action")?.let { intent.action = it }
        System.getProperty("app.type")?.let { intent.type = it }
        // Each top-level JSON value becomes one extra. Ints, longs and booleans keep their type,
        // and anything else is stored as its toString(), with a JSON null stored as a null String.
        // For example, {"n":3,"on":true,"name":"a"} gives an Int 3, a Boolean true and the String
        // "a".
        System.getProperty("app.extras")?.let { extras ->
            JSON.parseObject(extras).forEach { (k, v) ->
                when (v) {
                    is Int -> intent.putExtra(k, v)
                    is Long -> intent.putExtra(k, v)
                    is Boolean -> intent.putExtra(k, v)
                    else -> intent.putExtra(k, v?.toString())
                }
            }
        }
        // Paths are made absolute before Uri.fromFile, so relative paths resolve against the
        // directory the run started in.
        System.getProperty("app.streams")?.let { streams ->
            val uris = streams.split(",").map { Uri.fromFile(File(it).absoluteFile) }
            // A single file goes in as one Uri, the ACTION_SEND shape. Two or more files, or an
            // ACTION_SEND_MULTIPLE intent even with one file, go in as an ArrayList of Uris under
            // the same key.
            if (uris.size == 1 && intent.action != Intent.ACTION_SEND_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
        }
        // Device.start returns after the activity is resumed and the looper has been idled, so
        // show sees the first settled screen.
        val activity = Device.start(intent)
        show(activity)
        // Blank entries are dropped, so "a,,b" or a trailing comma never taps an empty name;
        // clicks is null when the property is absent.
        val clicks = System.getProperty("app.clicks")?.split(",")?.filter { it.isNotBlank() }
        // A name that matches no view is printed rather than ending the run, and the loop goes on
        // to the next name.
        clicks?.forEach { idName ->
            println("click $idName" + if (!Device.tap(activity, idName)) ": no such view" else "")
            // When app.wait is unset, until equals now and the loop below is skipped, leaving only
            // the idle that tap already did; a value that isn't a number throws here.
            val until = System.currentTimeMillis() + (System.getProperty("app.wait")?.toLong() ?: 0L)
            // This wait is wall-clock time, not Robolectric's clock: the looper is pumped over and
            // over, so work that background threads post back gets run as they finish.
            while (System.currentTimeMillis() < until) {
                Device.idle()
            }
            // Reporting after each click ties the starts, toasts and dialogs to the click that
            // caused them.
            report(activity)
        }
        // This final report also covers a run with no clicks, printing whatever the launch itself
        // started or showed.
        report(activity)
        // The screen is redrawn only when clicks may have changed it, and not for an activity that
        // is already finishing.
        if (!clicks.isNullOrEmpty() && !activity.isFinishing) show(activity)
    }

    private fun report(activity: Activity) {
        val forResult = shadowOf(activity).nextStartedActivityForResult
        // A start for result is also on the plain list: both are taken, so it's reported once.
        val started = shadowOf(activity).nextStartedActivity
        if (started != null) {
            println("started: " + (started.component?.className ?: started.action) + " " + describe(started))
        }
        val result = System.getProperty("app.result")
        // The answer is sent only when app.result is set and the request code isn't negative,
        // because a negative code expects no result. The answer goes back on the intent the
        // activity started.
        if (forResult != null && forResult.requestCode >= 0 && result != null) {
            val data = Intent()
            // JSON arrays become string ArrayList extras, element by element; every other value is
            // stored as its string. For example, {"paths":["a","b"],"n":1} gives the list [a, b]
            // and the String "1".
            JSON.parseObject(result).forEach { (k, v) ->
                if (v is List<*>) data.putStringArrayListExtra(k, ArrayList(v.map { it.toString() }))
                else data.putExtra(k, v.toString())
            }
            println("answered: " + describe(data))
            // receiveResult hands the data to the activity's onActivityResult with the request
            // code recorded for that intent; the idle lets the app's handling run before the rest
            // of the report.
            shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, data)
            Device.idle()
        }
        // Only the latest toast is printed; the reset keeps the next report from printing it
        // again.
        ShadowToast.getLatestToast()?.let {
            println("toast: " + ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        // The dialog is not cleared, so one that stays open is printed again at every report.
        ShadowDialog.getLatestDialog()?.let { dialog ->
            if (dialog.isShowing) {
                println("dialog: " + Device.texts(dialog.window!!.decorView).joinToString(" | "))
            }
        }
        // The result shown is whatever setResult left on the activity, with its extras.
        if (activity.isFinishing) {
            println("finished: " + activity.javaClass.name + (shadowOf(activity).resultIntent?.let { " result: " + describe(it) } ?: ""))
        }
    }

    /**
     * Extras are listed as {key=value, ...}, and an intent without extras gives an empty string;
     * the action and data are not part of it.
     */
    private fun describe(intent: Intent): String {
        val extras = intent.extras ?: return ""
        return extras.keySet().joinToString(", ", "{", "}") { "$it=${extras.get(it)}" }
    }

    private fun show(activity: Activity) {
        // Lets the clock run on a little, so the screen's layout and drawing frames run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val root = activity.window.decorView
        println("screen: " + activity.javaClass.name)
        Device.texts(root).forEach { println("  $it") }
        // A view that hasn't been laid out has zero width or height, which createBitmap rejects;
        // coercing to 1 gives a 1×1 image instead.
        val width = root.width.coerceAtLeast(1)
        val height = root.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is named by the activity's simple name, so a second show of the same activity
        // overwrites it; target/ is relative to the working directory and must already exist.
        val out = File("target/screen-${activity.javaClass.simpleName}.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: " + out.absolutePath)
    }
}
