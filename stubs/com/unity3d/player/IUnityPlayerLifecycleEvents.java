// Stand-in for the Unity engine's lifecycle callback interface (the engine is not available here):
// only the two callbacks BigDActivity implements.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents
{
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
