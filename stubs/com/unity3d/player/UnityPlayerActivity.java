package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, the app's launcher. The real one hosts the Unity engine;
 * this plain activity only gives the manifest's launcher entry a class to start.
 */
public class UnityPlayerActivity extends Activity {
}
