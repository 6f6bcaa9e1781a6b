/*
 * An ArrayList of Couponset that adds no members of its own.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class CouponsetsList extends ArrayList<Couponset> {
}
