// Stand-in for the TalkingData analytics SDK (its server can't be had here). Each call is recorded
// with its values: kept in records and appended as a line to the file named by the system property
// talkingdata.log (default target/talkingdata.log). getOAID answers the system property
// talkingdata.oaid, none by default.
package com.tendcloud.tenddata;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkingDataSDK {
    public static final List<String> records = new CopyOnWriteArrayList<>();

    private static void record(String line) {
        records.add(line);
        try (FileWriter out = new FileWriter(System.getProperty("talkingdata.log", "target/talkingdata.log"), true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            // the record in memory is kept
        }
    }

    public static void init(Context context, String appId, String channel, String custom) {
        record("init appId=" + appId + " channel=" + channel + " custom=" + custom);
    }

    public static String getOAID(Context context) {
        return System.getProperty("talkingdata.oaid");
    }

    public static void onPageBegin(Context context, String page) {
        record("pageBegin " + page);
    }

    public static void onPageEnd(Context context, String page) {
        record("pageEnd " + page);
    }

    public static void onEvent(Context context, String event, double value, Map<String, String> params) {
        record("event " + event + " value=" + value + " params=" + new TreeMap<>(params));
    }

    public static void onLogin(String userId, TalkingDataProfile profile) {
        record("login " + userId + " " + profile);
    }

    public static void onRegister(String userId, TalkingDataProfile profile, String inviter) {
        record("register " + userId + " " + profile + " inviter=" + inviter);
    }

    public static void onPay(String userId, String orderId, int amount, String currencyType,
                             String paymentType, String itemId, int itemCount) {
        record("pay " + userId + " order=" + orderId + " amount=" + amount + " " + currencyType
                + " payment=" + paymentType + " item=" + itemId + " x" + itemCount);
    }

    public static void onPunch(String userId, String content) {
        record("punch " + userId + " " + content);
    }

    public static void onShare(String userId, String content) {
        record("share " + userId + " " + content);
    }
}
