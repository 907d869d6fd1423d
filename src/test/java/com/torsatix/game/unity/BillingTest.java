/*
 * Runs the activity's billing paths against PlayBillingStandIn, which UnityHost.installPlayStore
 * binds where the billing library looks for the Play Store service. Each test first sets up what
 * the service owns or lists. start then builds the activity, calls init with a pay key and idles
 * the main looper. Purchase results arrive as code 10002 followed by the purchase JSON, which the
 * tests parse back to check individual fields.
 */
package com.torsatix.game.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Init, purchases, subscriptions, payment history, the purchase screen's result and release, through
 * the billing library and the Play Store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The one product id whose purchase is expected to be consumed afterwards.
     */
    static final String PRODUCT_299 = "neon.glow.real3d.color.puzzle.free.android.299";

    private final List<String> results = new ArrayList<>();
    /**
     * Built once per test instance; start and the destroy test drive the same controller.
     */
    private final ActivityController<AndroidUnitySAPluginActivity> controller = Robolectric.buildActivity(AndroidUnitySAPluginActivity.class);
    private AndroidUnitySAPluginActivity activity;

    private void start(String payKey) {
        activity = controller.setup().get();
        activity.init(payKey, (code, msg, data) -> results.add(code + " " + data));
        // Lets the service bind and the library's tasks, which installPlayStore runs in place,
        // complete before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds purchase JSON in Google's shape. The token also forms the order id, so token t1 gives
     * orderId GPA.1-t1, and the payload is used as given.
     */
    private static String purchase(String productId, String payload, String token) {
        return "{\"orderId\":\"GPA.1-" + token + "\",\"packageName\":\"com.torsatix.game.unity\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\",\"autoRenewing\":true}";
    }

    @Test
    public void initWithAKeyBindsAndLoadsOwnedPurchases() {
        UnityHost.installPlayStore().markOwned("inapp", "gems", purchase("gems", "inapp:gems:x", "t1"));
        start("KEY");
        assertTrue(activity.billing.isInitialized());
        assertTrue(activity.billing.isPurchased("gems"));
    }

    @Test
    public void withoutInitsKeyPurchasesAreRefusedWithAToast() {
        UnityHost.installPlayStore();
        // An empty key leaves billing null, and purchases are refused with a toast before any
        // callback.
        start("");
        assertNull(activity.billing);
        activity.doPurchase("gems", "cp");
        assertEquals("please init google pay service first!", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void withoutThePlayServicePurchasesAreRefusedWithAToast() {
        // No Play Store service is installed, so a subscription is refused with a toast and no
        // callback.
        start("KEY");
        activity.doSubscribe("vip.month", "cp");
        assertEquals("google pay service is not available!", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void anEmptyProductIdIsOnlyWarnedAbout() {
        UnityHost.installPlayStore();
        start("KEY");
        // An empty product id only leaves a log line under the activity's TAG.
        activity.doPurchase("", "cp");
        assertTrue(results.isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(AndroidUnitySAPluginActivity.TAG);
        assertEquals("productId is null or empty", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void unpaidPurchaseAndSubscriptionFail() {
        UnityHost.installPlayStore();
        start("KEY");
        // The service owns neither product, so both calls report 10003.
        activity.doPurchase("gems", "cp");
        activity.doSubscribe("vip.month", "cp");
        assertEquals("[10003 , 10003 ]", results.toString());
    }

    @Test
    public void ownedProductSucceedsAndOnlyThe299ProductIsConsumed() {
        PlayBillingStandIn playStore = UnityHost.installPlayStore();
        playStore.markOwned("inapp", PRODUCT_299, purchase(PRODUCT_299, "inapp:" + PRODUCT_299 + ":x:cp", "t299"));
        playStore.markOwned("inapp", "gems", purchase("gems", "inapp:gems:x:cp", "t1"));
        start("KEY");
        // Owned products report 10002 at once, carrying the purchase's JSON.
        activity.doPurchase(PRODUCT_299, "cp");
        activity.doPurchase("gems", "cp");
        assertEquals(2, results.size());
        JSONObject bought = JSON.parseObject(results.get(0).substring("10002 ".length()));
        assertEquals(PRODUCT_299, bought.getString("productId"));
        assertEquals("t299", bought.getString("purchaseToken"));
        assertEquals(1700000000000L, (long) bought.getLong("purchaseTime"));
        assertTrue(results.get(1).startsWith("10002 {"));
        // Reloading from the service shows that the 299 product was consumed, while gems stays
        // owned.
        activity.billing.loadOwnedPurchasesFromGoogle();
        assertEquals("[gems]", activity.billing.listOwnedProducts().toString());
    }

    @Test
    public void ownedSubscriptionSucceeds() {
        UnityHost.installPlayStore().markOwned("subs", "vip.month", purchase("vip.month", "subs:vip.month:cp", "s1"));
        start("KEY");
        activity.doSubscribe("vip.month", "cp");
        assertEquals(1, results.size());
        assertEquals("vip.month", JSON.parseObject(results.get(0).substring("10002 ".length())).getString("productId"));
    }

    @Test
    public void paymentHistoryIsEmptyWhenNothingIsOwned() {
        UnityHost.installPlayStore();
        start("KEY");
        assertEquals("[]", activity.getPaymentHistory());
    }

    @Test
    public void paymentHistoryListsSubscriptionsWithPeriodsThenProducts() {
        PlayBillingStandIn playStore = UnityHost.installPlayStore();
        // Listings give the price in micros and the periods in ISO 8601 form; getPaymentHistory
        // turns these into a price and day counts.
        playStore.setListing("subs", "vip.month", "{\"productId\":\"vip.month\",\"type\":\"subs\",\"price_amount_micros\":2990000,\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}");
        playStore.setListing("inapp", "gems", "{\"productId\":\"gems\",\"type\":\"inapp\",\"price_amount_micros\":990000}");
        playStore.markOwned("subs", "vip.month", purchase("vip.month", "subs:vip.month:cp", "s1"));
        playStore.markOwned("inapp", "gems", purchase("gems", "inapp:gems:x", "t1"));
        start("KEY");
        JSONArray history = JSON.parseArray(activity.getPaymentHistory());
        assertEquals(2, history.size());
        // Subscriptions come first, with periods in days: P1M gives 30 and P1W gives 7.
        JSONObject sub = history.getJSONObject(0);
        assertEquals("vip.month", sub.getString("productId"));
        assertEquals(30, (int) sub.getInteger("subPeriod"));
        assertEquals(7, (int) sub.getInteger("subFreePeriod"));
        assertEquals(0, new BigDecimal(2.99).compareTo(sub.getBigDecimal("price")));
        JSONObject product = history.getJSONObject(1);
        assertEquals("gems", product.getString("productId"));
        // A product has no subscription period, so its null subPeriod is left out of the JSON.
        assertFalse(product.containsKey("subPeriod"));
        assertEquals(0, new BigDecimal(0.99).compareTo(product.getBigDecimal("price")));
    }

    @Test
    public void purchaseScreenResultGoesToBillingOtherResultsDoNot() {
        UnityHost.installPlayStore();
        start("KEY");
        // Request code 7 is not passed on to billing, so nothing is reported.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertTrue(results.isEmpty());
        // Request code 32459 is passed on to billing, where response code 1 is reported as 10003.
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("[10003 ]", results.toString());
    }

    @Test
    public void onDestroyReleasesBilling() {
        UnityHost.installPlayStore();
        start("KEY");
        controller.pause().stop().destroy();
        // The billing field stays set after destroy, but it is no longer initialized.
        assertFalse(activity.billing.isInitialized());
    }
}
