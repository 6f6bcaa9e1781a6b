/*
 * Adds a retry on 401 to the JsonCallback rules, and keeps the order body so that the same order
 * can be sent again after the token refresh.
 */
package ly.warp.sdk.utils.managers;

import androidx.annotation.NonNull;

import ly.warp.sdk.io.callbacks.CallbackReceiver;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hands a status-1 order answer on. A 401 refreshes the token, and OrderStatusReceiver submits the
 * order again.
 */
class SubmitOrderCallback extends WarplyManager.JsonCallback<JSONObject> {

    final JSONObject request;

    SubmitOrderCallback(JSONObject request, CallbackReceiver<JSONObject> receiver) {
        // A missing status counts as 2. Status 1 hands on the whole answer; any other status fails
        // with 2.
        super(receiver, json -> json.optInt("status", 2) == 1 ? json : null);
        this.request = request;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        // This is checked before the JsonCallback rules, so the order's own 401 never reaches the
        // receiver.
        if (response.code() == 401) {
            WarplyManager.refreshToken(new OrderStatusReceiver(this));
        } else {
            super.onResponse(call, response);
        }
    }
}
