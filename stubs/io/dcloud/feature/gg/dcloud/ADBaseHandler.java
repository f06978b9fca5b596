// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): a provider's splash handler: loads a splash for the ad id, shows it in the container and
// reports to the host's listener.
package io.dcloud.feature.gg.dcloud;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class ADBaseHandler {
    public interface SplashListener {
        void onShow();
        void onClick();
        void onClose();
        void onError(int code, String message);
    }

    public abstract void pullSplash(Activity activity, String adpid, ViewGroup container, SplashListener listener);
}
