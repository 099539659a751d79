/*
 * Builds a read-only description of one input field from a JSONObject. Keys that are absent leave
 * their field null. An options map of key to string label is filled only when type is exactly
 * "select" and an "options" object is present.
 */
package com.calrolin.payment.v3.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInput {
	private String id=null;
	private String name=null;
	private String caption=null;
	private String placeholder=null;
	private String type=null;
	private Map<String,String> options = null;
	
	/**
	 * A JSONException is caught and printed. Fields read before the failing key keep their values,
	 * and the rest stay null.
	 */
	public ChannelInput(JSONObject input){
		try{
			if(input.has("id")){
				this.id = input.getString("id");
			}
			if(input.has("name")){
				this.name = input.getString("name");
			}
			if(input.has("caption")){
				this.caption = input.getString("caption");
			}
			if(input.has("placeholder")){
				this.placeholder = input.getString("placeholder");
			}
			if(input.has("type")){
				this.type = input.getString("type");
			}
			
			//get options
			if("select".equals(this.type)){
				// For types other than "select", or when "options" is missing, getOptions returns
				// null rather than an empty map.
				if(input.has("options")){
					this.options = new HashMap<String,String>();
					Iterator<String> ops = input.getJSONObject("options").keys();
					String k = null;
					while(ops.hasNext()){
						k = ops.next();
						this.options.put(k, input.getJSONObject("options").getString(k));
					}
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getCaption(){
		return this.caption;
	}
	
	public String getPlaceholder(){
		return this.placeholder;
	}
	
	public String getType(){
		return this.type;
	}
	
	public Map<String,String> getOptions(){
		return this.options;
	}
}
