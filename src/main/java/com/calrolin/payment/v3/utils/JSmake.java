/*
 * Collects JavaScript one line per addJS call, each ending in a newline, and toString wraps them
 * in one script element; addJS returns the builder so calls can chain.
 */
package com.calrolin.payment.v3.utils;

/**
 * 拼装页面中的一段javascript
 */
public class JSmake {
	private StringBuffer js = new StringBuffer();

	public JSmake addJS(String line) {
		js.append(line).append('\n');
		return this;
	}

	@Override
	public String toString() {
		return "<script type=\"text/javascript\">\n" + js + "</script>";
	}
}
