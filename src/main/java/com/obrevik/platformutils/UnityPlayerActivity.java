package com.obrevik.platformutils;

/**
 * The plug-in's own base activity: the engine's activity, as its twin in
 * com.obrevik.hackdetection extends it directly.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
}
