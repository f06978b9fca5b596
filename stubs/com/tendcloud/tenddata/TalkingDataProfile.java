// Stand-in for the TalkingData SDK's user profile (see TalkingDataSDK).
package com.tendcloud.tenddata;

public class TalkingDataProfile {
    private String name;
    private TalkingDataProfileType type;
    private TalkingDataGender gender;

    public static TalkingDataProfile createProfile() {
        return new TalkingDataProfile();
    }

    public TalkingDataProfile setName(String name) {
        this.name = name;
        return this;
    }

    public TalkingDataProfile setType(TalkingDataProfileType type) {
        this.type = type;
        return this;
    }

    public TalkingDataProfile setGender(TalkingDataGender gender) {
        this.gender = gender;
        return this;
    }

    @Override
    public String toString() {
        return "name=" + name + " type=" + type + " gender=" + gender;
    }
}
