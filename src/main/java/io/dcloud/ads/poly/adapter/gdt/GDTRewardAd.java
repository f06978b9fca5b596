/*
 * Loads and shows a rewarded video from the ad SDK. load can attach server-side verification
 * options built from the slot's user ID and extra string, then creates the SDK object and fetches
 * the ad. Load success is reported only once the video is cached, together with its eCPM. show
 * checks the entry's state before playing, and exposure, click, reward, completion and close
 * callbacks go to the reward listener. onError uses getAdStatus() to decide whether a failure
 * belongs to loading or to showing.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.RewardVideoAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GDTRewardAd extends BaseAdLoader implements RewardVideoAd, RewardVideoADListener {

    public AdLoader.RewardVideoAdInteractionListener rewardListener;
    public RewardVideoAD rewardVideoAd;

    public GDTRewardAd(DCloudAdSlot adSlot, Activity activity) {
        super(adSlot, activity);
    }

    @Override
    public void init(Activity activity, String appId, String secret) {
        GDTInit.getInstance().init(activity, appId);
    }

    @Override
    public void load() {
        // The builder stays null when both the user ID and the extra string are empty, and then no
        // verification options are set.
        ServerSideVerificationOptions.Builder builder = null;
        if (!TextUtils.isEmpty(getSlot().getUserId())) {
            builder = new ServerSideVerificationOptions.Builder();
            builder.setUserId(getSlot().getUserId());
        }
        if (!TextUtils.isEmpty(getSlot().getExtra())) {
            if (builder == null) {
                builder = new ServerSideVerificationOptions.Builder();
            }
            // The extra string is wrapped in a JSON object before it is sent as custom data; for
            // example, extra "abc" becomes {"extra":"abc"}.
            JSONObject extra = new JSONObject();
            try {
                extra.put("extra", getSlot().getExtra());
            } catch (JSONException e) {
                //ignore
            }
            builder.setCustomData(extra.toString());
        }
        // A new SDK object replaces any earlier one on every load.
        rewardVideoAd = new RewardVideoAD(getActivity(), getSlotId(), this);
        if (builder != null) {
            rewardVideoAd.setServerSideVerificationOptions(builder.build());
        }
        rewardVideoAd.loadAD();
    }

    @Override
    public void setRewardVideoAdInteractionListener(AdLoader.RewardVideoAdInteractionListener videoAdListener) {
        this.rewardListener = videoAdListener;
    }

    @Override
    public void show(@NonNull Activity activity) {
        // show refuses in this order: already shown gives -5006, a null activity gives -5014, and
        // an invalid ad gives -5008.
        if (isShow()) {
            if (rewardListener != null) {
                int errorCode = -5006;
                rewardListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
            return;
        }
        if (activity == null) {
            if (rewardListener != null) {
                int errorCode = -5014;
                rewardListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
            return;
        }
        if (isValid()) {
            rewardVideoAd.showAD(activity);
        } else {
            if (rewardListener != null) {
                int errorCode = -5008;
                rewardListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
        }
    }

    @Override
    public boolean isValid() {
        // Becomes false after exposure, so one loaded ad is shown at most once.
        return rewardVideoAd != null && rewardVideoAd.isValid() && !isShow();
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public void biddingFail(int costEcpm, int adType) {
        super.biddingFail(costEcpm, adType);
        if (rewardVideoAd != null) {
            int lossReason;
            // Same mapping as the other loaders: status 1 gives loss reason 1, any other status
            // gives 10001.
            if (getAdStatus() == 1) {
                lossReason = 1;
            } else {
                lossReason = 10001;
            }
            rewardVideoAd.sendLossNotification(costEcpm, lossReason, "");
        }
    }

    @Override
    public void biddingSuccess(int costEcpm, int adType) {
        super.biddingSuccess(costEcpm, adType);
        if (rewardVideoAd != null) {
            rewardVideoAd.sendWinNotification(costEcpm);
        }
    }

    /**
     * Nothing is released here; the SDK object stays in place until the next load replaces it.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void onADLoad() {
        //广告加载出来后会走这个回调
    }

    @Override
    public void onVideoCached() {
        //广告视频已缓存，此时拉取广告素材和缓存成功
        if (rewardVideoAd != null) {
            // Recording the eCPM before loadSuccess means the bid price can be read when success
            // is handled.
            setBiddingECPM(rewardVideoAd.getECPM());
        }
        // Success waits for the cached video rather than for onADLoad, so a later show plays an ad
        // whose video is already cached.
        loadSuccess();
    }

    @Override
    public void onADShow() {

    }

    @Override
    public void onADExpose() {
        // setShow runs before onShow, so isValid returns false from this point on.
        setShow();
        if (rewardListener != null) {
            rewardListener.onShow();
        }
    }

    @Override
    public void onReward(Map<String, Object> map) {
        if (rewardListener != null) {
            // The reward payload names the provider and the SDK's transId; for example, a map
            // holding transId 42 gives {"provider":"gdt","transId":"42"}, and a null map or a
            // missing key gives an empty transId.
            JSONObject json = new JSONObject();
            try {
                json.put("provider", getType());
                json.put("transId", map != null && map.containsKey("transId") ? String.valueOf(map.get("transId")) : "");
            } catch (JSONException e) {
                //ignore
            }
            rewardListener.onReward(json);
        }
    }

    @Override
    public void onADClick() {
        setClick();
        if (rewardListener != null) {
            rewardListener.onClick();
        }
    }

    @Override
    public void onVideoComplete() {
        if (rewardListener != null) {
            rewardListener.onVideoPlayEnd();
        }
    }

    @Override
    public void onADClose() {
        if (rewardListener != null) {
            rewardListener.onClose();
        }
    }

    @Override
    public void onError(AdError adError) {
        // A getAdStatus() of 1 sends the error to the listener as show error -5100 with a composed
        // message; any other status reports it through loadFail with the SDK's code.
        if (getAdStatus() == 1) {
            if (rewardListener != null) {
                rewardListener.onShowError(-5100, "type:" + getType() + "code:" + adError.getErrorCode() + ";message:" + adError.getErrorMsg());
            }
        } else {
            loadFail(adError.getErrorCode(), adError.getErrorMsg());
        }
    }
}
