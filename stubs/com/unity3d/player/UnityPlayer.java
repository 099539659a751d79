package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, the host of this plug-in, which can't be had here: it
 * holds the current activity and prints each message sent to the game's scripts.
 */
public class UnityPlayer {
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
