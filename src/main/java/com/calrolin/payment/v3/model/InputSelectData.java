/*
 * Widgets that show items through toString display value, while getKey returns the key to submit.
 */
package com.calrolin.payment.v3.model;

/**
 * 下拉选择项: key提交, value显示
 */
public class InputSelectData {
	private String key;
	private String value;

	public InputSelectData(String key, String value){
		this.key = key;
		this.value = value;
	}

	public String getKey(){
		return key;
	}

	@Override
	public String toString(){
		return value;
	}
}
