/*
 * Drives the SDK the way a host app would, one request at a time. Each call gets a receiver that
 * prints the outcome and sets a flag. The main looper is then idled until that flag is set or
 * about five seconds pass. Nothing is asserted, so a timeout just moves on to the next request.
 */
package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host app's part, against the backend at -Dwarply.url (see the README): user coupons with
 * couponsets, active coupons from shops, user coupons, orders and the activity, printing what each
 * receiver got. Its name keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // A missing property gives a null base URL, which Retrofit's builder rejects. The URL must
        // also end in a slash.
        WarplyManager.init(System.getProperty("warply.url"));

        // Couponsets load first, then the user coupons; only the final coupon list reaches this
        // receiver, printed as uuids.
        this.<ArrayList<UnifiedCoupon>>request("user coupons with couponsets", Example::uuids,
                receiver -> WarplyManager.getUserCouponsWithCouponsets(new JSONObject(), receiver));
        // Prints each coupon's name, copied from its couponset, next to the expiration text read
        // from the coupon's own JSON.
        this.<CouponList>request("active coupons from shops", coupons -> {
            StringBuilder text = new StringBuilder();
            for (Coupon coupon : coupons) {
                text.append(coupon.getName()).append(" (expires ").append(coupon.getExpiration()).append(") ");
            }
            return text;
        }, WarplyManager::getShops);
        this.<ArrayList<UnifiedCoupon>>request("user coupons", Example::uuids,
                receiver -> WarplyManager.getUserCoupons(new JSONObject(), receiver));
        // submitOrder posts this order body unchanged, and sends it again after a token refresh if
        // the first answer is 401.
        JSONObject order = new JSONObject().put("couponset_uuid", "cs-coffee").put("quantity", 1);
        this.<JSONObject>request("order", answer -> "id " + answer.optJSONObject("result").optInt("id"),
                receiver -> WarplyManager.submitOrder(order, receiver));
        // Shows how the backend answers a bare order: a status-1 answer is printed whole, and
        // anything else as a failure code.
        this.<JSONObject>request("empty order", answer -> answer,
                receiver -> WarplyManager.submitOrder(new JSONObject(), receiver));

        // setup runs onCreate, which starts the pacing request; the toast is the sign that
        // StepsCallback ran.
        Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("activity: toast " + ShadowToast.getTextOfLatestToast());
    }

    static String uuids(ArrayList<UnifiedCoupon> coupons) {
        StringBuilder text = new StringBuilder();
        for (UnifiedCoupon coupon : coupons) {
            text.append(coupon.getUuid()).append(' ');
        }
        return text.toString();
    }

    <T> void request(String name, Function<T, Object> show, Consumer<CallbackReceiver<T>> start) throws InterruptedException {
        // A mutable holder that the anonymous receiver can set, which a plain local variable could
        // not be.
        AtomicBoolean answered = new AtomicBoolean();
        start.accept(new CallbackReceiver<T>() {
            @Override
            public void onSuccess(T result) {
                System.out.println(name + ": " + show.apply(result));
                answered.set(true);
            }

            @Override
            public void onFailure(int errorCode) {
                System.out.println(name + ": failure " + errorCode);
                answered.set(true);
            }
        });
        // Waiting here keeps requests from overlapping, so each printed answer follows its own
        // name.
        idleUntil(answered::get);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds in total, then it returns without
        // failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Answers are posted to the main looper, which Robolectric runs only when idled, so
            // without this no receiver would run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
