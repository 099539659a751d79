/*
 * Keeps request parameters in insertion order and renders them as a URL-encoded form body;
 * HttpUtils.postRequest fills one from a map and posts what toUrl returns.
 */
package com.calrolin.payment.v3.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数, 按加入顺序保存
 */
public class Params {
	private Map<String, String> map = new LinkedHashMap<String, String>();

	/**
	 * null值按空字符串提交
	 */
	public void addParameter(String key, String value) {
		// A repeated key replaces its value but keeps the key's first position, as LinkedHashMap
		// does.
		map.put(key, value == null ? "" : value);
	}

	public Map<String, String> getMap() {
		return map;
	}

	/**
	 * 转为URL编码的 key=value&amp;key=value
	 */
	public String toUrl() {
		StringBuffer sb = new StringBuffer();
		try {
			for (Map.Entry<String, String> e : map.entrySet()) {
				// The ampersand goes before every pair except the first; for example, entries a=1
				// and b="x y" render as a=1&b=x+y.
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
