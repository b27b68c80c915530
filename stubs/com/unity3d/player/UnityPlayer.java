// Stand-in for the Unity engine's player view (the engine is not available here). It renders
// nothing: every call BigDActivity makes on it is logged under the tag "UnityPlayer", and
// UnitySendMessage logs what the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnityPlayer";

    /**
     * lifecycleEvents is ignored here; Unity's player calls onUnityPlayerUnloaded and
     * onUnityPlayerQuitted through it.
     */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents)
    {
        super(context);
        Log.d(TAG, "created, command line: " + ((Activity) context).getIntent().getStringExtra("unity"));
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    public void newIntent(Intent intent)
    {
        Log.d(TAG, "newIntent " + intent);
    }

    public void destroy()
    {
        Log.d(TAG, "destroy");
    }

    public void pause()
    {
        Log.d(TAG, "pause");
    }

    public void resume()
    {
        Log.d(TAG, "resume");
    }

    public void lowMemory()
    {
        Log.d(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig)
    {
        Log.d(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The engine takes every event it is given. */
    public boolean injectEvent(InputEvent event)
    {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }
}
