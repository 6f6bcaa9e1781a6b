package ly.warp.sdk.utils.managers;

import java.util.ArrayList;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;

/**
 * Receives the user coupons requested once the couponsets loaded. Success stores the couponsets
 * and hands the coupons on; 401 refreshes the token first; other errors go to the final receiver.
 */
class UserCouponsStep implements CallbackReceiver<ArrayList<UnifiedCoupon>> {

    final CouponsetsReceiver couponsetsReceiver;
    final CouponsetsList couponsets;

    UserCouponsStep(CouponsetsReceiver couponsetsReceiver, CouponsetsList couponsets) {
        this.couponsetsReceiver = couponsetsReceiver;
        this.couponsets = couponsets;
    }

    @Override
    public void onSuccess(ArrayList<UnifiedCoupon> result) {
        WarplyManagerHelper.setCouponsets(couponsets);
        couponsetsReceiver.userCouponsCallback.receiver.onSuccess(result);
    }

    @Override
    public void onFailure(int error) {
        if (error == 401) {
            WarplyManager.refreshToken(new UserCouponsStepReceiver(this));
        } else {
            couponsetsReceiver.userCouponsCallback.receiver.onFailure(error);
        }
    }
}
