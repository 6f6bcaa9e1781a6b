/*
 * Runs WarplyManager against a MockWebServer under Robolectric. Each test queues canned answers in
 * the order its requests go out, starts one public call with a recording receiver, and then idles
 * the main looper until an answer arrives. The checks cover parsing, failure codes, delivery on
 * the main looper, the lists stored in WarplyManagerHelper, the events posted on EventBus, and the
 * 401 path, where a token refresh comes before the request is resent with the new bearer header.
 * Static state carries over from one test to the next.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WarplyManagerTest {

    /**
     * One shop, uuid m1, nested under context, MAPP_SHOPS and result, with status 1.
     */
    static final String SHOPS = "{\"status\":1,\"context\":{\"MAPP_SHOPS\":{\"result\":[{\"uuid\":\"m1\"}]}}}";
    /**
     * One couponset, cs1, named Coffee with a final price of 2.5, in the array that getCouponsets
     * reads.
     */
    static final String COUPONSETS = "{\"status\":1,\"context\":{\"MAPP_COUPON\":[{\"uuid\":\"cs1\",\"name\":\"Coffee\",\"final_price\":2.5}]}}";
    /**
     * Two unified coupons under result.coupons: u1, then u2.
     */
    static final String UNIFIED = "{\"status\":1,\"result\":{\"coupons\":[{\"uuid\":\"u1\"},{\"uuid\":\"u2\"}]}}";

    /**
     * As a rule, the server starts before each test and shuts down after it; it serves the queued
     * answers in order.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Event names in the order they arrive; both onEvent and the assertion lock the list.
     */
    final List<String> events = new ArrayList<>();

    /** Records what a request handed on, and whether it arrived on the main looper. */
    static class Receiver<T> implements CallbackReceiver<T> {
        /**
         * Volatile because await polls these fields between idles of the main looper.
         */
        volatile T result;
        volatile Integer error;
        volatile boolean onMainLooper;

        @Override
        public void onSuccess(T result) {
            onMainLooper = Looper.myLooper() == Looper.getMainLooper();
            this.result = result;
        }

        @Override
        public void onFailure(int errorCode) {
            onMainLooper = Looper.myLooper() == Looper.getMainLooper();
            error = errorCode;
        }

        Receiver<T> await() throws InterruptedException {
            // The wait ends once a result or an error arrives; a success that carried null would
            // not end it.
            WarplyManagerTest.await(() -> result != null || error != null);
            return this;
        }
    }

    /**
     * At most 500 rounds of idling plus a 10 ms sleep, about five seconds in total, then the test
     * fails if the answer has not come.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    @Subscribe
    public void onEvent(WarplyEventBusManager event) {
        synchronized (events) {
            events.add(event.getDynatraceEvent().getEventName());
        }
    }

    @Before
    public void setUp() {
        // server.url("/") ends in a slash, as Retrofit's base URL must. Any token an earlier test
        // stored stays in place, because init does not touch it.
        WarplyManager.init(server.url("/").toString());
    }

    void answer(int code, String body) {
        // Queues one answer, which goes to the next request sent, whatever its path.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    @Test
    public void shopsHandOnActiveCouponsSoonestFirstAndStoreAllMatched() throws Exception {
        // Queued in the order the shops flow asks for them: shops, couponsets, then user coupons.
        answer(200, SHOPS);
        answer(200, COUPONSETS);
        // Four coupons: two active cs1 coupons, one inactive cs1 coupon, and one active coupon for
        // an unknown couponset.
        answer(200, "{\"status\":1,\"result\":["
                + "{\"couponset_uuid\":\"cs1\",\"status\":1,\"expiration\":\"2027-03-01 12:30\"},"
                + "{\"couponset_uuid\":\"cs1\",\"status\":0,\"expiration\":\"2027-01-01 10:00\"},"
                + "{\"couponset_uuid\":\"other\",\"status\":1,\"expiration\":\"2027-01-01 10:00\"},"
                + "{\"couponset_uuid\":\"cs1\",\"status\":1,\"expiration\":\"2027-03-01 09:00\"}]}");
        // Cleared first, so the later wait proves that this call stored the merchants.
        WarplyManagerHelper.setMerchantList(null);
        // Registered only around the call and unregistered in finally, so a failed wait leaves no
        // subscriber behind.
        EventBus.getDefault().register(this);
        Receiver<CouponList> receiver = new Receiver<>();
        try {
            WarplyManager.getShops(receiver);
            receiver.await();
        } finally {
            EventBus.getDefault().unregister(this);
        }

        assertTrue(receiver.onMainLooper);
        // Two of the four remain: the inactive coupon and the unmatched coupon drop out.
        assertEquals(2, receiver.result.size());
        // The soonest expiration comes first, even though it came last in the answer.
        assertEquals("2027-03-01 09:00", receiver.result.get(0).getExpiration());
        assertEquals("2027-03-01 12:30", receiver.result.get(1).getExpiration());
        Coupon coupon = receiver.result.get(0);
        // The name and price come from couponset cs1, copied onto the coupon.
        assertEquals("Coffee", coupon.getName());
        assertEquals(2.5, coupon.getFinal_price(), 0);
        // All three cs1 coupons are stored, the inactive one included.
        assertEquals(3, WarplyManagerHelper.getCouponList().size());
        assertEquals("cs1", WarplyManagerHelper.getCouponsets().get(0).getUuid());
        // Waited for rather than checked at once, so the merchants need not be stored before the
        // receiver answers.
        await(() -> WarplyManagerHelper.getMerchantList() != null);
        assertEquals("m1", WarplyManagerHelper.getMerchantList().get(0).getUuid());
        synchronized (events) {
            // One success event per request, in the order of the requests.
            assertEquals(List.of("custom_success_shops_loyalty", "custom_success_couponsets_loyalty",
                    "custom_success_user_coupons_loyalty"), events);
        }
    }

    @Test
    public void shopsFailuresPassStatusTwoOrTheHttpCode() throws Exception {
        // A shops answer with status 2, and a status-1 answer with no shops inside, each end the
        // call with 2.
        answer(200, "{\"status\":2}");
        Receiver<CouponList> badStatus = new Receiver<>();
        WarplyManager.getShops(badStatus);
        assertEquals(Integer.valueOf(2), badStatus.await().error);

        answer(200, "{\"status\":1}");
        Receiver<CouponList> noShops = new Receiver<>();
        WarplyManager.getShops(noShops);
        assertEquals(Integer.valueOf(2), noShops.await().error);

        answer(200, SHOPS);
        // The couponsets answer lacks context, so the call fails with 2 even though the shops
        // loaded.
        answer(200, "{\"status\":1}");
        answer(200, "{\"status\":1,\"result\":[]}");
        Receiver<CouponList> noCouponsets = new Receiver<>();
        WarplyManager.getShops(noCouponsets);
        assertEquals(Integer.valueOf(2), noCouponsets.await().error);
        assertTrue(noCouponsets.onMainLooper);

        answer(200, SHOPS);
        answer(200, COUPONSETS);
        // A non-200 answer passes its HTTP code, 500, instead of 2.
        answer(500, "");
        Receiver<CouponList> httpError = new Receiver<>();
        WarplyManager.getShops(httpError);
        assertEquals(Integer.valueOf(500), httpError.await().error);
    }

    @Test
    public void userCouponsPostTheRequestAndHandOnTheCoupons() throws Exception {
        answer(200, UNIFIED);
        Receiver<ArrayList<UnifiedCoupon>> receiver = new Receiver<>();
        WarplyManager.getUserCoupons(new JSONObject("{\"language\":\"en\"}"), receiver);

        assertEquals("u2", receiver.await().result.get(1).getUuid());
        RecordedRequest request = server.takeRequest();
        assertEquals("/user/coupons/unified", request.getPath());
        assertEquals("{\"language\":\"en\"}", request.getBody().readUtf8());
    }

    @Test
    public void userCouponsWithCouponsetsStoreTheCouponsets() throws Exception {
        answer(200, COUPONSETS);
        answer(200, UNIFIED);
        // Cleared first, so the assertion below proves that this call stored the couponsets.
        WarplyManagerHelper.setCouponsets(null);
        Receiver<ArrayList<UnifiedCoupon>> receiver = new Receiver<>();
        WarplyManager.getUserCouponsWithCouponsets(new JSONObject(), receiver);

        assertEquals(2, receiver.await().result.size());
        assertEquals("Coffee", WarplyManagerHelper.getCouponsets().get(0).getName());
    }

    @Test
    public void userCouponsWithCouponsetsRefreshTheTokenOn401AndReissue() throws Exception {
        answer(200, COUPONSETS);
        // The user coupons request gets 401. A refresh then stores t3, and the user coupons
        // request is sent a second time.
        answer(401, "");
        answer(200, "{\"status\":1,\"access_token\":\"t3\"}");
        answer(200, UNIFIED);
        Receiver<ArrayList<UnifiedCoupon>> receiver = new Receiver<>();
        WarplyManager.getUserCouponsWithCouponsets(new JSONObject(), receiver);

        assertEquals(2, receiver.await().result.size());
        server.takeRequest();
        server.takeRequest();
        assertEquals("/auth/refresh", server.takeRequest().getPath());
        // The repeated request carries the refreshed token.
        assertEquals("Bearer t3", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void userCouponsWithCouponsetsHandOnTheStatusOfAFailedRefresh() throws Exception {
        answer(200, COUPONSETS);
        answer(401, "");
        // A refresh that answers with status 5 reaches the caller as error 5, not 2.
        answer(200, "{\"status\":5}");
        Receiver<ArrayList<UnifiedCoupon>> receiver = new Receiver<>();
        WarplyManager.getUserCouponsWithCouponsets(new JSONObject(), receiver);

        assertEquals(Integer.valueOf(5), receiver.await().error);
    }

    @Test
    public void submitOrderHandsOnTheAnswerOnTheMainLooper() throws Exception {
        answer(200, "{\"status\":1,\"result\":{\"id\":7}}");
        Receiver<JSONObject> receiver = new Receiver<>();
        WarplyManager.submitOrder(new JSONObject("{\"item\":\"cs1\"}"), receiver);

        assertEquals(7, receiver.await().result.getJSONObject("result").getInt("id"));
        assertTrue(receiver.onMainLooper);
        assertEquals("{\"item\":\"cs1\"}", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void submitOrderRefreshesTheTokenOn401AndSubmitsAgain() throws Exception {
        // The order gets 401, a refresh stores t4, and the same order is sent again.
        answer(401, "");
        answer(200, "{\"status\":1,\"access_token\":\"t4\"}");
        answer(200, "{\"status\":1,\"result\":{\"id\":8}}");
        Receiver<JSONObject> receiver = new Receiver<>();
        WarplyManager.submitOrder(new JSONObject("{\"item\":\"cs1\"}"), receiver);

        assertEquals(8, receiver.await().result.getJSONObject("result").getInt("id"));
        server.takeRequest();
        server.takeRequest();
        // The third request is the resent order: same body, new bearer token.
        RecordedRequest again = server.takeRequest();
        assertEquals("Bearer t4", again.getHeader("Authorization"));
        assertEquals("{\"item\":\"cs1\"}", again.getBody().readUtf8());
    }

    @Test
    public void submitOrderFailuresReachTheMainLooper() throws Exception {
        // Three failure paths: an order status other than 1 gives 2, a refresh with status 5 gives
        // 5, and a refresh answered with 503 gives 503. Each failure must reach the receiver on
        // the main looper.
        answer(200, "{\"status\":2}");
        Receiver<JSONObject> badStatus = new Receiver<>();
        WarplyManager.submitOrder(new JSONObject(), badStatus);
        assertEquals(Integer.valueOf(2), badStatus.await().error);
        assertTrue(badStatus.onMainLooper);

        answer(401, "");
        answer(200, "{\"status\":5}");
        Receiver<JSONObject> failedRefresh = new Receiver<>();
        WarplyManager.submitOrder(new JSONObject(), failedRefresh);
        assertEquals(Integer.valueOf(5), failedRefresh.await().error);
        assertTrue(failedRefresh.onMainLooper);

        answer(401, "");
        answer(503, "");
        Receiver<JSONObject> refreshError = new Receiver<>();
        WarplyManager.submitOrder(new JSONObject(), refreshError);
        assertEquals(Integer.valueOf(503), refreshError.await().error);
        assertTrue(refreshError.onMainLooper);
    }

    @Test
    public void activityShowsStepsOnceThePacingLoads() throws Exception {
        // Any status-1 pacing answer counts as loaded; the result object's contents do not matter.
        answer(200, "{\"status\":1,\"result\":{}}");
        Robolectric.buildActivity(BaseFragmentActivity.class).setup();

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text expected after a successful pacing answer.
        assertEquals("Steps", ShadowToast.getTextOfLatestToast());
        assertEquals("/user/pacing", server.takeRequest().getPath());
    }

    @Test
    public void refreshTokenStoresTheTokenForLaterRequests() throws Exception {
        // The refresh answer, followed by an answer for a later request that should carry the new
        // token.
        answer(200, "{\"status\":1,\"access_token\":\"t6\"}");
        answer(200, UNIFIED);
        Receiver<JSONObject> receiver = new Receiver<>();
        WarplyManager.refreshToken(receiver);
        assertEquals("t6", receiver.await().result.getString("access_token"));

        Receiver<ArrayList<UnifiedCoupon>> coupons = new Receiver<>();
        WarplyManager.getUserCoupons(new JSONObject(), coupons);
        coupons.await();
        server.takeRequest();
        assertEquals("Bearer t6", server.takeRequest().getHeader("Authorization"));
    }
}
