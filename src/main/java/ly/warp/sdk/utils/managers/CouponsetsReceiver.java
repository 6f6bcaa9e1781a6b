/*
 * After couponsets load, this requests user coupons with the original request, passing a
 * UserCouponsStep built from this receiver and the couponsets. A couponsets failure goes straight
 * to the original receiver.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponsetsList;

class CouponsetsReceiver implements CallbackReceiver<CouponsetsList> {

    final UserCouponsCallback userCouponsCallback;

    CouponsetsReceiver(UserCouponsCallback userCouponsCallback) {
        this.userCouponsCallback = userCouponsCallback;
    }

    @Override
    public void onSuccess(CouponsetsList result) {
        WarplyManager.getUserCoupons(userCouponsCallback.request, new UserCouponsStep(this, result));
    }

    @Override
    public void onFailure(int error) {
        userCouponsCallback.receiver.onFailure(error);
    }
}
