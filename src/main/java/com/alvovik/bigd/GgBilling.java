/*
 * Wraps the Play Billing client for one-time (INAPP) products and reports purchase outcomes to
 * BigDActivity.mActivity.onPayCb: code 0 with the JSON and signature for each purchase, or a
 * nonzero code with empty strings. The constructor builds the client and connects. A successful
 * setup resets the backoff, refreshes cached SkuDetails for mSkuList and re-queries unconsumed
 * purchases. Failures or disconnects reschedule startConnection on the main looper, with a delay
 * that doubles from 1 s up to 15 min. payProduct needs cached SkuDetails; on a miss it reports
 * failure, fetches the details and launches the flow from the callback.
 */
package com.alvovik.bigd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GgBilling implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {

    /**
     * These custom failure codes sit at 1001-1005, apart from the Play Billing response codes,
     * which also reach onPayCb unchanged.
     */
    public static final int PAY_BILLING_CLIENT_INSTANCE_FAIL = 1001;
    public static final int PAY_BILLING_CLIENT_NOT_READY = 1002;
    public static final int PAY_NULL_PURCHASE_LIST = 1003;
    public static final int PAY_SERVER_DISCONNECTED = 1004;
    public static final int QUERY_NOT_PURCHASE = 1005;

    private static final String TAG = "GgBilling";
    /**
     * The backoff runs 1000, 2000, 4000 ... 512000 ms; the next doubling (1024000) is capped at
     * 900000, and every later retry waits 15 minutes until a successful setup resets it.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L; // 15 mins
    /**
     * Bound to the main looper, so scheduled reconnects run on the main thread whichever thread
     * scheduled them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * mDebugLog gates the general logs; mWaningDebugLog gates the logs that print purchase data,
     * payloads, user ids and tokens, and it is off.
     */
    private boolean mDebugLog=true;
    private boolean mWaningDebugLog=false;

    /**
     * A weak reference, so the helper does not keep the activity alive; payProduct checks it for
     * null before launching a flow.
     */
    private WeakReference<Activity> mActivityRef = null;
    private BillingClient mBillingClient;
    private String mUserID ="";
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * True from the moment startConnection issues a connect until onBillingSetupFinished or
     * onBillingServiceDisconnected clears it; this stops overlapping connect attempts.
     */
    private boolean mIsConnecting = false;
    /**
     * Maps product id to SkuDetails and is filled by both query paths; entries are overwritten but
     * never removed, and payProduct can launch purchases only for products found here.
     */
    public Map<String, SkuDetails> skusWithSkuDetails = new HashMap<>();

    /**
     * Builds a new BillingClient with this object as the purchase listener and pending purchases
     * enabled, then connects; it reads mActivityRef, which must already be set.
     */
    public void initialize() {
        logDebug("GgBilling initialize");

        mUserID = "";

        mBillingClient = BillingClient.newBuilder(mActivityRef.get())
                .setListener(this).enablePendingPurchases().build();
        startConnection();
    }

    /**
     * The connection is ended only when the client is ready; an ended client cannot reconnect, and
     * only initialize builds a new one.
     */
    public void destroy() {
        logDebug("GgBilling ON_DESTROY");
        //必须判断
        if (mBillingClient.isReady()) {
            logDebug("BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            mBillingClient.endConnection();
        }
    }

    public GgBilling(Activity activity) {
        logDebug("GgBilling create");

        // The reference is set before initialize because initialize reads it to build the client.
        mActivityRef = new WeakReference<>(activity);
        initialize();
        logDebug("GgBilling initialize complete");

    }

    /**
     *
     * 客户端到谷歌连接
     * 处于非待命模式
     */
    public void startConnection(){
        logDebug("startConnection");
        if(mIsConnecting){
            logDebug("startConnection is connecting");
        }else{
            logDebug("startConnection is not connecting");
        }
        // A connect is issued only when the client is not ready and no attempt is pending, so the
        // many not-ready paths and any queued retries do not stack attempts.
        if (!mBillingClient.isReady() && !mIsConnecting) {
            logDebug("BillingClient: Start connection...");
            mIsConnecting = true;
            mBillingClient.startConnection(this);
        }
    }

    /**
     *
     * 设置谷歌连接完成处理
     * 一、OK
     * 二、重连
     */

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The pending flag is cleared first so that the retry scheduled below is allowed to
        // connect.
        mIsConnecting = false;
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logDebug("onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // On OK the backoff goes back to 1 s and two asynchronous queries start; any other code
        // schedules a retry without telling Unity.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            queryMyAllSkuDetailsAsync();
            // 检查是否有消耗的没有消费的订单
            queryPurchases();
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    // 谷歌连接断开
    @Override
    public void onBillingServiceDisconnected() {
        logDebug("onBillingServiceDisconnected");
        // Clearing the flag lets the delayed startConnection proceed; Unity first receives 1004 so
        // the game knows purchases are unavailable.
        mIsConnecting = false;
        // 做重连
        // 并提示玩家无法购买
        handlePurchasesFail(PAY_SERVER_DISCONNECTED);
        retryBillingServiceConnectionWithExponentialBackoff();
    }


    // 谷歌断开的重连
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        logDebug("retryBillingServiceConnectionWithExponentialBackoff reconnectMilliseconds = " + reconnectMilliseconds);
        // The current delay is used now and then doubled for the next failure: the first retry
        // waits 1000 ms, the second 2000 ms.
        handler.postDelayed(
                () -> startConnection(),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }




    // 重新加载所有的没有消耗的订单 检查给予奖励
    public void queryPurchases() {
        logDebug("queryPurchases started.");
        // A client that is not ready only produces a log line here; the query below is still sent.
        if (!mBillingClient.isReady()) {
            logDebug("queryPurchases: BillingClient is not ready");
        }

        logDebug("queryPurchases: INAPP");
        // Queries owned INAPP purchases, which include any not yet consumed, so rewards missed
        // earlier come back through onPayCb after each setup.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        logDebug("onQueryPurchasesResponse");
        int responseCode = billingResult.getResponseCode();
        logDebug("onQueryPurchasesResponse responseCode = " + responseCode );

        // OK with an empty list also counts as failure, so Unity receives 1005 whenever there is
        // nothing to restore, including after each successful setup with no pending purchases.
        if(responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            handlePurchasesSuccess(list);
        }else{
            handlePurchasesFail(QUERY_NOT_PURCHASE);
        }
    }

    /**
     *  处理购买结果
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            logDebug("onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logDebug(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        // OK with purchases forwards each one; OK with an empty or null list gives 1003; any other
        // code, such as USER_CANCELED (1), goes to Unity unchanged.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null && purchases.size() > 0) {
                    handlePurchasesSuccess(purchases);
                } else {
                    logDebug("onPurchasesUpdated: null purchase list");
                    handlePurchasesFail(PAY_NULL_PURCHASE_LIST);
                }
                break;
            default:
                logDebug("onPurchasesUpdated: null purchase list");
                handlePurchasesFail(responseCode);
        }
    }
    /**
     *处理购买逻辑
     */
    private void handlePurchasesSuccess(List<Purchase> purchases){
        // Purchases are neither acknowledged nor consumed here; the game consumes them later by
        // passing their tokens to consumeProduct.
        logDebug("handlePurchasesSuccess");
        for (Purchase purchase : purchases) {
            logDebug("谷歌支付完成 已扣钱");
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();

            logWaningDebug("handlePurchasesSuccess purchaseData = " + purchaseData);
            logWaningDebug("handlePurchasesSuccess dataSignature = " + dataSignature);

            BigDActivity.mActivity.onPayCb(0,purchaseData,dataSignature);
        }
    }
    /**
     * Failures always carry empty purchase data and signature, so Unity can rely only on the code.
     */
    private void handlePurchasesFail(int responseCode){
        logDebug("谷歌支付失败 " + responseCode);
        BigDActivity.mActivity.onPayCb(responseCode,"","");
    }

    /**
     *  购买前的准备
     * @param productIdStr 商品id
     * @param developerPayload 订单号
     * @throws RemoteException
     */
    public void  payProduct (String productIdStr ,String developerPayload ,String userId) throws RemoteException {
        logDebug("payProduct ");
        logWaningDebug("payProduct: productId " + productIdStr + ", developerPayload = " + developerPayload + ", extraParamsStr = " + userId);

        // A missing client or a collected activity is reported as 1001.
        if (mBillingClient != null && mActivityRef.get() != null) {
            // if (mBillingClient.isReady()) --> launchBillingFlow
            // else BillingClient is not ready

            if (!mBillingClient.isReady()) {
                logDebug("launchBillingFlow: BillingClient is not ready");
                handlePurchasesFail(PAY_BILLING_CLIENT_NOT_READY);
                startConnection();
                return;
            }

            // 用户可分配ID
            mUserID = userId;
            logWaningDebug("payProduct: mUserID = " + mUserID);

            // On a cache miss, Unity first receives 1003 and the details fetch then launches the
            // flow, so one request can yield a failure followed by a real purchase result.
            SkuDetails skuDetailsData = skusWithSkuDetails.get(productIdStr);

            if (skuDetailsData == null) {
                logDebug("payProduct: skuDetailsData null");
                handlePurchasesFail(PAY_NULL_PURCHASE_LIST);
                querySkuDetailsAsync(productIdStr, developerPayload);
            } else {
                logDebug("payProduct: skuDetailsData exist");
                // launchBillingFlowResponse != BillingClient.BillingResponseCode.OK, error
                int launchBillingFlowResponse = launchBillingFlow(developerPayload, skuDetailsData);
                if(launchBillingFlowResponse != BillingClient.BillingResponseCode.OK) {
                    logDebug("launchBillingFlow: error responseCode" + launchBillingFlowResponse);
                    handlePurchasesFail(launchBillingFlowResponse);
                }
            }
        } else {
            // 不能制造BillingClient
            handlePurchasesFail(PAY_BILLING_CLIENT_INSTANCE_FAIL);
        }
    }
    /**
     * Fetches details for a single product and launches its flow when found. If the client is not
     * ready it only reconnects, and Unity is not told.
     */
    void querySkuDetailsAsync(String productId, String developerPayload) {
        if (!mBillingClient.isReady()) {
            logDebug("querySkuDetailsAsync: BillingClient is not ready");
            startConnection();
            return;
        }

        logDebug("querySkuDetailsAsync");
        logWaningDebug("querySkuDetailsAsync: productId " + productId + ", developerPayload = " + developerPayload);

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                logDebug("querySkuDetailsAsync: onSkuDetailsResponse responseCode = " + responseCode);

                // Process the result.
                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        // Only the requested product is cached and launched; any other SkuDetails
                        // in the response are skipped.
                        if (productId.equals(sku)) {
                            skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
                            int launchBillingFlowResponse = launchBillingFlow(developerPayload, skuDetails);
                            if(launchBillingFlowResponse != BillingClient.BillingResponseCode.OK) {
                                logDebug("launchBillingFlow: error responseCode" + launchBillingFlowResponse);
                                handlePurchasesFail(launchBillingFlowResponse);
                            }
                        }
                    }
                } else {
                    // A non-OK code goes to Unity unchanged; OK with no details becomes 1003.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        handlePurchasesFail(responseCode);
                    }else{
                        handlePurchasesFail(PAY_NULL_PURCHASE_LIST);
                    }
                }
            }
        });
    }
    /**
     * Product ids last set by queryGgSkuDetail; every successful setup reuses them to refill the
     * cache.
     */
    public List<String> mSkuList = new ArrayList<String>();
    public void queryGgSkuDetail(List<String> skuIds) {
        logDebug("queryGgSkuDetail");
        // Cleared and then refilled, so each call replaces the list instead of adding to it.
        mSkuList.clear();
        for (String skuId: skuIds){
            mSkuList.add(skuId);
        }
        logDebug("queryGgSkuDetail mSkuList.size() = " + mSkuList.size());
        queryMyAllSkuDetailsAsync();
    }
    public void queryMyAllSkuDetailsAsync() {
        logDebug("queryMyAllSkuDetailsAsync");
        queryAllSkuDetailsAsync(mSkuList);
    }

    public void queryAllSkuDetailsAsync(final List<String> skuList) {
        // Readiness is checked before emptiness, so an empty list still starts a reconnect when
        // the client is not ready.
        if (!mBillingClient.isReady()) {
            logDebug("queryAllSkuDetailsAsync: BillingClient is not ready");
            startConnection();
            return;
        }
        logDebug("queryAllSkuDetailsAsync");
        if (skuList == null || skuList.isEmpty()) {
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                int responseCode = billingResult.getResponseCode();

                logDebug("queryAllSkuDetailsAsync: onSkuDetailsResponse responseCode = " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    logDebug("onSkuDetailsResponse: start ");
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        skusWithSkuDetails.put(sku, skuDetails);
                    }
                    int skuDetailsCount = skusWithSkuDetails.size();
                    logDebug("onSkuDetailsResponse: end. count = " + skuDetailsCount + " SkuDetails");
                } else {
                    // A failed or empty details response reports 1003 to Unity even though no
                    // purchase was attempted.
                    handlePurchasesFail(PAY_NULL_PURCHASE_LIST);
                    logDebug("queryAllSkuDetailsAsync onSkuDetailsResponse: "
                            + "Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                }
            }
        });
    }

    /**
     * Purchase a single SkuDetails.
     *
     * @param developerPayload Passed as the obfuscated profile id
     * @param skuDetails       The SkuDetails to buy
     */
    int launchBillingFlow(String developerPayload, SkuDetails skuDetails) {
        logDebug("launchBillingFlow: ");
        logWaningDebug("launchBillingFlow: developerPayload " + developerPayload);

        /**************************************************
         * Request purchase information
         **************************************************/
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(mUserID)
                        .setObfuscatedProfileId(developerPayload)
                        .build();
        /**************************************************
         * Launch the Billing flow
         **************************************************/
        // Call Billing
        BillingResult billingResult = mBillingClient.launchBillingFlow(
                mActivityRef.get(), billingFlowParams);
        // Get Billing Response
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        logDebug("launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

        return responseCode;
    }
    /**
     *
     * 消耗给定 token 的订单
     */

    public void consumeProduct(String [] tokens) {
        logDebug("consumeProduct ");
        // When the client is not ready the tokens are dropped and only a reconnect starts; the
        // caller must send them again.
        if (mBillingClient.isReady()) {
            for (String token : tokens) {
                logWaningDebug("consumeProduct token = " + token );
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
                // Consume results are ignored, and nothing about consumption is reported to Unity.
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        } else {
            startConnection();
        }
    }

    public void getExistProduct() throws RemoteException {
        // When not ready it only reconnects; the successful setup that follows runs queryPurchases
        // by itself.
        if (!mBillingClient.isReady()) {
            logDebug("getExistProduct: BillingClient is not ready");
            startConnection();
            return;
        }
        logDebug("getExistProduct ");
        queryPurchases();
    }

    private void logDebug(String msg){
        if(mDebugLog)
            Log.d(TAG, msg);
    }
    private void logWaningDebug(String msg){
        if(mWaningDebugLog)
            Log.d(TAG, msg);
    }

}
