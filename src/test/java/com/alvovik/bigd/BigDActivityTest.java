/*
 * Drives BigDActivity through Robolectric's ActivityController and checks what reaches the player
 * by reading the lines UnityPlayer logs under UnityPlayer.TAG. launch builds and sets up the
 * activity with "-force-gles" as the "unity" extra. playerCalls returns the logged calls and then
 * clears them, so each read sees only the calls made since the previous read, in order. Tests call
 * it once after launching to throw away the start-up lines before the step they check.
 */
package com.alvovik.bigd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Start, lifecycle, input and unload, through BigDActivity as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class BigDActivityTest
{
    /**
     * Shared with StoreTest and VibrationAndNotificationTest. setup() runs create, start,
     * post-create, resume and visible, so the player already exists and has seen its resume when
     * this returns.
     */
    static ActivityController<BigDActivity> launch()
    {
        // UnityPlayer's constructor reads the "unity" extra from the activity's intent, so its
        // "created" log line carries this value.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("unity", "-force-gles");
        return Robolectric.buildActivity(BigDActivity.class, intent).setup();
    }

    /** What reached the player since the last clear. */
    static List<String> playerCalls()
    {
        List<String> calls = new ArrayList<>();
        // The log keeps the order of logging, so the list gives the calls in the order they
        // reached the player.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            calls.add(item.msg);
        // Without clearing, a second read would repeat every earlier call.
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void startShowsThePlayerWithTheCommandLine()
    {
        BigDActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Checks that the player sits first under android.R.id.content, the view that
        // setContentView fills.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        // mActivity is a static field, so this holds only while this activity is the last one to
        // set it.
        assertSame(activity, BigDActivity.mActivity);
        assertEquals("-force-gles", activity.getIntent().getStringExtra("unity"));
        assertTrue(playerCalls().contains("created, command line: -force-gles"));
    }

    @Test
    public void lifecycleReachesThePlayer()
    {
        ActivityController<BigDActivity> controller = launch();
        BigDActivity activity = controller.get();
        // Discards the start-up calls so the expected list below begins with the pause.
        playerCalls();
        controller.pause().resume();
        // Three memory calls yield only two lowMemory entries in the expected list, so just two of
        // them reach the player. The test fixes the count, not which call is dropped.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        activity.onWindowFocusChanged(false);
        // The list fixes both order and exact content: any extra forwarded call would fail it.
        assertEquals(List.of("pause", "resume", "lowMemory", "lowMemory", "windowFocusChanged false"), playerCalls());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange keeps the same instance only when the activity handles the change
        // itself rather than being recreated, and the assertSame below checks that.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        // Only the prefix is compared because the rest of the line is Configuration.toString,
        // which holds many fields.
        assertTrue(playerCalls().get(0).startsWith("configurationChanged"));

        Intent next = new Intent("open").putExtra("unity", "-batch");
        controller.newIntent(next);
        // After newIntent, getIntent must return the new intent, and the player must get that same
        // intent.
        assertSame(next, activity.getIntent());
        assertTrue(playerCalls().contains("newIntent " + next));

        // The lifecycle runs in the order Android uses, pause and stop before destroy.
        controller.pause().stop().destroy();
        assertTrue(playerCalls().contains("destroy"));
    }

    @Test
    public void inputIsInjectedIntoThePlayer()
    {
        BigDActivity activity = launch().get();
        playerCalls();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState: a touch down
        // at (10, 20).
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertTrue(activity.onTouchEvent(touch));
        // Matching each event's toString ties each log line to the event passed, in this order.
        assertEquals(List.of("injectEvent " + down, "injectEvent " + touch), playerCalls());

        // ACTION_MULTIPLE has no onKey callback of its own: only dispatchKeyEvent hands it on.
        KeyEvent text = new KeyEvent(now, "abc", 0, 0);
        // True is the player's answer, since injectEvent here returns true for every event.
        assertTrue(activity.dispatchKeyEvent(text));
        assertEquals(List.of("injectEvent " + text), playerCalls());
    }

    @Test
    public void unloadingMovesTheTaskBackAndKeepsTheActivity()
    {
        BigDActivity activity = launch().get();
        // Calls the lifecycle callback directly, as the player would after unloading.
        activity.onUnityPlayerUnloaded();
        // The task goes to the back while the activity is not finishing, so returning to the app
        // finds it alive.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
