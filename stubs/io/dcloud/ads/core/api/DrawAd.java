// Stand-in for the newer ad host (io.dcloud.ads.core): the draw (full-screen video feed) format,
// whose listener also hears the video's start, pause, resume and end.
package io.dcloud.ads.core.api;

import io.dcloud.ads.core.module.FeedAdEntry;

public interface DrawAd {
    interface DrawAdListener extends FeedAdEntry.FeedAdListener {
        void onStart();
        void onPause();
        void onResume();
        void onEnd();
    }
}
