/*
 * Resolves resources by name at run time through getIdentifier in the app's own package, so
 * callers need no generated R class.
 */
package com.calrolin.payment.v3.utils;

import android.content.Context;

/**
 * 按名字查找应用资源
 */
public class ClassUtil {
	/**
	 * 取得应用中某类型(layout, id, string, drawable...)下该名字的资源Id, 没有时为0
	 */
	public static int getIDfromR(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 取得该名字的字符串资源, 应用中没有时返回null
	 */
	public static String getResourceString(Context context, String name) {
		int id = getIDfromR(context, "string", name);
		return id == 0 ? null : context.getString(id);
	}
}
