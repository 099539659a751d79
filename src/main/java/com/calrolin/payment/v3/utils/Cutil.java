/*
 * Example: checkNull("a", "  ") is true, and with no arguments the result is false.
 */
package com.calrolin.payment.v3.utils;

/**
 * 常用检测
 */
public class Cutil {
	/**
	 * 检测参数空, 任一参数为null或只含空白即为空
	 */
	public static boolean checkNull(String... names) {
		boolean isNull = false;
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || names[i].trim().equals("")) {
				isNull = true;
				break;
			}
		}
		return isNull;
	}
}
