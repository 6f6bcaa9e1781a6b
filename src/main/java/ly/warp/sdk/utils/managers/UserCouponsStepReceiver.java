/*
 * Continues the user-coupons chain after a status response. Status 1 calls
 * WarplyManager.getUserCoupons with the request and receiver reached through the step's couponsets
 * receiver. Any other status, 2 when missing, becomes that receiver's error code.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class UserCouponsStepReceiver implements CallbackReceiver<JSONObject> {

    final UserCouponsStep step;

    UserCouponsStepReceiver(UserCouponsStep step) {
        this.step = step;
    }

    @Override
    public void onSuccess(JSONObject result) {
        int status = result.optInt("status", 2);
        if (status == 1) {
            WarplyManager.getUserCoupons(step.couponsetsReceiver.userCouponsCallback.request, step.couponsetsReceiver.userCouponsCallback.receiver);
        } else {
            step.couponsetsReceiver.userCouponsCallback.receiver.onFailure(status);
        }
    }

    @Override
    public void onFailure(int error) {
        step.couponsetsReceiver.userCouponsCallback.receiver.onFailure(error);
    }
}
