/*
 * Pairs a property name with an optional value and writes both as one comma-joined string for an
 * update.
 */
package com.calrolin.payment.v3.model;

public class UserProperty {
	private String property;
	private String val;

	public UserProperty(String property, String val){
		this.property = property;
		this.val = val;
	}

	/**
	 * ("equip","mobile") gives "equip,mobile"; a null value gives just "equip".
	 */
	public String toUpdate() {
		StringBuffer sb = new StringBuffer(20);
		sb.append(property);
		if(val != null){
			sb.append(',').append(val);
		}
		return sb.toString();
	}
}
