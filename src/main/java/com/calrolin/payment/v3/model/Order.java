/*
 * Carries one payment order between Payelex, the sub SDKs and the game. beginPay fills the app,
 * user, product and amount data and sets ORDER_CREATED; GooglePlay adds the channel, order id and
 * trans id on payment, and beginCheck moves the status to PENDING, PAID or FAILED. toJsonStr and
 * getByJsonStr turn an order into a JSON string and back.
 */
package com.calrolin.payment.v3.model;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
public class Order {
	/**
	 * CREATED is set by beginPay; only beginCheck and GooglePlay move it on.
	 */
	public static enum Status {
		ORDER_CREATED, ORDER_PENDING, ORDER_PAID, ORDER_FAILED
	}

	/**
	 * Set from beginPay's vamount; gross holds the price separately as a decimal.
	 */
	private int amount = 0;
	private String appId = null;
	private String channel = null;
	private String currency = null;
	private String description = null;
	/**
	 * BigDecimal keeps the decimal string exactly, so "4.99" stays 4.99 without binary rounding.
	 */
	private BigDecimal gross = null;
	/**
	 * Milliseconds since the epoch, like timestamp; 0 until a check or payment result sets it.
	 */
	private long lastUpdate = 0;
	private String orderId = null;
	private String productId = null;
	private Status status = null;
	private long timestamp = 0;
	private String transId = null;
	private String uid = null;
	private String customData = null;

	public void setAmount(int amount) {
		this.amount = amount;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public BigDecimal getGross() {
		return gross;
	}
	public void setGross(BigDecimal gross) {
		this.gross = gross;
	}
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getTransId() {
		return transId;
	}
	public void setTransId(String transId) {
		this.transId = transId;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getCustomData() {
		return customData;
	}
	public void setCustomData(String customData) {
		this.customData = customData;
	}

	/**
	 * As in User, a null field is left out, so such a string parses back to null.
	 */
	public String toJsonStr(){
		JSONObject j = new JSONObject();
		try {
			j.put("amount", amount);
			j.put("appId", appId);
			j.put("channel", channel);
			j.put("currency", currency);
			j.put("description", description);
			// toPlainString avoids exponent form: a gross parsed from "1E+3" is written as "1000".
			j.put("gross", gross == null ? null : gross.toPlainString());
			j.put("lastUpdate", lastUpdate);
			j.put("orderId", orderId);
			j.put("productId", productId);
			// Stored by enum name, so getByJsonStr can read it back with valueOf.
			j.put("status", status == null ? null : status.name());
			j.put("timestamp", timestamp);
			j.put("transId", transId);
			j.put("uid", uid);
			j.put("customData", customData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}

	/**
	 * All keys are required; a missing or malformed one gives null rather than a partial Order.
	 */
	public static Order getByJsonStr(String str){
		Order o = null;
		try {
			JSONObject j = new JSONObject(str);
			o = new Order();
			o.setAmount(j.getInt("amount"));
			o.setAppId(j.getString("appId"));
			o.setChannel(j.getString("channel"));
			o.setCurrency(j.getString("currency"));
			o.setDescription(j.getString("description"));
			// gross goes through a string to keep its exact digits; a non-number throws and the
			// result is null.
			o.setGross(new BigDecimal(j.getString("gross")));
			o.setLastUpdate(j.getLong("lastUpdate"));
			o.setOrderId(j.getString("orderId"));
			o.setProductId(j.getString("productId"));
			// A name outside Status also throws and gives null.
			o.setStatus(Status.valueOf(j.getString("status")));
			o.setTimestamp(j.getLong("timestamp"));
			o.setTransId(j.getString("transId"));
			o.setUid(j.getString("uid"));
			o.setCustomData(j.getString("customData"));
		} catch (Exception e) {
			o = null;
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public String toString(){
		return toJsonStr();
	}
}
