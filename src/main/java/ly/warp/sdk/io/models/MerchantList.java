/*
 * An ArrayList of Merchant that adds no members of its own.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

public class MerchantList extends ArrayList<Merchant> {
}
