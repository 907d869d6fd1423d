/*
 * Callback through which the activity reports each result as a UnityPluginCode code, a message and
 * a data string.
 */
package com.torsatix.game.unity;

public interface UnityAndroidPluginListener {
    void onPluginResult(int code, String msg, String data);
}
