/*
 * Reads one couponset's JSON once, in the constructor, into final fields that have getters only.
 * Keys the object lacks do not throw; they get org.json's defaults.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Couponset {

    private final String uuid;
    private final String name;
    private final String shortDescription;
    private final String imgPreview;
    private final String merchantUuid;
    private final String innerText;
    private final String discount_type;
    private final double final_price;

    public Couponset(JSONObject json) {
        this.uuid = json.optString("uuid");
        this.name = json.optString("name");
        // The JSON keys are snake_case, while the field names are camelCase.
        this.shortDescription = json.optString("short_description");
        this.imgPreview = json.optString("img_preview");
        this.merchantUuid = json.optString("merchant_uuid");
        this.innerText = json.optString("inner_text");
        this.discount_type = json.optString("discount_type");
        // A missing or non-numeric final_price gives NaN, not 0.
        this.final_price = json.optDouble("final_price");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public String getInnerText() {
        return innerText;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public double getFinal_price() {
        return final_price;
    }
}
