// Stand-in for the TalkingData SDK's account types (see TalkingDataSDK).
package com.tendcloud.tenddata;

public enum TalkingDataProfileType {
    REGISTERED, SINA_WEIBO, QQ, WEIXIN, TYPE1
}
