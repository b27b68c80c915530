/*
 * Checks the static vibration calls and the local notification through Robolectric's shadows of
 * the default vibrator and the NotificationManager. launch starts the activity before each test
 * and keeps the shadow of the default vibrator, which records the last pattern, repeat, duration
 * and cancel state. amplitudes reads, by reflection, the step segments the shadow stored for the
 * last effect, so a test can compare the amplitude of each step.
 */
package com.alvovik.bigd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** The local notification and the vibration statics, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class VibrationAndNotificationTest
{
    BigDActivity activity;
    ShadowVibrator vibrator;

    @Before
    public void launch()
    {
        activity = BigDActivityTest.launch().get();
        // The static calls act on this same default vibrator, so its shadow shows what they did.
        vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    /** The amplitudes of the steps last played; the shadow keeps them to itself. */
    static List<Float> amplitudes() throws Exception
    {
        // vibrationEffectSegments is a private static field of ShadowVibrator, so it is read with
        // field.get(null).
        Field field = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        field.setAccessible(true);
        List<Float> amplitudes = new ArrayList<>();
        for (Object segment : (List<?>) field.get(null))
            amplitudes.add(((StepSegment) segment).getAmplitude());
        return amplitudes;
    }

    @Test
    public void vibrationPlaysOnceAndStops() throws Exception
    {
        assertEquals(-1, BigDActivity.CreateVibrator()); // Robolectric's VibratorManager lists no id

        // Amplitudes from 0 to 255 are scaled to 0 to 1: 255 gives 1, 0 gives 0, and 128 gives
        // 128/255, about 0.502. Repeat -1 plays the pattern once.
        BigDActivity.StartVibrate("100,200,50", "255,0,128", -1);
        assertArrayEquals(new long[] {100, 200, 50}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        assertEquals(List.of(1f, 0f, 128 / 255f), amplitudes());

        // Without amplitudes the timings alternate off and on, starting off.
        BigDActivity.StartVibrate("100,200,50", " ", -1);
        assertArrayEquals(new long[] {100, 200, 50}, vibrator.getPattern());
        // A blank amplitude list counts as none. The steps get 0 and -1, the platform's default
        // amplitude, so the pattern is 100 ms off, 200 ms on, 50 ms off.
        assertEquals(List.of(0f, -1f, 0f), amplitudes());

        BigDActivity.VibrateOnce(300, 80);
        assertEquals(300, vibrator.getMilliseconds());
        // A single 300 ms vibration at 80 becomes one step of amplitude 80/255.
        assertEquals(List.of(80 / 255f), amplitudes());
        assertTrue(vibrator.isVibrating());

        BigDActivity.StopVibrate();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericTimingIsRefused()
    {
        // Timings are parsed as numbers, so "abc" makes StartVibrate throw NumberFormatException.
        BigDActivity.StartVibrate("100,abc", "", -1);
    }

    @Test
    public void notificationOpensTheGameAndReplacesTheLastOne()
    {
        activity.justToNotifyMessage("ticker", "first", "one");
        activity.justToNotifyMessage("ticker", "Daily gift", "Come back for your gems");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications use id 10000, so the second replaces the first and the manager holds
        // one.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(10000);
        assertEquals("Daily gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your gems", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the same text as the notification id.
        assertEquals("10000", notification.getChannelId());
        assertEquals(R.mipmap.app_icon, notification.getSmallIcon().getResId());
        // Tapping the notification starts BigDActivity: the content PendingIntent's saved intent
        // names its class.
        assertEquals(BigDActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
