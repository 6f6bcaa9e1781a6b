/*
 * Keeps only the shop's uuid; every other key is ignored.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Merchant {

    private final String uuid;

    public Merchant(JSONObject json) {
        this.uuid = json.optString("uuid");
    }

    public String getUuid() {
        return uuid;
    }
}
