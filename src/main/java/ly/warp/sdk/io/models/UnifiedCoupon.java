/*
 * Keeps only the uuid from a coupon's JSON object; every other key is ignored.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class UnifiedCoupon {

    private final String uuid;

    public UnifiedCoupon(JSONObject json) {
        this.uuid = json.optString("uuid");
    }

    public String getUuid() {
        return uuid;
    }
}
