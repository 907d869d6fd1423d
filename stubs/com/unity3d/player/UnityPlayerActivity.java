package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is not rebuilt here. The real one hosts
 * the game's view; this one is a plain Activity so that the plug-in's activity can start and be
 * called as Unity calls it.
 */
public class UnityPlayerActivity extends Activity {
}
