/*
 * Both methods receive the clicked view just as DoubleClickListener got it.
 */
package click

import android.view.View

/**
 * Told apart by DoubleClickListener: one tap, or two taps within the double-tap timeout.
 */
interface DoubleClickCallback {
    fun onDoubleClick(v: View?)
    fun onSingleClick(view: View?)
}
