/*
 * An ArrayList of Coupon that adds no members of its own.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class CouponList extends ArrayList<Coupon> {
}
