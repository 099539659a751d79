/*
 * Holds a code, message and type for a failure; only the message can be read back, and type
 * defaults to 0.
 */
package com.calrolin.payment.v3.model;

/**
 * 错误信息
 */
public class ErrorMsg {
	private String code = null;
	private String message = null;
	private int type = 0;

	public ErrorMsg() {
	}

	public ErrorMsg(String code, String message, int type) {
		this.code = code;
		this.message = message;
		this.type = type;
	}

	public void setCode(String code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setType(int type) {
		this.type = type;
	}
}
