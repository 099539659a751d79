/*
 * Holds one payment channel's display data, its channel and method codes, and the limits the mall
 * can apply: currency, a list of gross values and a proxy. Server channels are read from JSON by
 * Payelex.loadChannels; local ones such as GooglePlay's are built from image, name and description
 * and get their codes and selfPay through setters.
 */
package com.calrolin.payment.v3.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付渠道
 */
public class Channel {
	private String img = null;
	private String name = null;
	private String description = null;
	private String channel = null;
	private String method = null;
	private String currency = null;
	/**
	 * Stays null without the key, but becomes an empty list when the server sends an empty array.
	 */
	private List<String> gross = null;
	private String proxy = null;
	/**
	 * Never null; it stays empty when no inputs were sent.
	 */
	private List<ChannelInput> inputs = new ArrayList<ChannelInput>();
	/**
	 * Set only through setSelfPay; the JSON constructor leaves it false.
	 */
	private boolean selfPay = false;

	public Channel(String img, String name, String description){
		this.img = img;
		this.name = name;
		this.description = description;
	}

	/**
	 * Reads a channel of the payment server in ChannelInput's manner: each key is optional, and a
	 * missing currency, gross or proxy stays null, so the mall does not filter on it.
	 */
	public Channel(JSONObject c){
		try{
			if(c.has("img")){
				this.img = c.getString("img");
			}
			if(c.has("name")){
				this.name = c.getString("name");
			}
			if(c.has("description")){
				this.description = c.getString("description");
			}
			if(c.has("channel")){
				this.channel = c.getString("channel");
			}
			if(c.has("method")){
				this.method = c.getString("method");
			}
			if(c.has("currency")){
				this.currency = c.getString("currency");
			}
			if(c.has("proxy")){
				this.proxy = c.getString("proxy");
			}
			if(c.has("gross")){
				this.gross = new ArrayList<String>();
				JSONArray g = c.getJSONArray("gross");
				for(int i = 0; i < g.length(); i++){
					this.gross.add(g.getString(i));
				}
			}
			if(c.has("inputs")){
				JSONArray in = c.getJSONArray("inputs");
				for(int i = 0; i < in.length(); i++){
					this.inputs.add(new ChannelInput(in.getJSONObject(i)));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName(){
		return name;
	}

	public String getDescription(){
		return description;
	}

	public String getChannel(){
		return channel;
	}
	public void setChannel(String channel){
		this.channel = channel;
	}

	public String getMethod(){
		return method;
	}
	public void setMethod(String method){
		this.method = method;
	}

	public boolean isSelfPay(){
		return selfPay;
	}
	public void setSelfPay(boolean selfPay){
		this.selfPay = selfPay;
	}

	public String getCurrency(){
		return currency;
	}

	public List<String> getGross(){
		return gross;
	}

	public String getProxy(){
		return proxy;
	}

	public List<ChannelInput> getInputs(){
		return inputs;
	}
}
