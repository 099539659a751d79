package com.calrolin.payment.v3.android;

import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;

/**
 * 支付结果回调, 由游戏实现
 */
public interface CallbackGame {
	/**
	 * 支付成功
	 */
	boolean onSuccess(Order order);

	/**
	 * 支付处理中
	 */
	boolean onPending(Order order);

	/**
	 * 初始化结果: 100 成功, 101 失败
	 */
	boolean onInit(int code, ErrorMsg msg);

	/**
	 * 支付失败
	 */
	boolean onFailed(Order order, ErrorMsg msg);

	/**
	 * 用户取消
	 */
	boolean onCancelled();
}
