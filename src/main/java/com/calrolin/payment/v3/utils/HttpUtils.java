/*
 * Sends blocking HTTP requests and returns the response body decoded as UTF-8, or null on any
 * failure. postRequest first turns its map into a form body through Params.toUrl, and
 * getStringFromUrl passes no body. Both then go through request, which uses POST only when a body
 * is present. One timeout in seconds covers both connecting and reading.
 */
package com.calrolin.payment.v3.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP请求, 超时以秒计; 返回应答内容, 失败时返回null
 */
public class HttpUtils {

	public static String getStringFromUrl(String url, int timeout) {
		return request(url, null, timeout);
	}

	/**
	 * 以表单方式POST参数
	 */
	public static String postRequest(String url, Map<String, String> params, int timeout) {
		// params must not be null. The field order of the body follows the map's iteration order,
		// because Params keeps keys in insertion order.
		Params p = new Params();
		for (Map.Entry<String, String> e : params.entrySet()) {
			p.addParameter(e.getKey(), e.getValue());
		}
		return request(url, p.toUrl(), timeout);
	}

	private static String request(String url, String body, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Seconds become milliseconds; for example, 10 gives 10000 ms for the connect and the
			// same again for each read. With HttpURLConnection, 0 means wait without limit.
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status other than exactly 200 is logged and answered with null, so callers
			// cannot tell a bad status from a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.e("HTTP " + conn.getResponseCode() + " " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			L.e("HTTP failed " + url + ": " + e);
			return null;
		} finally {
			// This runs on every path, including the early null returns, so the connection is
			// released whether or not the body was read.
			if (conn != null) conn.disconnect();
		}
	}
}
