/*
 * Hosts a Unity player in an Android activity and forwards lifecycle, memory, focus, configuration
 * and input events to it. It also offers the game vibration, in-app purchase and local
 * notification helpers. Vibration calls parse comma-separated strings into timing and amplitude
 * arrays and pick a vibrator through the system service that fits the API level. Purchase calls
 * need ddwPay to have created the GgBilling helper first; they post work to the UI thread, and
 * results come back later through onPayCb, which sends one combined string to the Unity object
 * "GameEntry". Most helpers read the static mActivity, so they need onCreate to have run first.
 */
package com.alvovik.bigd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.NotificationCompat;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigDActivity extends Activity implements IUnityPlayerLifecycleEvents
{
    /**
     * Stays null until ddwPay runs; product, productExtraParams, consumeProduct, getExistProduct
     * and queryGgSkuDetail dereference it on the UI thread without a check, so ddwPay must be
     * called before any of them.
     */
    GgBilling mPayHelper;

    /**
     * Set to the newest instance in onCreate; the static vibration helpers and GgBilling's
     * callbacks reach the activity only through this field.
     */
    public static BigDActivity mActivity;
    private static String debugTag = "VibrateDebug";
    /**
     * Overwritten by each vibration call with the text it then logs under debugTag.
     */
    private static String debugMsg = "";
    /**
     * Written only by CreateVibrator; the other methods read Build.VERSION.SDK_INT directly.
     */
    private static int androidVersion;

    protected UnityPlayer mUnityPlayer;

    protected void onCreate(Bundle bundle)
    {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bundle);


        mActivity = this;
        // The "unity" extra passes through the overridable hook and is written back into the
        // intent before the UnityPlayer is constructed; by default the value is unchanged.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        // The activity serves both as the player's context and as the lifecycle listener that
        // receives onUnityPlayerUnloaded and onUnityPlayerQuitted.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void onUnityPlayerQuitted()
    {
    }

    @Override
    public void onUnityPlayerUnloaded()
    {
        // The whole task is sent to the background rather than the activity being finished, so the
        // activity and the player stay alive.
        moveTaskToBack(true);
    }

    protected void onNewIntent(Intent intent)
    {
        // setIntent comes first so that later getIntent calls see the new intent and not the
        // launch intent.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    protected void onDestroy()
    {
        // The player is torn down before the billing helper ends its connection, and both happen
        // before super.onDestroy.
        mUnityPlayer.destroy();
        if (mPayHelper != null)
            mPayHelper.destroy();
        super.onDestroy();

    }

    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is passed on as a low-memory signal; all other trim
        // levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go straight to Unity here; other key events take the normal
        // path, which ends in onKeyDown or onKeyUp, and these inject them as well.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Subclasses can override this to rewrite the Unity command-line string; the base version
     * returns its input unchanged, including null.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }
    


    /**
     * Parses a comma-separated list, so "0,128,255" becomes {0,128,255}; null, empty or blank
     * input gives an empty array. Parts are not trimmed, so "1, 2" throws NumberFormatException on
     * " 2".
     */
    private static int[] ConvertStringToInt(String values){
        String[] values_split = null;
        int[] values_int = null;

        if (isNull(values))
        {
            values_int = new int[0];
        }
        else
        {
            values_split = values.split(",");
            values_int = new int[values_split.length];

            for (int i = 0; i < values_split.length; i++)
            {
                values_int[i] = Integer.parseInt(values_split[i]);
            }
        }

        return values_int;
    }

    /**
     * Same parsing as ConvertStringToInt, but into longs: "0,200,100" becomes {0,200,100}. Each
     * part goes through Integer.parseInt, so a value beyond the int range throws
     * NumberFormatException.
     */
    private static long[] ConvertStringToLong(String values)
    {
        String[] values_split = null;
        long[] values_long = null;

        if (isNull(values))
        {
            values_long = new long[0];
        }
        else
        {
            values_split = values.split(",");
            values_long = new long[values_split.length];

            for (int i = 0; i < values_split.length; i++)
            {
                values_long[i] = Integer.parseInt(values_split[i]);
            }
        }

        return values_long;
    }

    /**
     * True for null, "" and whitespace-only strings such as "  "; the null test runs first, so the
     * later calls never see null.
     */
    private static boolean isNull(String values){
        return (values == null || values.isEmpty() || values.trim().equals(""));
    }

    /**
     * Returns the first id listed by VibratorManager on Android 12 and later, or -1 on older
     * versions or when the device lists none; GetVibrator treats -1 as the default vibrator. It
     * also records the API level in androidVersion.
     */
    @SuppressLint("WrongConstant")
    public static int CreateVibrator()
    {
        androidVersion = Build.VERSION.SDK_INT;
        int vibratorId = -1;
        if (androidVersion >= Build.VERSION_CODES.S)
        {
            int[] ids = ((VibratorManager) mActivity.getSystemService(VIBRATOR_MANAGER_SERVICE)).getVibratorIds();
            if (ids.length > 0)
                vibratorId = ids[0];
        }
        debugMsg = "CreateVibrator androidVersion = " + androidVersion + ", vibratorId = " + vibratorId;
        Log.d(debugTag, debugMsg);
        return vibratorId;
    }

    // The vibrator with the given id on Android 12 and later, else (or for -1) the default one.
    private static Vibrator GetVibrator(int vibratorId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            VibratorManager manager = (VibratorManager) mActivity.getSystemService(VIBRATOR_MANAGER_SERVICE);
            return vibratorId >= 0 ? manager.getVibrator(vibratorId) : manager.getDefaultVibrator();
        }
        return (Vibrator) mActivity.getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Plays a waveform once (repeat index -1). For example, values "0,200,100,200" with amplitudes
     * "0,255,0,128" waits 0 ms, vibrates 200 ms at 255, pauses 100 ms, then vibrates 200 ms at
     * 128. With amplitudes, createWaveform needs both arrays the same length and amplitudes from 0
     * to 255, or it throws IllegalArgumentException.
     */
    @SuppressLint("WrongConstant")
    public static void StartVibrate(String values, String amplitudes, int vibratorId)
    {
        long[] timings = ConvertStringToLong(values);
        int[] amplitudes_int = ConvertStringToInt(amplitudes);
        debugMsg = "StartVibrate values = " + values + ", amplitudes = " + amplitudes + ", vibratorId = " + vibratorId;
        Log.d(debugTag, debugMsg);

        Vibrator vibrator = GetVibrator(vibratorId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // An empty amplitude array picks the timing-only overload, in which entries alternate
            // off and on, starting with off.
            if (amplitudes_int.length > 0)
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes_int, -1));
            else
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
        }
        else
        {
            // Before Android 8.0, amplitudes are ignored and timings act as the same off/on
            // pattern.
            vibrator.vibrate(timings, -1);
        }
    }

    /**
     * Always cancels the default vibrator, since id -1 is passed.
     */
    public static void StopVibrate()
    {
        debugMsg = "StopVibrate";
        Log.d(debugTag, debugMsg);
        GetVibrator(-1).cancel();
    }

    /**
     * Vibrates the default vibrator for the given milliseconds. On Android 8.0 and later,
     * createOneShot accepts an amplitude from 1 to 255 or VibrationEffect.DEFAULT_AMPLITUDE (-1)
     * and throws for anything else, 0 included; older versions ignore the amplitude.
     */
    @SuppressLint("WrongConstant")
    public static void VibrateOnce(long milliseconds, int amplitude)
    {
        debugMsg = "VibrateOnce milliseconds = " + milliseconds + ", amplitude = " + amplitude;
        Log.d(debugTag, debugMsg);
        Vibrator vibrator = GetVibrator(-1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        else
            vibrator.vibrate(milliseconds);
    }

    
    /**
     * Creates the billing helper only once, and its constructor starts connecting to the billing
     * service at once; later calls keep the existing instance.
     */
    public void ddwPay(){
        if(mPayHelper == null){
            mPayHelper = new GgBilling(this);
        }
    }
   
    /**
     * Posts the purchase to the UI thread with an empty extra-parameter string and returns false
     * at once; the real outcome reaches Unity later through onPayCb. A RemoteException is only
     * printed.
     */
    public boolean product(final String productIdStr,final String developerPayload){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    BigDActivity.mActivity.mPayHelper.payProduct(productIdStr,developerPayload,"");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return false;
    }
    /**
     * Like product, but forwards extraParamsStr, which payProduct stores, once the client is
     * ready, as the account id given to the billing flow.
     */
    public boolean productExtraParams(final String productIdStr,final String developerPayload,final String extraParamsStr){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    BigDActivity.mActivity.mPayHelper.payProduct(productIdStr,developerPayload,extraParamsStr);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return false;
    }

    // Consumes the purchases for the given comma-separated tokens.
    public void consumeProduct(final String tokens){
        System.out.println("奖励已发，通知谷歌消耗，====token====："  + tokens);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Tokens are split on commas without trimming, so "a, b" yields " b" with its
                // leading space, and an empty string yields one empty token.
                String[] token_strings=tokens.split(",");
                BigDActivity.mActivity.mPayHelper.consumeProduct(token_strings);
            }
        });
    }
    /**
     * Starts a query of owned INAPP purchases on the UI thread and returns null at once; each
     * purchase found arrives later as its own onPayCb call.
     */
    public String getExistProduct(){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    BigDActivity.mActivity.mPayHelper.getExistProduct();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        return null;
    }


 
    /**
     * Sends Unity "<code>--SamllNext--<json>", where code is "true" for 0 and the number
     * otherwise. A success gives
     * "true--SamllNext--[{"INAPP_PURCHASE_DATA":"...","INAPP_DATA_SIGNATURE":"..."}]"; failure
     * 1002 gives "1002--SamllNext--[{"INAPP_PURCHASE_DATA":"","INAPP_DATA_SIGNATURE":""}]".
     */
    public void onPayCb(int responseCode,String purchaseData,String dataSignature){
        String Code ="" ;
        if( responseCode == 0){
            Code = "true";
        }else{
            Code = String.valueOf(responseCode);
        }
        JSONArray arg = new JSONArray();
        JSONObject obj = new JSONObject();
        // On Android, putting a null value removes the key, so a null purchaseData or signature
        // just drops that field from the object.
        try {
            obj.put("INAPP_PURCHASE_DATA",purchaseData);
            obj.put("INAPP_DATA_SIGNATURE", dataSignature);
            arg.put(obj);
        }catch (Exception e){

        }

        // Calls the method Callback_PayFinish on the Unity GameObject named GameEntry with the
        // combined string.
        UnityPlayer.UnitySendMessage("GameEntry", "Callback_PayFinish", Code+"--SamllNext--"+arg.toString());
    }


 
    /**
     * Expects a JSON array of objects, each with "productIdStr";
     * [{"productIdStr":"a"},{"productIdStr":"b"}] gives ["a","b"], which replaces the helper's SKU
     * list and starts a details query. Bad JSON or a missing field is caught and printed, and then
     * no query is made.
     */
    public void  queryGgSkuDetail(final String data) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONArray products = new JSONArray(data);
                    List<String> skuIds = new ArrayList<String>();
                    if (products.length() > 0) {
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            skuIds.add(product.getString("productIdStr"));
                        }
                    }
                    BigDActivity.mActivity.mPayHelper.queryGgSkuDetail(skuIds);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    
    /**
     * Posts a notification with the fixed id 10000, so each call replaces the one before. It uses
     * the app icon from ApplicationInfo. A tap reopens BigDActivity with CLEAR_TOP and SINGLE_TOP,
     * so an existing top instance gets onNewIntent, and the one-shot PendingIntent can be sent
     * only once.
     */
    public void justToNotifyMessage(String ticker,String title,String text){
        Log.d("justToNotifyMessage","justToNotifyMessage title = " + title + ", text = " + text);
        PackageManager pm =  mActivity.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // If the package info cannot be read, the method returns without posting anything.
            ai = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        NotificationManager notificationManager = (NotificationManager)mActivity.getSystemService( NOTIFICATION_SERVICE );
        NotificationCompat.Builder notBuilder = null;
        // Android 8.0 and later need a channel: "10000" is registered with default importance and
        // vibration, and VISIBILITY_SECRET hides the notification on the lock screen.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String NOTIFICATION_CHANNEL_ID = String.valueOf(10000);
            CharSequence name = "notice";
            String description = "just show notice";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            Intent contentIntent = new Intent(mActivity, BigDActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationManager.createNotificationChannel(mChannel);
            // The builder starts with channel id "notice", but the next line replaces it with
            // "10000", the channel actually registered above.
            notBuilder = new NotificationCompat.Builder(mActivity,"notice");
            notBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notBuilder.setContentTitle(title);
            notBuilder.setContentText(text);
            notBuilder.setTicker(ticker);
            notBuilder.setAutoCancel(true);
            notBuilder.setSmallIcon(ai.icon);
            notBuilder.setLargeIcon(BitmapFactory.decodeResource(mActivity.getResources(), ai.icon));
            notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            notBuilder.setContentIntent(PendingIntent.getActivity(mActivity, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT));
        }
        else{
            Intent contentIntent = new Intent(mActivity, BigDActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Older versions have no channels; DEFAULT_ALL asks for the default sound, vibration
            // and lights instead.
            notBuilder= new NotificationCompat.Builder(mActivity)
                    .setAutoCancel(true) //手动点击自动清除
                    .setContentText(text)
                    .setContentTitle(title)
                    .setSmallIcon(ai.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(mActivity.getResources(), ai.icon))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(ticker)
                    .setContentIntent(PendingIntent.getActivity(mActivity, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT));
        }

        Notification notification = notBuilder.getNotification() ;

        notificationManager.notify(10000, notification);
    }

}
