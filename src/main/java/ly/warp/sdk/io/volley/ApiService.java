/*
 * Each call returns the raw ResponseBody, and the caller parses it as JSON.
 */
package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The loyalty backend's calls, relative to the base URL given to WarplyManager.init.
 */
public interface ApiService {

    @GET("shops")
    Call<ResponseBody> getMerchants();

    @GET("couponsets")
    Call<ResponseBody> getCouponsets();

    @GET("user/coupons")
    Call<ResponseBody> getUserCoupons();

    /**
     * A POST whose body is the caller's request JSON.
     */
    @POST("user/coupons/unified")
    Call<ResponseBody> getUnifiedCoupons(@Body RequestBody body);

    @POST("user/orders")
    Call<ResponseBody> submitOrder(@Body RequestBody body);

    /**
     * Sends no body; any stored token goes in the interceptor's header.
     */
    @POST("auth/refresh")
    Call<ResponseBody> refreshToken();

    @GET("user/pacing")
    Call<ResponseBody> getPacing();
}
