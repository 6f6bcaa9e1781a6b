/*
 * Handles the user-coupons response. On HTTP 200 with status 1, it parses result.coupons into
 * UnifiedCoupon objects on a single-thread executor and delivers the list on the main thread;
 * otherwise it posts an error event and reports a code. CouponsetsReceiver and
 * UserCouponsStepReceiver also read its request and receiver fields to chain further calls.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.UnifiedCoupon;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserCouponsCallback implements Callback<ResponseBody> {

    /**
     * Not used by this class itself; CouponsetsReceiver and UserCouponsStepReceiver pass it to
     * WarplyManager.getUserCoupons.
     */
    final JSONObject request;
    final CallbackReceiver receiver;

    UserCouponsCallback(JSONObject request, CallbackReceiver receiver) {
        this.request = request;
        this.receiver = receiver;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCoupons) {
        if (responseCoupons.code() == 200 && responseCoupons.body() != null) {
            JSONObject jobjCouponsResponse = null;
            try {
                jobjCouponsResponse = new JSONObject(responseCoupons.body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // optInt accepts 1 as a number or as a numeric string. A missing key fails has(), and
            // any other status leads to error 2.
            if (jobjCouponsResponse != null && jobjCouponsResponse.has("status") && jobjCouponsResponse.optInt("status", 2) == 1) {
                // Created before the task so that the lambda can fill it and the main-thread post
                // can hand it over.
                ArrayList<UnifiedCoupon> couponList = new ArrayList<>();
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                dynatraceEvent.setEventName("custom_success_unified_coupons_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                JSONObject finalJobjCouponsResponse = jobjCouponsResponse;
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.submit(() -> {
                    JSONObject jCouponsBody = null;
                    try {
                        jCouponsBody = finalJobjCouponsResponse.optJSONObject("result");
                        // A missing or empty result, or an empty coupons array, still ends in
                        // onSuccess with an empty list rather than in a failure.
                        if (jCouponsBody != null && jCouponsBody.length() > 0) {
                            JSONArray jCouponsInnerBody = jCouponsBody.optJSONArray("coupons");
                            if (jCouponsInnerBody != null && jCouponsInnerBody.length() > 0) {
                                for (int i = 0; i < jCouponsInnerBody.length(); i++) {
                                    couponList.add(new UnifiedCoupon(jCouponsInnerBody.optJSONObject(i)));
                                }
                            }
                        }

                    } catch (Exception e1) {
                        // An exception stops the loop but keeps the coupons already added, so the
                        // receiver may get a partial list.
                        e1.printStackTrace();
                    }

                    // The post comes after the try, so success is reported even when parsing
                    // threw.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // notify success
                        receiver.onSuccess(couponList);
                    });
                    // Nothing shuts this pool down from outside, so this call inside the task is
                    // what ends its thread.
                    executor.shutdownNow();
                });
            } else {
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                // notify coupons error due to unsuccessful status
                receiver.onFailure(2);
            }
        } else {
            // A non-200 code is passed through, for example 500 as 500; a 200 with a null body
            // reports 200.
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_unified_coupons_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            // notify coupons error due to response body null or error code
            receiver.onFailure(responseCoupons.code());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        // There was no response at all, so 2 is reported.
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_user_coupons_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

        // notify coupons error due to complete failure
        receiver.onFailure(2);
    }
}
