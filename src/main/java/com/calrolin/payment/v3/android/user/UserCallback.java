package com.calrolin.payment.v3.android.user;

import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;

/**
 * 用户接口返回结果集
 * 
 * 
 */
public interface UserCallback {
	/**
	 * 初始化完成
	 */
	void onInitFinish();

	/**
	 * 登录成功.
	 * 
	 * @param currentLogin
	 */
	void onLoginSuccess(User currentLogin);

	/**
	 * 登录取消.
	 */
	void onLoginCancel();
	
	/**
	 * 登录失败
	 */
	void onLoginFailed(ErrorMsg msg);
	
	/**
	 * 注册成功
	 * @param currentlogin
	 */
	void onRegisterSuccess(User currentlogin);
	
	/**
	 * 注册失败
	 * @param msg 
	 */
	void onRegisterFailed(ErrorMsg msg);
	
	/**
	 * 用户注销
	 * 
	 * @param user
	 */
	void onLogout(User user);
	
	/**
	 * 编辑用户信息
	 * @param user
	 */
	void onEditUserInfo(User user);
	
	/**
	 * 验证用户信息有效性
	 * @param islogin
	 */
	void onCheckUser(boolean islogin);

}
