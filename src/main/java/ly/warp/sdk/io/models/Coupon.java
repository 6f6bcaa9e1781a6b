/*
 * Builds a coupon from one user-coupon JSON object, reading only its couponset uuid, status and
 * expiration text. The remaining fields start at Java defaults, and the setters fill them later
 * from the matching Couponset. The three JSON values are final; every other field can be changed.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.util.Date;

/**
 * A user's coupon; the details of its couponset are copied onto it.
 */
public class Coupon {

    /**
     * The key that matches this coupon to a Couponset with the same uuid.
     */
    private final String couponsetUuid;
    /**
     * A missing status reads as 0, because optInt falls back to 0.
     */
    private final int status;
    /**
     * Kept as raw text; nothing here parses it into expirationDate, which stays null until it is
     * set.
     */
    private final String expiration;
    private Date expirationDate;
    private String description;
    private String image;
    private String name;
    private String merchantUuid;
    private String innerText;
    private String discount_type;
    /**
     * Stays 0.0 until a setter copies a price onto it.
     */
    private double final_price;

    public Coupon(JSONObject json) {
        this.couponsetUuid = json.optString("couponset_uuid");
        this.status = json.optInt("status");
        this.expiration = json.optString("expiration");
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    public int getStatus() {
        return status;
    }

    public String getExpiration() {
        return expiration;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }

    public void setMerchantUuid(String merchantUuid) {
        this.merchantUuid = merchantUuid;
    }

    public String getInnerText() {
        return innerText;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public double getFinal_price() {
        return final_price;
    }

    public void setFinal_price(double final_price) {
        this.final_price = final_price;
    }
}
