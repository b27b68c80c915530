/*
 * Tests the store flow by calling BigDActivity's store methods and reading the answers the game
 * gets through UnitySendMessage, which UnityPlayer logs under its tag. Each test launches a fresh
 * activity. install calls ddwPay to create the GgBilling helper, then swaps its mBillingClient for
 * Store, a BillingClient whose answers the test controls. connect also starts the connection and
 * drops the messages that causes. received idles the main looper and keeps only Callback_PayFinish
 * messages, with that prefix removed. It then clears the log, so each assertion sees only the
 * answers since the previous one, in order.
 */
package com.alvovik.bigd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The store, through BigDActivity's public methods as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * Every answer the game receives through GameEntry's Callback_PayFinish starts with this text
     * in the log, and received strips it.
     */
    static final String CALLBACK = "UnitySendMessage GameEntry.Callback_PayFinish: ";
    /**
     * The tail of each failed answer: an array holding one object whose purchase data and
     * signature are empty. A failed answer is its code followed by this, e.g. "1002" + FAILED.
     */
    static final String FAILED = "--SamllNext--[{\"INAPP_PURCHASE_DATA\":\"\",\"INAPP_DATA_SIGNATURE\":\"\"}]";

    /**
     * Kept so a test can drive the lifecycle, as the disconnect test does to destroy the activity.
     */
    ActivityController<BigDActivity> controller;
    BigDActivity activity;

    @Before
    public void launch()
    {
        controller = BigDActivityTest.launch();
        activity = controller.get();
    }

    /** Runs the UI-thread work, then returns what the game received since the last call. */
    List<String> received()
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        // Other lines under the tag, such as lifecycle calls, are skipped, so only pay answers
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            if (item.msg.startsWith(CALLBACK))
                messages.add(item.msg.substring(CALLBACK.length()));
        ShadowLog.clear();
        return messages;
    }

    static String paid(Purchase purchase)
    {
        // A paid answer is "true", the separator, then one object holding the purchase's original
        // JSON as a quoted, escaped string and its signature. For purchase("t1") the signature is
        // "sig-t1".
        return "true--SamllNext--[{\"INAPP_PURCHASE_DATA\":" + org.json.JSONObject.quote(purchase.getOriginalJson())
                + ",\"INAPP_DATA_SIGNATURE\":\"" + purchase.getSignature() + "\"}]";
    }

    static Purchase purchase(String token) throws JSONException
    {
        // The token also names the signature, so each purchase, and each paid() string, can be
        // told apart.
        return new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1}", "sig-" + token);
    }

    static SkuDetails details(String id) throws JSONException
    {
        // getSku returns id, which is what Store.querySkuDetailsAsync matches requested ids
        // against.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"1.99\"}");
    }

    static BillingResult result(int code)
    {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Opens the store and puts the test's own store in place of the unavailable Play Store. */
    Store install() throws Exception
    {
        activity.ddwPay();
        Store store = new Store();
        // mBillingClient is private to GgBilling, so reflection replaces it. This has to follow
        // ddwPay, which creates mPayHelper.
        Field client = GgBilling.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(activity.mPayHelper, store);
        return store;
    }

    Store connect() throws Exception
    {
        Store store = install();
        // Store.startConnection reports setup finished at once, so the helper's setup work runs
        // here, and received() drops what it sent.
        activity.mPayHelper.startConnection();
        received();
        return store;
    }

    @Test
    public void withoutPlayStoreTheStoreRetriesAndABuyIsNotPaid()
    {
        activity.ddwPay();
        GgBilling helper = activity.mPayHelper;
        // A second ddwPay keeps the same helper rather than making a new one.
        activity.ddwPay();
        assertSame(helper, activity.mPayHelper);

        long start = SystemClock.uptimeMillis();
        // With no Play Store the connection fails and a retry is scheduled 1000 ms ahead. Once it
        // runs, the next one is 2000 ms later, at start + 3000.
        assertEquals(Duration.ofMillis(start + 1000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ofMillis(start + 3000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        activity.product("gem", "order-1");
        // A buy while not connected answers 1002 with the FAILED tail.
        assertEquals(List.of("1002" + FAILED), received());
    }

    @Test
    public void connectingFetchesTheProductListAndRedeliversPurchases() throws Exception
    {
        activity.ddwPay();
        // The product list is asked for before Store is in place. Because Store later records the
        // query for "gem", the helper keeps the list until it connects.
        activity.queryGgSkuDetail("[{\"productIdStr\":\"gem\"}]");
        received();
        Store store = install();
        store.catalogue.add(details("gem"));
        store.owned.add(purchase("t1"));

        // The scheduled retry now reaches Store. On connecting, the helper queries the kept "gem"
        // list and the owned purchases, caches gem, and answers the owned purchase as paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first retry
        assertEquals(List.of("gem"), store.queried);
        assertTrue(activity.mPayHelper.skusWithSkuDetails.containsKey("gem"));
        assertEquals(List.of(paid(store.owned.get(0))), received());
    }

    @Test
    public void buyingACachedProductLaunchesTheFlowAndAnswersThePurchase() throws Exception
    {
        Store store = connect();
        SkuDetails gem = details("gem");
        // Putting the details in skusWithSkuDetails makes the product cached, so the buy can
        // launch at once.
        activity.mPayHelper.skusWithSkuDetails.put("gem", gem);

        // The third argument becomes the account id and the second the profile id, as the expected
        // params show. A launch answered OK sends the game nothing.
        activity.productExtraParams("gem", "order-1", "account-7");
        assertEquals(List.of(), received());
        BillingFlowParams expected = BillingFlowParams.newBuilder().setSkuDetails(gem)
                .setObfuscatedAccountId("account-7").setObfuscatedProfileId("order-1").build();
        // The library keeps the two ids under obfuscated names: compare with params built as the flow should be.
        assertEquals(Arrays.asList(expected.zzf(), expected.zzg(), expected.zzh()),
                Arrays.asList(store.launched.zzf(), store.launched.zzg(), store.launched.zzh()));

        Purchase bought = purchase("t1");
        // OK with a list gives one paid answer per purchase. USER_CANCELED with a null list gives
        // its response code, 1, followed by FAILED.
        activity.mPayHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(bought));
        activity.mPayHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(List.of(paid(bought), "1" + FAILED), received());

        // A launch that returns an error is answered at once with that code. ITEM_ALREADY_OWNED is
        // 7.
        store.launchCode = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        activity.product("gem", "order-2");
        assertEquals(List.of("7" + FAILED), received());
    }

    @Test
    public void buyingAnUncachedProductAnswers1003ThenFetchesAndLaunches() throws Exception
    {
        Store store = connect();
        store.catalogue.add(details("gem"));
        // An uncached product answers 1003 at once. The helper then queries the store and, finding
        // gem, still launches the flow.
        activity.product("gem", "order-1");
        assertEquals(List.of("1003" + FAILED), received());
        assertEquals(List.of("gem"), store.queried);
        assertNotNull(store.launched);

        // "gold" is not in the catalogue, so the query finds nothing. The list holds two 1003
        // answers because the one from the gem buy was never read.
        activity.product("gold", "order-2");
        assertEquals(List.of("1003" + FAILED, "1003" + FAILED), received());
    }

    @Test
    public void productDetailsAreCachedAndBadJsonQueriesNothing() throws Exception
    {
        Store store = connect();
        store.catalogue.add(details("gem"));
        // Both ids go out in one request, which sends the game nothing. Only ids the store
        // returns, here gem, enter the cache.
        activity.queryGgSkuDetail("[{\"productIdStr\":\"gem\"},{\"productIdStr\":\"gold\"}]");
        assertEquals(List.of(), received());
        assertEquals(List.of("gem", "gold"), store.queried);
        assertEquals(List.of("gem"), new ArrayList<>(activity.mPayHelper.skusWithSkuDetails.keySet()));

        // An object without productIdStr and text that is not JSON query nothing, so the count
        // stays at the two ids from before.
        activity.queryGgSkuDetail("[{\"id\":\"gem\"}]");
        activity.queryGgSkuDetail("not json");
        received();
        assertEquals(2, store.queried.size());
    }

    @Test
    public void consumeAndRestore() throws Exception
    {
        Store store = connect();
        // Tokens are split on commas and each is consumed in turn.
        activity.consumeProduct("a,b");
        received();
        assertEquals(List.of("a", "b"), store.consumed);

        activity.getExistProduct();
        // Restoring with no owned purchases answers 1005 with the FAILED tail.
        assertEquals(List.of("1005" + FAILED), received());
        store.owned.add(purchase("c"));
        store.owned.add(purchase("d"));
        // With owned purchases, each gets its own paid answer, in the store's order.
        activity.getExistProduct();
        assertEquals(List.of(paid(store.owned.get(0)), paid(store.owned.get(1))), received());
    }

    @Test
    public void aDisconnectAnswers1004AndReconnectsAndClosingEndsTheConnection() throws Exception
    {
        Store store = connect();
        // ready is cleared first so the helper sees a closed client. A disconnect answers 1004
        // and, one second later, reconnects through Store.startConnection, which sets ready again.
        store.ready = false;
        activity.mPayHelper.onBillingServiceDisconnected();
        assertEquals(List.of("1004" + FAILED), received());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(store.ready);

        // Destroying the activity ends the client's connection, which clears ready.
        controller.pause().stop().destroy();
        assertTrue(store.ended);
        assertFalse(store.ready);
    }

    /** The test's own store: only a test answers paid. */
    static class Store extends BillingClient
    {
        /**
         * Set by startConnection and cleared by endConnection. isReady returns it, so a test can
         * simulate a dropped link.
         */
        boolean ready;
        boolean ended;
        /**
         * What launchBillingFlow answers. A test sets another code to make the launch fail.
         */
        int launchCode = BillingResponseCode.OK;
        BillingFlowParams launched;
        /**
         * catalogue and owned are what the store knows. queried and consumed record, in order,
         * what the helper asked for.
         */
        final List<SkuDetails> catalogue = new ArrayList<>();
        final List<Purchase> owned = new ArrayList<>();
        final List<String> queried = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();

        @Override
        public void startConnection(BillingClientStateListener listener)
        {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }

        @Override
        public boolean isReady()
        {
            return ready;
        }

        @Override
        public void endConnection()
        {
            ready = false;
            ended = true;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
        {
            launched = params;
            return result(launchCode);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
        {
            // Every requested id is recorded, found or not, which is why "gold" appears in
            // queried.
            queried.addAll(params.getSkusList());
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : catalogue)
                if (params.getSkusList().contains(details.getSku()))
                    found.add(details);
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
        {
            // Answers with a copy, so a test adding to owned afterwards does not change a list the
            // helper already holds.
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
        {
            consumed.add(params.getPurchaseToken());
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        }

        @Override
        public int getConnectionState()
        {
            // Throws so that any call to it fails the test instead of going unnoticed.
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult isFeatureSupported(String feature)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                PriceChangeConfirmationListener listener)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener)
        {
            throw new UnsupportedOperationException();
        }
    }
}
