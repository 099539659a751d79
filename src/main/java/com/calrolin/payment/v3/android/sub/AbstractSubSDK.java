/*
 * Base for payment channels: subclasses report whether they are initialised, place an order, say
 * whether they should be offered and describe themselves as a Channel. Purchase parameters reach a
 * channel as strings: callers fill a shared attribute map through the typed setters, and
 * subclasses read the values back with getAttribute when ordering. The class also keeps a one-slot
 * async guard: once flagStartAsync has run, any further start throws until flagEndAsync clears it.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;

import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.utils.L;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSubSDK {
	public static final String VAMOUNT = "vamount";
	public static final String PRODUCTID = "productId";
	public static final String GROSS = "gross";
	public static final String CURRENCY = "currency";
	public static final String DESCRIPTION = "description";
	public static final String CUSTOM="customData";
	/**
	 * Package-private pair used by the async guard; only one operation name is tracked at a time,
	 * and an empty name means none is running.
	 */
	boolean mAsyncInProgress=false;
	String mAsyncOperation="";
	
	private Map<String,String> attributes = null;

	public AbstractSubSDK(){
		attributes = new HashMap<String,String>();
	}
	
	/**
	 * 初始化
	 */
	public abstract boolean isInit();
	
	/**
	 * 开始计费
	 */
	public abstract void order(Activity father);
	
	/**
	 * 是否需要显示
	 */
	public abstract boolean needShow();

	/**
	 * 获取Channel
	 */
	public abstract Channel getChannel();
	
	/**
	 * 属性设置
	 */
	public void setAttribute(String key,String value){
		// The constructor already creates the map, so this branch is only a fallback; put replaces
		// any earlier value stored under the same key.
		if(attributes == null)
			attributes = new HashMap<String, String>();
		attributes.put(key, value);
	}
	
	/**
	 * 获取属性
	 */
	public String getAttribute(String key){
		// Returns null for a key that was never set, so subclasses that parse values must expect
		// null.
		String result = null;
		if(attributes == null)
			attributes = new HashMap<String, String>();
		else if(attributes.containsKey(key))
			result = attributes.get(key);
		
		return result;
	}
	
	/**
	 * 是否已设置某属性
	 */
	public boolean hasAttribute(String key){
		return attributes != null && attributes.containsKey(key);
	}
	
	/**
	 * 设置虚拟币
	 */
	public void setVamount(int vamount){
		// Values are stored as text; the "" + concatenation in these setters turns a null argument
		// into the string "null", so hasAttribute reports it as set and getAttribute returns
		// "null" rather than null.
		setAttribute(VAMOUNT, ""+vamount);
	}
	
	/**
	 * 设置毛价
	 */
	public void setGross(String gross){
		setAttribute(GROSS, ""+gross);
	}
	
	/**
	 * 设置币种
	 */
	public void setCurrency(String currency){
		setAttribute(CURRENCY, ""+currency);
	}
	
	/**
	 * 设置描述
	 */
	public void setDescription(String description){
		setAttribute(DESCRIPTION, ""+description);
	}
	
	/**
	 * 设置产品Id
	 */
	public void setProductId(String productid){
		setAttribute(PRODUCTID, ""+productid);
	}
	
	
	/**
	 * 设置自定义参数
	 */
	public void setCustomData(String customData){
		setAttribute(CUSTOM, ""+customData);
	}
	
	/**
	 * Asynchronous operation flag 
	 * @param operation
	 */
	protected void flagStartAsync(String operation) {
		// Must be paired with flagEndAsync; a second start without an end throws and names both
		// the running and the rejected operation.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" +
				operation + ") because another async operation(" + mAsyncOperation + ")" +
				" is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		L.d("Starting async operation: " + operation);
	}
	
	/**
	 * Asynchronous operation Finish mark
	 */
	protected void flagEndAsync(){
		// Also callable when nothing was started; it then just logs an empty name and leaves the
		// guard cleared.
		L.d("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}
}
