// Stand-in for the uni-app host's page instance: the context it runs in and the global events
// that modules fire to the JS side. The host command listens to those events.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    public interface GlobalEventListener {
        void onGlobalEvent(String name, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener listener;

    public UniSDKInstance(Context context, GlobalEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (listener != null) {
            listener.onGlobalEvent(eventName, params);
        }
    }
}
