// Stand-in for the TalkingData SDK's genders (see TalkingDataSDK).
package com.tendcloud.tenddata;

public enum TalkingDataGender {
    UNKNOWN, MALE, FEMALE
}
