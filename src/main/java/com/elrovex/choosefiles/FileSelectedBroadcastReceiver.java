/*
 * Receives broadcasts with the action receiver_action_data_callback and hands their extra_data
 * string list to the registered listener.
 */
package com.elrovex.choosefiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class FileSelectedBroadcastReceiver extends BroadcastReceiver {
    /**
     * Public and settable; while it is null, broadcasts are dropped.
     */
    public OnDataChangedListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("receiver_action_data_callback")) {
            if (listener != null) {
                // A broadcast lacking the extra_data list is ignored.
                if (intent.getStringArrayListExtra("extra_data") != null) {
                    listener.onDataChanged(intent.getStringArrayListExtra("extra_data"));
                }
            }
        }
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    public interface OnDataChangedListener {
        void onDataChanged(List<String> data);
    }
}
