/*
 * Holds back every single click by the double-tap timeout, posted on the main looper.
 * pendingSingle is the only state: it is set while a first click waits and cleared when that click
 * fires or a second click cancels it.
 */
package click

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration

/**
 * A click listener that tells a single tap from a double tap: a first click waits for the
 * double-tap timeout; a second click within it makes a double click instead.
 */
open class DoubleClickListener(private val callback: DoubleClickCallback) : View.OnClickListener {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingSingle: Runnable? = null

    override fun onClick(v: View?) {
        val single = pendingSingle
        if (single != null) {
            // Cancelling the waiting runnable keeps a double click from also firing onSingleClick.
            handler.removeCallbacks(single)
            pendingSingle = null
            callback.onDoubleClick(v)
            return
        }
        val next = Runnable {
            // Cleared first, so a click after the timeout starts a new pair.
            pendingSingle = null
            callback.onSingleClick(v)
        }
        pendingSingle = next
        handler.postDelayed(next, ViewConfiguration.getDoubleTapTimeout().toLong())
    }
}
