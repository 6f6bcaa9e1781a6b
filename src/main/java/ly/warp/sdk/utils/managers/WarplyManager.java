/*
 * init builds one Retrofit service over an OkHttp client and keeps it in a static field, together
 * with the access token. init must run before any request. Each request method enqueues one call
 * with a JsonCallback, or a subclass of it, which turns the JSON answer into a result for the
 * caller's receiver. Flows that span several calls chain their receivers: the couponsets answer
 * leads on to user coupons, and a 401 in the order or user-coupon flows leads to refreshToken
 * first.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.function.Function;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.PacingDetails;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.volley.ApiService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The SDK's entry point: init with the backend's base URL, then start the requests. Once
 * refreshToken has stored a token, every request carries it as a bearer token.
 */
public class WarplyManager {

    /**
     * Null until init runs; every request method dereferences it.
     */
    private static ApiService service;
    /**
     * Null until a refresh answers with status 1; init does not reset it.
     */
    private static String accessToken;

    public static void init(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // The token is read when each request goes out, so requests sent after a refresh carry
            // the new token. Before any refresh, no Authorization header is added.
            if (accessToken != null) {
                request = request.newBuilder().header("Authorization", "Bearer " + accessToken).build();
            }
            return chain.proceed(request);
        }).build();
        // Retrofit requires the base URL to end in a slash. No converter factory is added, so
        // bodies stay as raw RequestBody and ResponseBody.
        service = new Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(ApiService.class);
    }

    public static void getShops(CallbackReceiver<CouponList> receiver) {
        service.getMerchants().enqueue(new ShopsLoadCallback(service, receiver));
    }

    /**
     * Takes the service and a plain Retrofit callback, so the caller's callback reads the body
     * itself.
     */
    static void getCouponsetsRetro(ApiService service, Callback<ResponseBody> callback) {
        service.getCouponsets().enqueue(callback);
    }

    static void getUserCouponsRetro(ApiService service, Callback<ResponseBody> callback) {
        service.getUserCoupons().enqueue(callback);
    }

    public static void getUserCoupons(JSONObject request, CallbackReceiver<ArrayList<UnifiedCoupon>> receiver) {
        service.getUnifiedCoupons(jsonBody(request)).enqueue(new UserCouponsCallback(request, receiver));
    }

    public static void getUserCouponsWithCouponsets(JSONObject request, CallbackReceiver<ArrayList<UnifiedCoupon>> receiver) {
        // The couponsets request goes first. CouponsetsReceiver holds the UserCouponsCallback,
        // whose receiver belongs to the caller.
        getCouponsets(new CouponsetsReceiver(new UserCouponsCallback(request, receiver)));
    }

    static void getCouponsets(CallbackReceiver<CouponsetsList> receiver) {
        service.getCouponsets().enqueue(new JsonCallback<>(receiver, json -> {
            if (json.optInt("status", 2) != 1) {
                return null;
            }
            // If context or MAPP_COUPON is missing, this throws inside the function; JsonCallback
            // catches it and fails with 2.
            JSONArray jCouponsets = json.optJSONObject("context").optJSONArray("MAPP_COUPON");
            CouponsetsList couponsets = new CouponsetsList();
            // An empty array gives an empty list, which is still handed on as a success.
            for (int i = 0; i < jCouponsets.length(); i++) {
                couponsets.add(new Couponset(jCouponsets.optJSONObject(i)));
            }
            return couponsets;
        }));
    }

    public static void submitOrder(JSONObject request, CallbackReceiver<JSONObject> receiver) {
        service.submitOrder(jsonBody(request)).enqueue(new SubmitOrderCallback(request, receiver));
    }

    /** Hands on the answer whatever its status; a status of 1 also stores the new token. */
    public static void refreshToken(CallbackReceiver<JSONObject> receiver) {
        service.refreshToken().enqueue(new JsonCallback<>(receiver, json -> {
            if (json.optInt("status", 2) == 1) {
                // Storing the token here changes the header on every later request.
                accessToken = json.optString("access_token");
            }
            return json;
        }));
    }

    public static void getPacingDetails(CallbackReceiver<PacingDetails> receiver) {
        // PacingDetails carries no data, so any status-1 answer yields a new, empty instance.
        service.getPacing().enqueue(new JsonCallback<>(receiver, json -> json.optInt("status", 2) == 1 ? new PacingDetails() : null));
    }

    private static RequestBody jsonBody(JSONObject request) {
        // The body is the request's toString, so a request like {"language":"en"} is sent exactly
        // as that text.
        return RequestBody.create(MediaType.parse("application/json"), request.toString());
    }

    /**
     * Reads the answer as JSON and hands the receiver, on the main looper, what the result
     * function makes of it. Non-200 or empty bodies pass the HTTP code; an unreadable body, a
     * null result or a transport failure pass 2.
     */
    static class JsonCallback<T> implements Callback<ResponseBody> {

        /**
         * Package-visible so that subclasses and chained receivers can reach the caller's
         * receiver.
         */
        final CallbackReceiver<T> receiver;
        private final Function<JSONObject, T> result;

        JsonCallback(CallbackReceiver<T> receiver, Function<JSONObject, T> result) {
            this.receiver = receiver;
            this.result = result;
        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            // Every outcome is posted to the main looper and reaches the receiver from its queue.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Any code other than 200 fails with that code, for example 401, 500 or even 204.
            if (response.code() != 200 || response.body() == null) {
                mainHandler.post(() -> receiver.onFailure(response.code()));
                return;
            }
            T value = null;
            try {
                // string() reads the whole body. A parse error, or an exception in the result
                // function, lands in the catch and leaves value null.
                value = result.apply(new JSONObject(response.body().string()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            T finalValue = value;
            mainHandler.post(() -> {
                if (finalValue != null) {
                    receiver.onSuccess(finalValue);
                } else {
                    // A null result fails with 2, the same code as an unusable body.
                    receiver.onFailure(2);
                }
            });
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // A transport failure also gives 2, so receivers cannot tell it apart from a bad
            // status.
            new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
        }
    }
}
