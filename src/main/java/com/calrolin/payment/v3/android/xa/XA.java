/*
 * Sends user analytics to two HTTP endpoints. The log method needs the static appid and uid, set
 * through set, setAppid or setUid, and POSTs them with an event name and JSON text. The action and
 * update overloads ignore those fields. They take the project and user ids as arguments and put
 * them in the path of the v4 URL. They then send a GET whose query holds numbered keys (action0,
 * action1… or update0, update1…), built from UserEvent.toLog or UserProperty.toUpdate. The
 * single-item overloads wrap their argument in a one-element list and call the list version.
 */
package com.calrolin.payment.v3.android.xa;

import com.calrolin.payment.v3.model.UserEvent;
import com.calrolin.payment.v3.model.UserProperty;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.payment.v3.utils.L;
import com.calrolin.payment.v3.utils.Params;

import java.util.Arrays;
import java.util.List;

public class XA {
	private static String appid = null;
	private static String uid = null;
	
	private static final String XAURL = "http://analytics.example/";
	private static final String XAV4URL = "http://tracking.example/v4/";
	
	/**
	 * Returns null and logs an error without any request when appid or uid is null. Otherwise it
	 * returns whatever HttpUtils.postRequest gives back, called with a timeout argument of 10.
	 */
	public static String log(String event,String json_var){
		
		String ret = null;
		if(appid != null && uid != null){
			Params p = new Params();
			p.addParameter("appid",appid);
			p.addParameter("uid",uid);
			p.addParameter("event", event);
			p.addParameter("json_var", json_var);
			ret = HttpUtils.postRequest(XAURL, p.getMap(), 10);
		}
		else{
			L.e("Appid or uid is not set");
		}
		return ret;
	}
	
	public static String action(String projectID, String useruniqueID, String action, String value) {
		return action(projectID, useruniqueID, new UserEvent(action, value));
	}
	
	public static String action(String projectID, String useruniqueID, UserEvent userEvent) {
		return action(projectID, useruniqueID, Arrays.asList(new UserEvent[] { userEvent }));
	}
	
	/**
	 * eventList must not be null, since isEmpty is called on it first. An empty list or a null id
	 * returns null without a request. Example: events "a,1" and "b" give the query
	 * "action0=a,1&action1=b". The toLog text is appended as it is.
	 */
	public static String action(String projectID, String useruniqueID, List<UserEvent> eventList) {
		if (eventList.isEmpty() || projectID == null || useruniqueID == null) {
			L.e("Appid or uid is not set or eventlist is empty");
			return null;
		}
		StringBuffer request = new StringBuffer(20);
		int count = 0;
		for (UserEvent userEvent : eventList) {
			// Adds the '&' separator only before the second and later entries, so the query never
			// starts with '&'.
			if (count != 0) request.append('&');
			request.append("action").append(count).append('=').append(userEvent.toLog());
			count++;
		}
		return HttpUtils.getStringFromUrl(XAV4URL + projectID + '/' + useruniqueID + "?" + request.toString(),10);
	}
	
	public static String action(String projectID, String useruniqueID, List<UserEvent> eventList, long timestamp) {
		if (eventList.isEmpty() || projectID == null || useruniqueID == null) {
			L.e("Appid or uid is not set or eventlist is empty");
			return null;
		}
		StringBuffer request = new StringBuffer(20);
		// The query here always begins with timestamp, so every action below is prefixed with '&'.
		// Example: timestamp 1000 and one event "a" give "timestamp=1000&action0=a".
		request.append("timestamp=").append(timestamp);
		int count = 0;
		for (UserEvent userEvent : eventList) {
			request.append("&action").append(count).append("=").append(userEvent.toLog());
			count++;
		}
		
		return HttpUtils.getStringFromUrl(XAV4URL + projectID + '/' + useruniqueID + "?" +
				request.toString(), 10);
	}
	
	public static String update(String projectID, String useruniqueID, String propertyName, String value) {
		return update(projectID, useruniqueID, Arrays.asList(new UserProperty[] { new UserProperty(propertyName, value) }));
	}
	
	/**
	 * Unlike action, this has no empty or null checks. An empty list sends a URL ending in "?",
	 * and a null list throws.
	 */
	public static String update(String projectID, String useruniqueID, List<UserProperty> userPropertyList) {
		StringBuffer request = new StringBuffer(20);
		int count = 0;
		for (UserProperty userProperty : userPropertyList) {
			if (count != 0) request.append('&');
			request.append("update").append(count).append('=').append(userProperty.toUpdate());
			count++;
		}
		return HttpUtils.getStringFromUrl(XAV4URL + projectID + '/' + useruniqueID + "?" + request.toString(),10);
	}
	
	/**
	 * log requires both of these fields to be non-null.
	 */
	public static void set(String app_id, String user_id){
		appid = app_id;
		uid = user_id;
	}
	
	public static void setAppid(String id){
		appid = id;
	}
	
	public static void setUid(String user_id){
		uid = user_id;
	}
	
	public static String getAppid(){
		return appid;
	}
	
	public static String getUid(){
		return uid;
	}
}
