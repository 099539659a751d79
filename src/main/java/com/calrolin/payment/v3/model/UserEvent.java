/*
 * An event name with an optional value and timestamp, rendered by toLog as comma-separated text
 * for the action query of XA.
 */
package com.calrolin.payment.v3.model;

public class UserEvent {
	private String event;
	private String val = null;
	private long timestamp = 0;
	
	public UserEvent(String event){
		this.event = event;
	}
	
	public UserEvent(String event, String val){
		this.event = event;
		this.val = val;
	}
	
	public UserEvent(String event, long timestamp){
		this.event = event;
		this.timestamp = timestamp;
	}
	
	public UserEvent(String event, String val, long timestamp){
		this.event = event;
		this.val = val;
		this.timestamp = timestamp;
	}

	/**
	 * A timestamp of 0 means none. When there is a timestamp but no value, an empty middle field
	 * keeps its position: ("buy", 5) gives "buy,,5", and ("buy", "x", 5) gives "buy,x,5".
	 */
	public String toLog() {
		StringBuffer sb = new StringBuffer(20);
		sb.append(event);
		if(val != null){
			sb.append(',').append(val);
		}
		
		if(timestamp !=0){
			if(val == null){
				sb.append(',');
			}
			sb.append(',').append(timestamp);
		}
		return sb.toString();
	}
}
