/*
 * Runs one scripted session against BigDActivity and prints each step for a person to read, with
 * no assertions. It launches the activity as the other tests do, then calls the store,
 * notification and vibration methods in turn. After each group, show idles the main looper, prints
 * every line UnityPlayer logged since the previous step and clears the log. Work posted to the UI
 * thread is therefore printed with the step that caused it.
 */
package com.alvovik.bigd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.VibratorManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start (README): Robolectric is Android. This plays the part of the game's scripts: it launches
 * BigDActivity and calls its public methods as the scripts would, printing what the game receives.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScripts
{
    @Test
    public void play()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("unity", "-force-gles");
        // setup() takes the activity to resumed, as a launcher start would.
        BigDActivity activity = Robolectric.buildActivity(BigDActivity.class, launcher).setup().get();
        show("launched BigDActivity");

        // ddwPay comes first because it creates the store helper that the following store calls
        // use.
        activity.ddwPay();
        // The product list is a JSON array of objects with a productIdStr field, the same form
        // StoreTest uses.
        activity.queryGgSkuDetail("[{\"productIdStr\":\"gem\"}]");
        activity.product("gem", "order-1");
        activity.productExtraParams("gem", "order-2", "account-7");
        activity.consumeProduct("token1,token2");
        activity.getExistProduct();
        show("store calls (no Play Store here)");

        activity.justToNotifyMessage("ticker", "Daily gift", "Come back for your gems");
        // The notification is read back under id 10000, the same id VibrationAndNotificationTest
        // checks.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(10000);
        show("notification 10000 on channel " + notification.getChannelId() + ": "
                + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));

        // This shadow of the default vibrator records what the static vibration calls asked for,
        // so it is read after each of them.
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        // Under Robolectric this returns -1, as VibrationAndNotificationTest asserts, and that id
        // is passed on to StartVibrate.
        int vibratorId = BigDActivity.CreateVibrator();
        show("CreateVibrator -> " + vibratorId);
        // Timings and amplitudes are comma-separated lists of equal length: 100 ms at 255, 200 ms
        // at 0, then 50 ms at 128. The printed repeat is -1, so the pattern plays once.
        BigDActivity.StartVibrate("100,200,50", "255,0,128", vibratorId);
        show("StartVibrate -> pattern " + Arrays.toString(vibrator.getPattern()) + ", repeat " + vibrator.getRepeat());
        BigDActivity.VibrateOnce(300, 128);
        show("VibrateOnce -> " + vibrator.getMilliseconds() + " ms, vibrating " + vibrator.isVibrating());
        BigDActivity.StopVibrate();
        show("StopVibrate -> cancelled " + vibrator.isCancelled());
    }

    /** Prints what reached the engine's player, the game's answers among them, then the step. */
    static void show(String step)
    {
        // Runs the messages posted to the main looper first, so answers delivered through it are
        // logged before printing.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            System.out.println("  player: " + item.msg);
        ShadowLog.clear();
        System.out.println(step);
    }
}
