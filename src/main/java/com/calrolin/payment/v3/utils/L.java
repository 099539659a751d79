/*
 * Writes debug, warning and error messages to Android's log under one fixed tag, so all of them
 * can be filtered together.
 */
package com.calrolin.payment.v3.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class L {
	private static final String TAG = "Payelex";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
