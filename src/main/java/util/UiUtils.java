/*
 * Keyboard helpers that do nothing, or answer false, when there is no focused view, activity or
 * input service, plus the local broadcast that reports a changed file selection.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class UiUtils {
    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            // The input manager needs the focused view's window token to hide the keyboard, so
            // with no focused view nothing is hidden.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Whether the keyboard is serving this box. */
    public static boolean isSoftInputShown(Activity activity, EditText editText) {
        InputMethodManager imm = activity == null ? null : (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.isActive(editText);
    }

    /**
     * Tells MainActivity (its FileSelectedBroadcastReceiver) that the selection changed. The list
     * itself travels in the local broadcast, so the activity keeps the same instance the lists'
     * adapters hold.
     */
    public static void updateSelectedCount(List<String> selected, Activity activity) {
        if (activity == null) {
            // Without an activity there is no LocalBroadcastManager to send through, so nothing is
            // sent.
            return;
        }
        Intent intent = new Intent("receiver_action_data_callback");
        // putStringArrayListExtra accepts only an ArrayList, so any other List is copied first.
        intent.putStringArrayListExtra("extra_data", selected instanceof ArrayList ? (ArrayList<String>) selected : new ArrayList<>(selected));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
