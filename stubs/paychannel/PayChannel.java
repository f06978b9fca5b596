// Stand-in for the app's pay and sign-in channel (a billing and sign-in service that is not
// rebuilt here). It answers unpaid and signed out: paying is not allowed, no product is bought,
// no order succeeds, no sign-in succeeds and there is no update. Only a test's own call may set
// paid or signedIn.
package paychannel;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class PayChannel {
    public static boolean paid = false;
    public static boolean signedIn = false;
    public static boolean initialized = false;

    private static Map<String, Object> answer(boolean success, String errMsg) {
        Map<String, Object> res = new HashMap<>();
        res.put("success", success);
        if (errMsg != null) {
            res.put("errMsg", errMsg);
        }
        return res;
    }

    public static Object checkUpdate(Activity activity) {
        return false;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void initSdk(Activity activity) {
        initialized = true;
    }

    public static void allowPay(Activity activity, UniJSCallback callback) {
        Map<String, Object> res = answer(true, null);
        res.put("allow", paid);
        callback.invoke(res);
    }

    private static void products(UniJSCallback callback) {
        Map<String, Object> res = answer(true, null);
        res.put("paid", paid);
        res.put("products", Collections.emptyList());
        callback.invoke(res);
    }

    public static void getVips(Activity activity, UniJSCallback callback) {
        products(callback);
    }

    public static void getVipSubs(Activity activity, UniJSCallback callback) {
        products(callback);
    }

    public static void getCoins(Activity activity, UniJSCallback callback) {
        products(callback);
    }

    private static void order(JSONObject opts, UniJSCallback callback) {
        Map<String, Object> res = paid ? answer(true, null) : answer(false, "unpaid");
        res.put("paid", paid);
        res.put("productId", opts.getString("productId"));
        callback.invoke(res);
    }

    public static void createOrderByProduct(Activity activity, JSONObject opts, UniJSCallback callback) {
        order(opts, callback);
    }

    public static void createOrderByAmount(Activity activity, JSONObject opts, UniJSCallback callback) {
        order(opts, callback);
    }

    public static void signIn(Activity activity, UniJSCallback callback, boolean silent) {
        Map<String, Object> res = signedIn ? answer(true, null) : answer(false, "not signed in");
        res.put("signedIn", signedIn);
        callback.invoke(res);
    }

    public static void signOut() {
        signedIn = false;
    }
}
