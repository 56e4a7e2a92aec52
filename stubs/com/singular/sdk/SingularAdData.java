// Stand-in for the Singular attribution SDK's SingularAdData: one ad-revenue report as JSON
// (platform, currency and revenue are required; ad type, network and unit are optional).
package com.singular.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class SingularAdData extends JSONObject {
    public static final String AD_PLATFORM = "ad_platform";
    public static final String AD_CURRENCY = "ad_currency";
    public static final String AD_REVENUE = "ad_revenue";

    public SingularAdData(String adPlatform, String currency, double revenue) {
        set(AD_PLATFORM, adPlatform);
        set(AD_CURRENCY, currency);
        set(AD_REVENUE, revenue);
    }

    public List<String> getRequiredKeys() {
        return Arrays.asList(AD_PLATFORM, AD_CURRENCY, AD_REVENUE);
    }

    public SingularAdData withAdType(String adType) {
        return set("ad_type", adType);
    }

    public SingularAdData withNetworkName(String networkName) {
        return set("ad_mediation_platform", networkName);
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        return set("ad_unit_id", adUnitId);
    }

    private SingularAdData set(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
        return this;
    }
}
