/*
 * Drives the chain from Retrofit callbacks, and each stage must pass three checks before the next
 * request starts with the same ApiService: HTTP 200 with a body, parsable JSON, and status 1.
 * Every passing stage posts a success event on the default EventBus, and every failure except a
 * missing list posts the stage's error event before reporting. Merchant parsing and coupon
 * matching run on single-thread executors, and the couponsets request is sent without waiting for
 * the merchant task. The success result is delivered through a Handler on the main looper, after
 * the helper lists have been stored.
 */
package ly.warp.sdk.utils.managers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.utils.WarplyManagerHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Chains three requests: shops, then couponsets, then user coupons. The merchant list and the full
 * coupon lists are stored in WarplyManagerHelper. The receiver gets only the active coupons,
 * sorted by expiration. HTTP failures pass the response code. Bad status, missing lists or
 * transport failures pass 2.
 */
class ShopsLoadCallback implements Callback<ResponseBody> {

    /**
     * Handed unchanged to both follow-up requests, so the couponsets and user-coupons calls use
     * the same service instance.
     */
    final ApiService service;
    /**
     * Raw CallbackReceiver that gets a CouponList on success and an int code on failure; each
     * branch below calls it at most once.
     */
    final CallbackReceiver receiver;

    ShopsLoadCallback(ApiService service, CallbackReceiver receiver) {
        this.service = service;
        this.receiver = receiver;
    }

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseMerchants) {
        // A 200 with a null body falls to the outer else, which passes the code through, so the
        // receiver sees 200 as the error.
        if (responseMerchants.code() == 200 && responseMerchants.body() != null) {
            JSONObject jobjMerchantsResponse = null;
            try {
                // A read error or invalid JSON leaves jobjMerchantsResponse null, which the next
                // check treats like a bad status and reports as 2.
                jobjMerchantsResponse = new JSONObject(responseMerchants.body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Status is compared as a string, so a numeric 1 also matches through optString. A
            // missing key fails has(), and any other value, such as 0, ends with error 2.
            if (jobjMerchantsResponse != null && jobjMerchantsResponse.has("status")  && jobjMerchantsResponse.optString("status", "2").equals("1")) {
                // The success event fires before the shops array is extracted, so it is posted
                // even when the list then turns out to be missing.
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                dynatraceEvent.setEventName("custom_success_shops_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                JSONArray jMerchantsBody = null;
                try {
                    // optJSONObject gives null for a missing key, and the next call on that null
                    // throws, which the catch absorbs. In every such case jMerchantsBody stays
                    // null and the chain ends with error 2, without an error event.
                    jMerchantsBody = jobjMerchantsResponse.optJSONObject("context").optJSONObject("MAPP_SHOPS").optJSONArray("result");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jMerchantsBody != null) {
                    MerchantList mMerchantList = new MerchantList();
                    // load merchant list here
                    ExecutorService executorShops = Executors.newFixedThreadPool(1);
                    // The lambda can only capture effectively final locals, and jMerchantsBody is
                    // reassigned inside the try above.
                    JSONArray finalMerchantsJBody = jMerchantsBody;
                    // Merchants are parsed off the callback thread. Nothing orders this task
                    // before the coupon steps, so the helper's merchant list may be replaced
                    // before or after the coupons are stored.
                    executorShops.submit(() -> {
                        for (int i = 0; i < finalMerchantsJBody.length(); i++) {
                            // A non-object element makes optJSONObject return null, and that null
                            // is passed to the Merchant constructor as is. An empty array stores
                            // an empty list.
                            mMerchantList.add(new Merchant(finalMerchantsJBody.optJSONObject(i)));
                        }
                        // The list is handed to the helper only after the loop has added every
                        // element.
                        WarplyManagerHelper.setMerchantList(mMerchantList);
                        // This pool only ever receives this one task, so shutdownNow here has
                        // nothing queued to cancel and just ends the pool from inside.
                        executorShops.shutdownNow();
                    });
                    // shutdown right after submit still lets the already submitted task run to
                    // completion, while refusing new work, so the thread ends when parsing is
                    // done.
                    executorShops.shutdown();

                    // make another call here
                    WarplyManager.getCouponsetsRetro(service, new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCouponsets) {
                            // Same gate as the shops stage. A non-200 code is passed through, a
                            // 200 with a null body reports 200, and a bad body or bad status
                            // reports 2.
                            if (responseCouponsets.code() == 200 && responseCouponsets.body() != null) {
                                JSONObject jobjCouponsetsResponse = null;
                                try {
                                    // The body stream is read once here; a failure leaves the
                                    // object null and leads to error 2.
                                    jobjCouponsetsResponse = new JSONObject(responseCouponsets.body().string());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // As with shops, status is compared as the string "1".
                                if (jobjCouponsetsResponse != null && jobjCouponsetsResponse.has("status")  && jobjCouponsetsResponse.optString("status", "2").equals("1")) {
                                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                    dynatraceEvent.setEventName("custom_success_couponsets_loyalty");
                                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                                    // Kept so the inner callback can extract the couponsets array
                                    // later. Couponsets are parsed only once the user-coupons
                                    // response has also arrived.
                                    JSONObject finalJobjCouponsetsResponse = jobjCouponsetsResponse;

                                    // The user-coupons request starts only after the couponsets
                                    // status check passes, and it does not wait for the merchant
                                    // task.
                                    WarplyManager.getUserCouponsRetro(service, new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseCoupons) {
                                            if (responseCoupons.code() == 200 && responseCoupons.body() != null) {
                                                JSONObject jobjCouponsResponse = null;
                                                try {
                                                    jobjCouponsResponse = new JSONObject(responseCoupons.body().string());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // This stage reads status with optInt, so a number 1
                                                // or the string "1" both pass. A non-numeric value
                                                // falls back to the default 2 and fails.
                                                if (jobjCouponsResponse != null && jobjCouponsResponse.has("status")  && jobjCouponsResponse.optInt("status", 2) == 1) {
                                                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                                    dynatraceEvent.setEventName("custom_success_user_coupons_loyalty");
                                                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));
                                                    JSONObject finalJobjCouponsResponse = jobjCouponsResponse;
                                                    // Matching and sorting run on their own
                                                    // single-thread pool, so the Retrofit callback
                                                    // returns without doing that work.
                                                    ExecutorService executor = Executors.newFixedThreadPool(1);
                                                    executor.submit(() -> {
                                                        JSONArray jCouponsBody = null;
                                                        try {
                                                            // optJSONArray does not throw; a missing or
                                                            // non-array result simply leaves null.
                                                            jCouponsBody = finalJobjCouponsResponse.optJSONArray("result");
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        JSONArray jCouponsetsBody = null;
                                                        try {
                                                            // A missing context makes the chained call throw on
                                                            // null, which is caught and leaves jCouponsetsBody
                                                            // null.
                                                            jCouponsetsBody = finalJobjCouponsetsResponse.optJSONObject("context").optJSONArray("MAPP_COUPON");
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }

                                                        // If either array is missing, the chain ends with
                                                        // error 2 and the helper lists are not updated.
                                                        // Empty arrays still count as present, giving empty
                                                        // stored lists and a success with an empty active
                                                        // list.
                                                        if (jCouponsetsBody != null && jCouponsBody != null) {
                                                            CouponList mCouponList = new CouponList();
                                                            CouponsetsList mCouponsetList = new CouponsetsList();
                                                            // load coupons list here
                                                            // parse through couponsets json array
                                                            for (int i = 0; i < jCouponsetsBody.length(); i++) {
                                                                // Every couponset is kept in response order,
                                                                // including those with no matching coupon.
                                                                Couponset tempCouponset = new Couponset(jCouponsetsBody.optJSONObject(i));
                                                                mCouponsetList.add(tempCouponset);

                                                                // parse through coupons json array to find couponsets with the same uuid
                                                                for (int j = 0; j < jCouponsBody.length(); j++) {
                                                                    Coupon tempCoupon = new Coupon(jCouponsBody.optJSONObject(j));
                                                                    // On a match, the couponset's description, image,
                                                                    // name, merchant, inner text and pricing fields are
                                                                    // copied onto the coupon.
                                                                    if (tempCoupon.getCouponsetUuid().equals(tempCouponset.getUuid())) {
                                                                        // assign description
                                                                        tempCoupon.setDescription(tempCouponset.getShortDescription());
                                                                        tempCoupon.setImage(tempCouponset.getImgPreview());
                                                                        tempCoupon.setName(tempCouponset.getName());
                                                                        tempCoupon.setMerchantUuid(tempCouponset.getMerchantUuid());
                                                                        tempCoupon.setInnerText(tempCouponset.getInnerText());
                                                                        tempCoupon.setDiscount_type(tempCouponset.getDiscount_type());
                                                                        tempCoupon.setFinal_price(tempCouponset.getFinal_price());
                                                                        // add to the list
                                                                        mCouponList.add(tempCoupon);
                                                                    }
                                                                }
                                                            }
                                                            // Both lists are stored before filtering, so the
                                                            // helper also keeps inactive coupons. The active
                                                            // list below holds the same Coupon objects, so the
                                                            // expiration dates set there also appear on the
                                                            // stored coupons.
                                                            WarplyManagerHelper.setCouponsets(mCouponsetList);
                                                            WarplyManagerHelper.setCouponList(mCouponList);



                                                            // sort active coupons based on expiration (soonest to expire)
                                                            // create the active coupons list here
                                                            CouponList mActiveCouponList = new CouponList();
                                                            for (Coupon coupon : mCouponList) {
                                                                // Only status 1 counts as active. Coupons with any
                                                                // other status are left out of the receiver's list
                                                                // but stay in the stored list.
                                                                if (coupon.getStatus() == 1) {
                                                                    // if coupon is active, parse its expiration date
                                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                                    // This is the fallback when parsing fails: the
                                                                    // moment of parsing, so such a coupon sorts among
                                                                    // those expiring around now.
                                                                    Date newDate = new Date();
                                                                    try {
                                                                        // DateFormat.parse(String) reads from the start and
                                                                        // ignores trailing text, so a value that also
                                                                        // carries seconds still parses. A string that does
                                                                        // not begin in this pattern throws and keeps the
                                                                        // fallback.
                                                                        newDate = simpleDateFormat.parse(coupon.getExpiration());
                                                                    } catch (ParseException e1) {
                                                                        e1.printStackTrace();
                                                                    }
                                                                    // Every active coupon gets a non-null Date here,
                                                                    // which the comparator below relies on.
                                                                    coupon.setExpirationDate(newDate);
                                                                    mActiveCouponList.add(coupon);
                                                                }
                                                            }

                                                            // Ascending order puts the soonest expiration first.
                                                            // Coupons with equal dates keep their matching
                                                            // order, because Collections.sort is stable.
                                                            Collections.sort(mActiveCouponList, (coupon1, coupon2) -> {
                                                                return coupon1.getExpirationDate().compareTo(coupon2.getExpirationDate());
                                                            });

                                                            // handler to notify on main thread
                                                            Handler mainHandler = new Handler(Looper.getMainLooper());
                                                            // onSuccess runs on the main thread and receives
                                                            // only the active, sorted list.
                                                            mainHandler.post(() -> {
                                                                // notify success
                                                                receiver.onSuccess(mActiveCouponList);
                                                            });
                                                            // This runs inside the task itself, and the pool was
                                                            // already shut down after submit, so this call only
                                                            // ends the thread.
                                                            executor.shutdownNow();
                                                        } else {
                                                            // notify coupons error due to a missing coupons or couponsets list
                                                            new Handler(Looper.getMainLooper()).post(() -> receiver.onFailure(2));
                                                        }
                                                    });
                                                    // Accepts no further tasks but lets the submitted
                                                    // matching task finish.
                                                    executor.shutdown();

                                                } else {
                                                    // A 200 whose body is unparsable or whose status is
                                                    // not 1 ends here with code 2. Unlike the
                                                    // missing-list case, this reports on the Retrofit
                                                    // callback thread rather than through a main-looper
                                                    // Handler.
                                                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                                    dynatraceEvent.setEventName("custom_error_user_coupons_loyalty");
                                                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                                    // notify coupons error due to unsuccessful status
                                                    receiver.onFailure(2);
                                                }
                                            } else {
                                                // A non-200 code passes through unchanged; for
                                                // example, a 401 reaches the receiver as 401.
                                                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                                dynatraceEvent.setEventName("custom_error_user_coupons_loyalty");
                                                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                                // notify coupons error due to response body null or error code
                                                receiver.onFailure(responseCoupons.code());
                                            }
                                        }

                                        @Override
                                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                            // A transport failure has no HTTP code, so the fixed
                                            // code 2 is reported.
                                            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                            dynatraceEvent.setEventName("custom_error_user_coupons_loyalty");
                                            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                            // notify coupons error due to complete failure
                                            receiver.onFailure(2);
                                        }
                                    });
                                } else {
                                    // The couponsets body was missing, was not JSON, or had a
                                    // status other than "1"; the user-coupons request is never
                                    // sent.
                                    LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                    dynatraceEvent.setEventName("custom_error_couponsets_loyalty");
                                    EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                    // notify couponsets error due to unsuccessful status
                                    receiver.onFailure(2);
                                }
                            } else {
                                // The couponsets HTTP code is passed through, or 200 when the body
                                // was null.
                                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                                dynatraceEvent.setEventName("custom_error_couponsets_loyalty");
                                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                                // notify couponsets error due to response body null or error code
                                receiver.onFailure(responseCouponsets.code());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            // There was no couponsets response at all, so 2 is reported, and the
                            // merchant task may still be running.
                            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                            dynatraceEvent.setEventName("custom_error_couponsets_loyalty");
                            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                            // notify couponsets error due to complete failure
                            receiver.onFailure(2);
                        }
                    });
                } else {
                    // notify shops error due to a missing shops list
                    receiver.onFailure(2);
                }
            } else {
                // An unparsable shops body or a status other than "1" stops the chain before any
                // further request.
                LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
                dynatraceEvent.setEventName("custom_error_shops_loyalty");
                EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

                // notify shops error due to unsuccessful status
                receiver.onFailure(2);
            }
        } else {
            // The shops HTTP code reaches the receiver as the error; for example, a 500 is
            // reported as 500.
            LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
            dynatraceEvent.setEventName("custom_error_shops_loyalty");
            EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

            // notify shops error due to response body null or error code
            receiver.onFailure(responseMerchants.code());
        }
    }

    @Override
    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
        // The shops request got no response, so no HTTP code exists and 2 is reported.
        LoyaltySDKDynatraceEventModel dynatraceEvent = new LoyaltySDKDynatraceEventModel();
        dynatraceEvent.setEventName("custom_error_shops_loyalty");
        EventBus.getDefault().post(new WarplyEventBusManager(dynatraceEvent));

        // notify shops error due to complete failure
        receiver.onFailure(2);
    }
}
