// Stand-in for the newer ad host (io.dcloud.ads.core): the listener types through which the host
// receives an adapter's show-time events.
package io.dcloud.ads.core.api;

import org.json.JSONObject;

public class AdLoader {
    public interface VideoAdInteractionListener {
        void onShow();
        void onClick();
        void onClose();
        void onVideoPlayEnd();
        void onSkip();
        void onShowError(int code, String message);
    }

    public interface FullScreenVideoAdInteractionListener extends VideoAdInteractionListener {
    }

    public interface InterstitialAdListener extends VideoAdInteractionListener {
    }

    public interface RewardVideoAdInteractionListener extends VideoAdInteractionListener {
        void onReward(JSONObject reward);
    }

    public interface SplashAdInteractionListener {
        void onShow();
        void onClick();
        void onSkip();
        void onClose();
        void onVideoPlayEnd();
        void onShowError(int code, String message);
    }
}
