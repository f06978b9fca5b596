/*
 * A full-size FrameLayout is put into the activity's content to hold ad views, and every callback
 * is added as one line to events. Both entry points set up from opts, start the load, then call
 * pump, which runs main-looper tasks one at a time and, after each, tries the click and dislike
 * taps on AdSim.current. runAdapter chooses the feed path or the loader path from the class's
 * type; runModule chooses by method name, and finally emits the point-time commits recorded during
 * the run.
 */
package host

import adsim.AdSim
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADListener
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError
import io.dcloud.ads.core.api.AdLoader
import io.dcloud.ads.core.api.DrawAd
import io.dcloud.ads.core.api.FullScreenVideoAd
import io.dcloud.ads.core.api.InterstitialAd
import io.dcloud.ads.core.api.RewardVideoAd
import io.dcloud.ads.core.api.SplashAd
import io.dcloud.ads.core.entry.DCloudAdSlot
import io.dcloud.ads.core.module.BaseAdLoader
import io.dcloud.ads.core.module.FeedAdEntry
import io.dcloud.ads.core.util.AdType
import io.dcloud.ads.poly.adapter.csj.CSJInit
import io.dcloud.ads.poly.adapter.gdt.GDTInit
import io.dcloud.common.adapter.util.SP
import io.dcloud.common.util.TestUtil
import io.dcloud.feature.ad.AdFlowView
import io.dcloud.feature.ad.IADBaseModule
import io.dcloud.feature.ad.api.ADsRequestResultListener
import io.dcloud.feature.ad.api.DrawAdResultListener
import io.dcloud.feature.ad.bd.BDAdInitManager
import io.dcloud.feature.ad.csj.CSJAdInitManager
import io.dcloud.feature.ad.hw.HwAdInitManager
import io.dcloud.feature.gg.dcloud.ADBaseHandler
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad hosts' part, and no more. Newer host (io.dcloud.ads.core): builds an adapter with a slot
 * and the activity, init, load, then show / showIn (feed and draw entries: loads the SDK's ad,
 * setAdEntry, render, adds the view). Older host (io.dcloud.feature.ad): creates a module and
 * calls one of its methods with the options and listeners it takes. Every listener call, and
 * what the SDK stand-ins were asked, goes to [events]. Options (JSON): id, appId, userId, extra,
 * width, height, orientation, type (splash|reward|fullscreen|interstitial|feed|draw), dcloudId,
 * count, early (show before the load ends), twice (show again; a flow view renders again), bid
 * (win / loss price), click / dislike (tap the ad's view / its close mark once it is on screen).
 */
class AdHost(val activity: Activity, val opts: JSONObject = JSONObject()) {
    /**
     * events is returned to callers as it is; a copy-on-write list lets lines be added while
     * another thread reads it.
     */
    val events = CopyOnWriteArrayList<String>()
    /**
     * The container fills the content view (-1, -1); splash showIn and feed or flow views are
     * added here, and tap searches the view that AdSim.current holds.
     */
    private val container = FrameLayout(activity).also {
        activity.findViewById<ViewGroup>(android.R.id.content).addView(it, ViewGroup.LayoutParams(-1, -1))
    }
    /**
     * Both flags start true unless their option is set, so tap clicks or dislikes only when asked
     * to.
     */
    private var clicked = !opts.optBoolean("click")
    private var disliked = !opts.optBoolean("dislike")
    private val id = opts.optString("id")
    private val appId = opts.optString("appId", "5001121")

    init {
        // Clearing AdSim.current stops tap from finding a view left from an earlier run; log lines
        // from AdSim are recorded with a "sdk: " prefix.
        AdSim.current = null
        AdSim.log = java.util.function.Consumer { events.add("sdk: $it") }
    }

    fun emit(line: String) {
        events.add(line)
    }

    /** Runs the main thread's tasks (delayed ones too) until none are left, tapping the ad when asked. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        var n = 0
        while (n++ < 5000) {
            // While a task is queued now or scheduled for later, one task runs and the taps are
            // tried again; the loop is capped at 5000 rounds.
            if (!looper.isIdle || looper.nextScheduledTaskTime != Duration.ZERO) {
                looper.runOneTask()
                tap()
                continue
            }
            // When nothing is pending, the taps are tried, then a 30 ms sleep lets other threads
            // post, and the loop ends only if the looper is still idle with nothing scheduled.
            tap()
            Thread.sleep(30)
            if (looper.isIdle && looper.nextScheduledTaskTime == Duration.ZERO) break
        }
    }

    private fun tap() {
        val v = AdSim.current ?: return
        if (!v.isAttachedToWindow) return
        // The click takes the first view with a click listener that is not the close mark; the
        // dislike waits until the click is done, and each happens at most once because its flag is
        // then set.
        if (!clicked) find(v) { it.hasOnClickListeners() && it.tag != "ad_close" }?.let { clicked = true; it.performClick() }
        if (clicked && !disliked) find(v) { it.tag == "ad_close" }?.let { disliked = true; it.performClick() }
    }

    /**
     * Depth-first, checking v itself before its children, and returns the first match or null.
     */
    private fun find(v: View, ok: (View) -> Boolean): View? {
        if (ok(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), ok)?.let { return it }
        return null
    }

    /**
     * orientation defaults to 1, while width and height default to 0 when absent.
     */
    private fun slot(type: Int) = DCloudAdSlot(id, type, opts.optInt("orientation", 1), opts.optInt("width"),
        opts.optInt("height"), opts.optString("userId"), opts.optString("extra"))

    /**
     * A missing or unknown type falls through to full-screen.
     */
    private fun adType() = when (opts.optString("type")) {
        "splash" -> AdType.AD_SPLASH; "reward" -> AdType.AD_REWARD; "interstitial" -> AdType.AD_INTERSTITIAL
        "feed" -> AdType.AD_FEED; "draw" -> AdType.AD_DRAW; else -> AdType.AD_FULL_SCREEN
    }

    // ---------------------------------------------------------------- newer host

    /** Drives the adapter class through load and show; returns the events. */
    fun runAdapter(className: String): List<String> {
        val type = Class.forName(className)
        val ctor = type.getConstructor(DCloudAdSlot::class.java, Activity::class.java)
        // Both kinds are built through a (DCloudAdSlot, Activity) constructor; FeedAdEntry classes
        // go to runFeed, anything else is cast to BaseAdLoader.
        if (FeedAdEntry::class.java.isAssignableFrom(type)) {
            runFeed(type, ctor.newInstance(slot(adType()), activity) as FeedAdEntry)
        } else {
            runLoader(ctor.newInstance(slot(adType()), activity) as BaseAdLoader)
        }
        pump()
        return events
    }

    /**
     * One object serves all four listener interfaces, so every kind of show reports the same event
     * names.
     */
    private inner class VideoEvents : AdLoader.RewardVideoAdInteractionListener, AdLoader.FullScreenVideoAdInteractionListener,
        AdLoader.InterstitialAdListener, AdLoader.SplashAdInteractionListener {
        override fun onShow() = emit("onShow")
        override fun onClick() = emit("onClick")
        override fun onClose() = emit("onClose")
        override fun onVideoPlayEnd() = emit("onVideoPlayEnd")
        override fun onSkip() = emit("onSkip")
        override fun onShowError(code: Int, message: String?) = emit("onShowError $code $message")
        override fun onReward(reward: JSONObject) = emit("onReward $reward")
    }

    private fun runLoader(ad: BaseAdLoader) {
        val l = VideoEvents()
        if (ad is SplashAd) ad.setSplashAdInteractionListener(l)
        if (ad is RewardVideoAd) ad.setRewardVideoAdInteractionListener(l)
        // The interstitial listener is set only when the type option is interstitial; otherwise a
        // FullScreenVideoAd gets the full-screen listener.
        if (ad is InterstitialAd && adType() == AdType.AD_INTERSTITIAL) ad.setInterstitialAdListener(l)
        else if (ad is FullScreenVideoAd) ad.setFullScreenVideoAdInteractionListener(l)
        ad.setLoadListener(object : BaseAdLoader.LoadListener {
            override fun onLoaded(loader: BaseAdLoader) = emit("loadSuccess ecpm=${loader.biddingECPM}")
            override fun onError(loader: BaseAdLoader, code: Int, message: String?) = emit("loadFail $code $message")
        })
        // A splash goes into the container; the other kinds show on the activity.
        val show = {
            when (ad) {
                is SplashAd -> ad.showIn(container)
                is RewardVideoAd -> ad.show(activity)
                is FullScreenVideoAd -> ad.show(activity)
                is InterstitialAd -> ad.show(activity)
            }
        }
        ad.init(activity, appId, "")
        // With early set, show is called before load has even started.
        if (opts.optBoolean("early")) show()
        ad.load()
        pump()
        // When adStatus is not 1 after loading, the run ends here, before bidding, show and
        // destroy.
        if (ad.adStatus != 1) return
        emit("isValid ${ad.isValid}")
        opts.optJSONObject("bid")?.let {
            // A win price calls biddingSuccess, otherwise biddingFail with the loss price; other
            // defaults to 0.
            if (it.has("win")) ad.biddingSuccess(it.getInt("win"), it.optInt("other")) else ad.biddingFail(it.getInt("loss"), it.optInt("other"))
        }
        show()
        pump()
        if (opts.optBoolean("twice")) {
            // A splash is taken out of the container before the second show, so it can be placed
            // again.
            if (ad is SplashAd) container.removeAllViews()
            show()
            pump()
        }
        ad.destroy()
    }

    private fun runFeed(type: Class<*>, entry: FeedAdEntry) {
        val l = object : DrawAd.DrawAdListener {
            override fun onShow() = emit("onShow")
            override fun onClicked() = emit("onClicked")
            override fun onShowError() = emit("onShowError")
            override fun onRenderFail() = emit("onRenderFail")
            // A successful render both records the event and adds the entry's view to the
            // container through show.
            override fun onRenderSuccess() {
                emit("onRenderSuccess")
                show(entry)
            }
            override fun onClosed(reason: String?) = emit("onClosed $reason")
            override fun onStart() = emit("onStart")
            override fun onPause() = emit("onPause")
            override fun onResume() = emit("onResume")
            override fun onEnd() = emit("onEnd")
        }
        entry.setListener(l)
        // setAdEntry is looked up by name on the concrete class, so each entry class can take its
        // own ad type.
        val setAdEntry = type.methods.first { it.name == "setAdEntry" }
        // use hands the loaded ad, or null after a load error, to the entry and renders it.
        val use = { ad: Any? ->
            setAdEntry.invoke(entry, ad)
            entry.render()
        }
        // Entries of type csj go through that SDK's init and express load; every other type goes
        // through GDTInit.
        when (entry.type) {
            "csj" -> CSJInit.getInstance().init(activity, appId, object : TTAdSdk.InitCallback {
                override fun success() {
                    val slot = AdSlot.Builder().setCodeId(id).setAdCount(1)
                        .setExpressViewAcceptedSize(opts.optInt("width", 360).toFloat(), opts.optInt("height").toFloat()).build()
                    TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
                        override fun onError(code: Int, message: String?) = emit("sdk load error $code $message").also { use(null) }
                        // Only the first loaded ad is used.
                        override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) = use(ads[0])
                    })
                }
                override fun fail(code: Int, message: String?) = emit("sdk init error $code $message")
            })
            else -> {
                GDTInit.getInstance().init(activity, appId)
                if (entry is DrawAd) {
                    NativeUnifiedAD(activity, id, object : NativeADUnifiedListener {
                        override fun onADLoaded(ads: List<NativeUnifiedADData>) = use(ads[0])
                        override fun onNoAD(error: AdError) = emit("sdk load error ${error.errorCode} ${error.errorMsg}").also { use(null) }
                    }).loadData(1)
                } else {
                    // The express size uses the width option, default -1, with -2 as its height.
                    NativeExpressAD(activity, ADSize(opts.optInt("width", -1), -2), id, object : NativeExpressADListener {
                        override fun onADLoaded(views: List<NativeExpressADView>) = use(views[0])
                        override fun onNoAD(error: AdError) = emit("sdk load error ${error.errorCode} ${error.errorMsg}").also { use(null) }
                        // The express view reports to the loader's listener, which hands its events on to the entry's.
                        override fun onRenderFail(view: NativeExpressADView) = l.onRenderFail()
                        override fun onRenderSuccess(view: NativeExpressADView) = l.onRenderSuccess()
                        // Exposure and click are also marked on the entry itself before they are
                        // passed on to the listener.
                        override fun onADExposure(view: NativeExpressADView) = entry.setShow().also { l.onShow() }
                        override fun onADClicked(view: NativeExpressADView) = entry.setClick().also { l.onClicked() }
                        override fun onADClosed(view: NativeExpressADView) = l.onClosed("")
                    }).loadAD(1)
                }
            }
        }
        pump()
        // A second show reuses the same view; it is not added again once it has a parent.
        if (opts.optBoolean("twice")) {
            show(entry)
            pump()
        }
        entry.destroy()
    }

    private fun show(entry: FeedAdEntry) {
        val v = entry.getExpressAdView(activity)
        emit("view ${v?.javaClass?.simpleName}")
        // The parent check keeps a view from being added twice, which Android's addView refuses
        // for a view that already has a parent.
        if (v != null && v.parent == null) container.addView(v, ViewGroup.LayoutParams(-1, -2))
    }

    // ---------------------------------------------------------------- older host

    /** Calls the module method: getADs, flow, getDrawAds, reward, interstitial, fullscreen, splash, heights. */
    fun runModule(className: String, method: String): List<String> {
        // The module needs a public no-argument constructor and must implement IADBaseModule.
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as IADBaseModule
        val key = opts.optString("appKey", "5001121")
        // The app key goes to the init manager named by AD_TAG; other tags set none.
        when (module.AD_TAG) {
            "bd" -> BDAdInitManager.getInstance().setAppKey(key)
            "csj" -> CSJAdInitManager.getInstance().setAppKey(key)
            "hw" -> HwAdInitManager.getInstance().setAppKey(key)
        }
        // The bundle's appid and adid are written before any module method runs; adid comes from
        // the dcloudId option.
        SP.setBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid", "__UNI__APP")
        SP.setBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid", opts.optString("dcloudId"))
        // Personalization is set only when the option is present.
        if (opts.has("personal")) module.setPersonalizedAd(opts.getBoolean("personal"), activity)
        // Commits from earlier runs are cleared, so only this run's commits are emitted at the
        // end.
        TestUtil.PointTime.commits.clear()
        when (method) {
            "getADs" -> getADs(module)
            "flow" -> getADs(module)?.let { flow(module, it) }
            "getDrawAds" -> module.getDrawAds(activity, opts.optInt("count", 1), id, opts.optString("dcloudId"),
                opts.optInt("width", 1080), opts.optInt("height", 1920), opts, object : DrawAdResultListener() {
                    override fun success(entries: MutableList<io.dcloud.feature.ad.IAdEntry>, ads: JSONArray, provider: String) =
                        emit("success $provider ${entries.size} $ads tid=$tid")
                    override fun fail(code: String, provider: String) = emit("fail $provider $code")
                })
            "reward", "interstitial", "fullscreen" -> reward(module, method)
            "splash" -> splash(module.pullSplash())
            "heights" -> emit("heights total=${module.getTotalHeight(activity, null, 0)} top=${module.getTopHeight(activity, null)} " +
                "bottom=${module.getBottomHeight(activity)}")
            else -> emit("no such method $method")
        }
        pump()
        // After the looper is drained, a further 100 ms passes before the commits are read.
        Thread.sleep(100)
        TestUtil.PointTime.commits.forEach { emit("commit: $it") }
        return events
    }

    private fun getADs(module: IADBaseModule): JSONArray? {
        // result is set only by success, so it stays null on failure or when no callback arrives
        // before pump ends.
        var result: JSONArray? = null
        // width goes to the module as a string, default "-1", and a missing options object becomes
        // an empty one.
        module.getADs(activity, id, opts.optString("dcloudId"), opts.optInt("count", 1), opts.optString("type"),
            opts.optString("width", "-1"), opts.optJSONObject("options") ?: JSONObject(), object : ADsRequestResultListener() {
                override fun success(ads: JSONArray, provider: String) {
                    result = ads
                    emit("success $provider $ads appid=$appid tid=$tid")
                }
                override fun fail(error: JSONObject, provider: String) = emit("fail $provider $error code=$failCode")
            })
        pump()
        return result
    }

    private fun flow(module: IADBaseModule, ads: JSONArray) {
        val flow = AdFlowView(activity, null)
        // The flow view's inner width defaults to 720.
        flow.mInnerWidth = opts.optInt("innerWidth", 720)
        container.addView(flow, ViewGroup.LayoutParams(-1, -2))
        flow.setListener(object : AdFlowView.Listener {
            override fun onRendering(code: Int, width: Int, height: Int) = emit("rendering $code $width $height")
            override fun onClicked() = emit("clicked")
            override fun onDislike(reason: String?) = emit("dislike $reason")
        })
        // The child view is set on the flow before renderBind, so rendering happens inside the
        // container.
        val child = module.createADFlowView(flow, id, opts.optString("dcloudId"))
        flow.setChildView(child)
        val entry = module.findADs(ads.getJSONObject(0))
        emit("findADs ${entry?.provider} findAdpIdMap ${module.findAdpIdMap(ads.getJSONObject(0))}")
        child.renderBind(entry)
        pump()
        // With twice, the same entry is rendered again into the same child.
        if (opts.optBoolean("twice")) {
            child.renderBind(entry)
            pump()
        }
        // Reports the child's ad data class, the module's content height for the entry and how
        // many views the flow holds.
        emit("adData ${child.adData?.javaClass?.simpleName} contentHeight ${module.getContentHeight(activity, 0, entry)} " +
            "views ${flow.childCount}")
        module.releaseAdData(ads.getJSONObject(0), flow)
        module.cleanAdData(flow)
        // After release and clean, findADs returning null is recorded as released true.
        emit("released ${module.findADs(ads.getJSONObject(0)) == null}")
    }

    private fun reward(module: IADBaseModule, kind: String) {
        val options = opts.optJSONObject("options") ?: JSONObject()
        val ad = when (kind) {
            "reward" -> module.getReward(id, options, activity)
            "interstitial" -> module.getInterstitialAd(id, options, activity)
            else -> module.getFullScreenVideoAd(id, options, activity)
        }
        // A null ad means the module has nothing for this kind, and the run stops with that line.
        if (ad == null) return emit("no $kind module")
        ad.loadReward(id, opts.optString("dcloudId"), options, object : IADBaseModule.RewardResultListener {
            override fun load() = emit("load")
            override fun error(code: Int, message: String?, onShow: Boolean) = emit("error $code $message $onShow")
            override fun click() = emit("click")
            override fun close(isEnded: Boolean) = emit("close $isEnded")
            override fun verify(result: String?) = emit("verify $result")
        })
        if (opts.optBoolean("early")) ad.showReward()
        pump()
        // Shows only once the load has reached adStatus 1, even when early already called show.
        if (ad.adStatus == 1) {
            ad.showReward()
            pump()
        }
        emit("result ${ad.result}")
        ad.destroyReward()
    }

    private fun splash(handler: ADBaseHandler?) {
        // A null handler records "no splash" and nothing is pulled.
        if (handler == null) return emit("no splash")
        handler.pullSplash(activity, id, container, object : ADBaseHandler.SplashListener {
            override fun onShow() = emit("onShow")
            override fun onClick() = emit("onClick")
            override fun onClose() = emit("onClose")
            override fun onError(code: Int, message: String?) = emit("onError $code $message")
        })
    }
}
