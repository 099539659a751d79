/*
 * Wraps text appended in order in one tag, and nests: new HtmlMaker("p").addHtml(new
 * HtmlMaker("b").addContent("x")) gives <p><b>x</b></p>.
 */
package com.calrolin.payment.v3.utils;

/**
 * 拼装html标签: &lt;tag&gt;内容&lt;/tag&gt;
 */
public class HtmlMaker {
	private String tag;
	private StringBuffer content = new StringBuffer();

	public HtmlMaker(String tag) {
		this.tag = tag;
	}

	public HtmlMaker addContent(String text) {
		content.append(text);
		return this;
	}

	public HtmlMaker addHtml(HtmlMaker html) {
		return addContent(html.toString());
	}

	@Override
	public String toString() {
		return "<" + tag + ">" + content + "</" + tag + ">";
	}
}
