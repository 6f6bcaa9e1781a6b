/*
 * Gates order submission on a prior status check. Status 1 forwards the stored request and
 * receiver to WarplyManager.submitOrder. Any other status, or a failed check, is posted to the
 * main looper as an OrderStatusFailure or OrderStatusError task.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import org.json.JSONObject;

class OrderStatusReceiver implements CallbackReceiver<JSONObject> {

    final SubmitOrderCallback submitOrderCallback;

    OrderStatusReceiver(SubmitOrderCallback submitOrderCallback) {
        this.submitOrderCallback = submitOrderCallback;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // A missing or non-numeric status defaults to 2, so it takes the failure branch.
        int status = result.optInt("status", 2);
        if (status == 1) {
            WarplyManager.submitOrder(submitOrderCallback.request, submitOrderCallback.receiver);
        } else {
            // notify order error due to unsuccessful status
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new OrderStatusFailure(this, status));
        }
    }

    @Override
    public void onFailure(int error) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new OrderStatusError(this, error));
    }
}
