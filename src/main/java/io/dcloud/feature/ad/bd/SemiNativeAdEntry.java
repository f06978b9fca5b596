/*
 * Holds the data of one native ad: its images, texts, sizes and source, together with its ids, the
 * underlying ad object and its options. Instances are made only through the nested Builder, whose
 * chained setters collect the values that build passes to the private constructor. getJSONObject
 * exposes the display fields, while the IAdEntry getters expose the provider, __id, ad object, ad
 * ids and the "ext" option. actionType and showMode are stored but not returned by any method
 * here.
 */
package io.dcloud.feature.ad.bd;

import io.dcloud.feature.ad.IAdEntry;

import java.util.List;

import org.json.JSONObject;

public class SemiNativeAdEntry implements IAdEntry {
    /**
     * The constructor assigns the builder's list as is, so later changes to that list show up in
     * the JSON output.
     */
    private final List<String> imgs;
    private final String img;
    private final String buttonText;
    private final float imgWidth;
    private final float imgHeight;
    private final String provider;
    /**
     * Not final, but within this class they are set only by the constructor.
     */
    private       String sourceIcon;
    private       int    sourceId;
    private       String title;
    private       String description;

    private String dcloudAdpid;
    private String adpid;

    private String logo;
    /**
     * Kept from the builder but left out of getJSONObject and of every getter in this class.
     */
    private int actionType;
    private int __id;
    private int showMode;
    private Object ad;
    private JSONObject options;

    /**
     * Null images become a JSON null, and org.json drops any key whose value is null, so unset
     * strings are simply absent; float sizes are stored as doubles.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonAdData = new JSONObject();
        try {
            jsonAdData.put("imgs",  imgs == null ? null : new org.json.JSONArray(imgs));
            jsonAdData.put("img", img);
            jsonAdData.put("buttonText", buttonText);
            jsonAdData.put("imgWidth", imgWidth);
            jsonAdData.put("imgHeight", imgHeight);
            jsonAdData.put("provider", provider);
            jsonAdData.put("sourceIcon", sourceIcon);
            jsonAdData.put("sourceId", sourceId);
            jsonAdData.put("title", title);
            jsonAdData.put("description", description);
            jsonAdData.put("logo", logo);
            jsonAdData.put("__id", __id);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return jsonAdData;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public int get__id() {
        return __id;
    }

    @Override
    public Object getAd() {
        return ad;
    }

    @Override
    public String getAdpid() {
        return adpid;
    }

    @Override
    public String getDcloudAdpid() {
        return dcloudAdpid;
    }

    /**
     * Returns "" when options is null, and optString also gives "" when "ext" is missing.
     */
    @Override
    public String getExt() {
        return (null != options)?options.optString("ext"):"";
    }

    /**
     * Unset builder fields arrive as null, 0 or 0.0f.
     */
    private SemiNativeAdEntry(Builder builder) {
        imgs = builder.imgs;
        img = builder.img;
        buttonText = builder.buttonText;
        imgWidth = builder.imgWidth;
        imgHeight = builder.imgHeight;
        provider = builder.provider;
        sourceIcon = builder.sourceIcon;
        sourceId = builder.sourceId;
        title = builder.title;
        description = builder.description;
        logo = builder.logo;
        actionType = builder.actionType;
        __id = builder.__id;
        showMode = builder.showMode;
        this.adpid = builder.adpid;
        this.dcloudAdpid = builder.dcloudAdpid;
        this.ad = builder.ad;
        this.options = builder.options;
        
    }



    /**
     * Every setter returns the builder for chaining; each build() call makes a new entry that
     * shares the builder's imgs list and options object.
     */
    public static class Builder {
        private List<String> imgs;
        private String img;
        private String buttonText;
        private float imgWidth;
        private float imgHeight;
        private String provider;
        private String sourceIcon;
        private int sourceId;
        private String title;
        private String description;
        private String logo;
        private int actionType;
        private int __id;
        private int showMode;
        private String dcloudAdpid;
        private  String adpid;
        private Object ad;
        private JSONObject options;

        public Builder actionType(int actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder showMode(int showMode) {
            this.showMode = showMode;
            return this;
        }

        public Builder imgs(List<String> imgs) {
            this.imgs = imgs;
            return this;
        }

        public Builder img(String img) {
            this.img = img;
            return this;
        }

        public Builder buttonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder imgWidth(float imgWidth) {
            this.imgWidth = imgWidth;
            return this;
        }

        public Builder imgHeight(float imgHeight) {
            this.imgHeight = imgHeight;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder sourceIcon(String sourceIcon) {
            this.sourceIcon = sourceIcon;
            return this;
        }

        public Builder sourceId(int sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder logo(String logo) {
            this.logo = logo;
            return this;
        }

        public Builder __id(int __id) {
            this.__id = __id;
            return this;
        }
        public Builder setAd(Object ad) {
            this.ad = ad;
            return this;
        }

        public Builder setOptions(JSONObject options) {
            this.options = options;
            return this;
        }
        /**
         * Stores its argument in dcloudAdpid; adpid(...) sets the other id.
         */
        public Builder dcloudAdpid(String adpid) {
            this.dcloudAdpid = adpid;
            return this;
        }

        public Builder adpid(String adpid) {
            this.adpid = adpid;
            return this;
        }


        public SemiNativeAdEntry build() {
            return new SemiNativeAdEntry(this);
        }
    }
}
