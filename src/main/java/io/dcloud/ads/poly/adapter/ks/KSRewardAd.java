/*
 * Adapts the kwad SDK's rewarded video to the DCloud ad loader contract. load() builds a KsScene
 * from the numeric slot id and requests one ad, and the SDK answers through this object's load
 * callbacks. show() then hands the stored ad to the SDK for playback. The same object is
 * registered as the ad's interaction listener, so playback, click, reward and close events arrive
 * here and are passed to the listener set by setRewardVideoAdInteractionListener. State lives in
 * the loaded ad and in the shown and clicked flags kept by BaseAdLoader, and load must succeed
 * before show can pass its checks.
 */
package io.dcloud.ads.poly.adapter.ks;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.RewardVideoAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KSRewardAd extends BaseAdLoader implements RewardVideoAd, KsLoadManager.RewardVideoAdListener, KsRewardVideoAd.RewardAdInteractionListener {

    /**
     * Holds the first ad from the last successful load and stays null until onRewardVideoAdLoad
     * receives a non-empty list; isValid and both bidding methods check it before use.
     */
    public KsRewardVideoAd rewardVideoAd;
    public AdLoader.RewardVideoAdInteractionListener rewardInteractionListener;

    public KSRewardAd(DCloudAdSlot adSlot, Activity act) {
        super(adSlot, act);
    }


    @Override
    public void init(Activity act, String appId, String secret) {
        KSInit.getInstance().init(act, appId);
    }

    @Override
    public String getType() {
        return "ks";
    }

    /**
     * An ad is playable only while it is loaded, still enabled by the SDK and not yet shown, so
     * once onVideoPlayStart sets the shown flag the same instance reports invalid.
     */
    @Override
    public boolean isValid() {
        return rewardVideoAd != null && rewardVideoAd.isAdEnable() && !isShow();
    }

    @Override
    public void load() {

        String adId = getSlotId();
        if (TextUtils.isEmpty(adId)) {
            loadFail(-9999, "");
            return;
        }
        // The slot id must parse to a positive long: "12345" gives 12345, while "abc" throws,
        // leaves pos at 0 and fails like an empty id, and "-5" parses but is rejected below.
        long pos = 0;
        try {
            pos = Long.parseLong(adId);
        } catch (Exception e) {

        }
        if (pos <= 0) {
            loadFail(-9999, "");
            return;
        }
        // Requests a single ad, which fits onRewardVideoAdLoad keeping only the first list entry.
        KsScene.Builder builder = new KsScene.Builder(pos).adNum(1);
        // The user id and extra string go to the SDK as reward callback data under the keys
        // thirdUserId and extraData, and the map is attached only if at least one of them is
        // non-empty.
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(getSlot().getUserId())) {
            map.put("thirdUserId", getSlot().getUserId());
        }
        if (!TextUtils.isEmpty(getSlot().getExtra())) {
            map.put("extraData", getSlot().getExtra());
        }
        if (map.size() > 0) {
            builder.rewardCallbackExtraData(map);
        }
        KsScene kss = builder.build();
        KsAdSDK.getLoadManager().loadRewardVideoAd(kss, this);
    }

    @Override
    public void onError(int code, String msg) {
        loadFail(code, msg);
    }

    public void onRequestResult(int adNumber) {
    }

    @Override
    public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> adList) {
        if (adList != null && adList.size() > 0) {
            rewardVideoAd = adList.get(0);
            // Registering this object before loadSuccess means interaction events for the stored
            // ad reach the forwarding methods below.
            rewardVideoAd.setRewardAdInteractionListener(this);
            // The SDK's eCPM is recorded for the bidding step that later calls biddingSuccess or
            // biddingFail.
            setBiddingECPM(rewardVideoAd.getECPM());
            loadSuccess();
        } else {
            loadFail(-40003, AdErrorUtil.getErrorMsg(200000));
        }
    }

    @Override
    public void onRewardVideoResult(@Nullable List<KsRewardVideoAd> adList) {

    }

    @Override
    public void setRewardVideoAdInteractionListener(AdLoader.RewardVideoAdInteractionListener listener) {
        this.rewardInteractionListener = listener;
    }

    @Override
    public void show(@NonNull Activity act) {

        // Checks run in order: already shown, missing activity, then isValid. Because isValid also
        // rejects shown ads, the first check only makes a repeat show report its own error code
        // instead of the invalid-ad code.
        if (isShow()) {
            if (rewardInteractionListener != null) {
                rewardInteractionListener.onShowError(-5006, AdErrorUtil.getErrorMsg(-5006));
            }
            return;
        }

        if (act == null) {
            if (rewardInteractionListener != null) {
                rewardInteractionListener.onShowError(-5014, AdErrorUtil.getErrorMsg(-5014));
            }
            return;
        }
        if (!isValid()) {
            if (rewardInteractionListener != null) {
                rewardInteractionListener.onShowError(-5008, AdErrorUtil.getErrorMsg(-5008));
            }
            return;
        }

        // Playback is landscape whenever the slot orientation is anything other than 1.
        rewardVideoAd.showRewardVideoAd(act, new KsVideoPlayConfig.Builder().showLandscape(getSlot().getOrientation() != 1).build());
    }

    @Override
    public void onExtraRewardVerify(int extraRewardType) {

    }

    @Override
    public void onPageDismiss() {
        if (rewardInteractionListener != null) {
            rewardInteractionListener.onClose();
        }
    }

    @Override
    public void onVideoPlayError(int code, int verifyCode) {
        if (rewardInteractionListener != null) {
            // Message example: code 3 and verifyCode 7 give "type:kscode:3;message:7".
            rewardInteractionListener.onShowError(-5100, "type:" + getType() + "code:" + code + ";message:" + verifyCode);
        }
    }

    @Override
    public void onVideoPlayEnd() {
        if (rewardInteractionListener != null) {
            rewardInteractionListener.onVideoPlayEnd();
        }
    }

    @Override
    public void onVideoSkipToEnd(long playDuration) {

    }

    @Override
    public void onVideoPlayStart() {
        // Marking the ad shown here, at playback start rather than in show(), is what makes
        // isValid and show reject later attempts.
        setShow();
        if (rewardInteractionListener != null) {
            rewardInteractionListener.onShow();
        }
    }

    @Override
    public void onAdClicked() {
        setClick();
        if (rewardInteractionListener != null) {
            rewardInteractionListener.onClick();
        }
    }

    @Override
    public void onRewardStepVerify(int taskType, int currentTaskStatus) {

    }

    @Override
    public void onRewardVerify() {
        if (rewardInteractionListener != null) {
            // The reward payload is a JSON object holding only the provider name, for example
            // {"provider":"ks"}, and it is built only when a listener is set.
            JSONObject json = new JSONObject();
            try {
                json.put("provider", getType());
            } catch (JSONException e1) {
            }
            rewardInteractionListener.onReward(json);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void biddingSuccess(int winnerCpm, int lossCpm) {
        // After the base bookkeeping, a win passes lossCpm to the SDK as this ad's bid price.
        super.biddingSuccess(winnerCpm, lossCpm);
        if (rewardVideoAd != null) {
            rewardVideoAd.setBidEcpm(lossCpm);
        }
    }

    @Override
    public void biddingFail(int winnerCpm, int lossCpm) {
        // On a lost auction the SDK receives an exposure-failed report carrying the winning eCPM;
        // nothing is sent if no ad was loaded.
        super.biddingFail(winnerCpm, lossCpm);
        if (rewardVideoAd != null) {
            AdExposureFailedReason adFailedReason = new AdExposureFailedReason();
            adFailedReason.winEcpm = winnerCpm;
            rewardVideoAd.reportAdExposureFailed(2, adFailedReason);
        }
    }
}
