/*
 * Holds three lists in static fields that the whole process shares, and each list lasts until it
 * is replaced. Nothing here loads or clears the lists. Each getter returns null until its setter
 * has run.
 */
package ly.warp.sdk.utils;

import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.MerchantList;

/**
 * Keeps what the last loads stored, for the host app to read.
 */
public class WarplyManagerHelper {

    /**
     * A setter replaces the whole list; it never merges.
     */
    private static MerchantList merchantList;
    private static CouponsetsList couponsets;
    private static CouponList couponList;

    public static MerchantList getMerchantList() {
        return merchantList;
    }

    public static void setMerchantList(MerchantList merchantList) {
        WarplyManagerHelper.merchantList = merchantList;
    }

    public static CouponsetsList getCouponsets() {
        return couponsets;
    }

    public static void setCouponsets(CouponsetsList couponsets) {
        WarplyManagerHelper.couponsets = couponsets;
    }

    public static CouponList getCouponList() {
        return couponList;
    }

    public static void setCouponList(CouponList couponList) {
        WarplyManagerHelper.couponList = couponList;
    }
}
