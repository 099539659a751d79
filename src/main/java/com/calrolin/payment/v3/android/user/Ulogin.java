/*
 * Static user-account module that drives login, registration, profile edits and login checks
 * against a remote account service. init stores the context and a UserCallback, then loads any
 * cached user JSON from SharedPreferences and re-checks it with the server in the background. Each
 * public action runs its HTTP request on a new thread and updates the shared static user and msg.
 * It then posts a message code to the handler, which turns that state into the matching
 * UserCallback call. Cache keys are suffixed with the app package name, and init must run first,
 * because every cache access and resource lookup uses the stored context.
 */
package com.calrolin.payment.v3.android.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.calrolin.payment.v3.android.xa.XA;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.payment.v3.utils.Cutil;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.payment.v3.utils.L;
import com.calrolin.payment.v3.utils.Params;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录模块
 * 
 */
public class Ulogin {
	/** 当前登录用户信息 */
	private static final String CURRENTUSER = "currentloginuser";
	/** 用户登录接口地址 */
	private static final String LOGIN_URL = "https://web.account.example/user/mobilelogin";
	/** 用户注册接口地址 */
	private static final String REGISTER_URL = "https://api.account.example/user/register";
	/** 用户信息更新接口地址 */
	private static final String EDIT_URL = "http://web.account.example/user/mobileedit";
	/** 验证用户登录有效性接口地址 */
	private static final String CHECKUSER = "http://web.account.example/user/mobileucheck";
	/** 取回密码接口地址 */
	private static final String GETPASS = "http://web.account.example/user/ajaxSendGetPassEmail";
	/** 用户其他信息填写 */
	private static final String SET_OTHER = "http://web.account.example/user/mobileuset";
	/** 登录缓存xml包 */
	private static final String USERPACK = "com.elextech.payment.v3.login";
	/** 登录成功后进入跳到该页面 */
	private static final String ELEX_337_USER = "elex_337_userpage";
	/** 注册页面 */
	private static final String ELEX_337_REGISTER = "elex_337_register";
	/** 登录页面 */
	private static final String ELEX_337_LOGIN = "elex_337_login";
	/** Handler消息类型 */
	private static final int LOGIN = 1;
	/**
	 * Message codes that tell the handler which callback to make once a worker thread finishes.
	 */
	private static final int REGISTER = 2;
	private static final int EDIT = 3;
	private static final int CHECK = 4;
	private static final int INIT = 5;
	/** 进度对话框 */
	private static ProgressDialog progress = null;
	/** 弹出对话 */
	private static PopupWindow popupWindow;
	/** 当前上下文句柄 */
	private static Context context = null;
	/** 回调对象 */
	protected static UserCallback callback = null;
	/** 用户信息*/
	protected static User user = null;
	/** 是否保存用户信息的开关*/
	protected static boolean saveuser=true;
	/** 错误信息*/
	protected static ErrorMsg msg=new ErrorMsg();
	/**来自其他游戏的定位*/
	private static String srcgame=null;
	
	/**
	 * 初始化用户模块.
	 */
	public static void init(Context ctx, UserCallback listener) {
		// The context must be stored before getInitUser, because getShare reads preferences
		// through it.
		context = ctx;
		callback = listener;
		saveuser=true;
		getInitUser();
	}

	/**
	 * 判断Ulogin是否初始化完成
	 * 
	 * @return
	 */
	private static boolean isInited() {
		return context != null && callback != null;
	}
	
	/**
	 * 初始化读取并验证用户信息
	 */
	private static void getInitUser(){
		// An empty string is what logout writes, so it is treated the same as no cached user.
		String userStr=getShare(USERPACK,CURRENTUSER);
		if(userStr!=null&&!userStr.equals("")){
			// The cached user becomes current at once, so isLogin is true before the server check
			// ends; that check then posts INIT.
			user=User.getByJsonStr(userStr);
			checkUser();
			L.d("user get from cache");
		}else{
			user=null;
		}
	}
	
	/**
	 * 验证用户登录信息
	 */
	public static void checkUser(final User loginUser){
		// A null user starts no thread and produces no callback.
		if(loginUser!=null){
			new Thread(){
				public void run(){
					uCheck(loginUser);
					handler.sendEmptyMessage(CHECK);
				}
			}.start();
		}
	}
	
	/**
	 * 验证用户登录信息
	 */
	public static void checkUser(final User loginUser,final CheckUserListener listener){
		if(loginUser!=null){
			new Thread(){
				public void run(){
					uCheck(loginUser);
					// This listener runs on the worker thread, not through the handler, so it must
					// not touch UI directly.
					if(user!=null)
					listener.onCheckUser(true);
					else
					listener.onCheckUser(false);
				}
			}.start();
		}
	}
	
	/**
	 * 内部验证用户登录信息
	 */
	private static void checkUser(){
		new Thread(){
			public void run(){
				uCheck(user);
				handler.sendEmptyMessage(INIT);
			}
		}.start();
	}
	
	/**
	 * 连服务器验证登录信息
	 */
	private static void uCheck(User loginUser){
		Params p = new Params();
		p.addParameter("uid", loginUser.getUid());
		p.addParameter("key", loginUser.getLoginkey());
		String result = HttpUtils.getStringFromUrl(CHECKUSER +"?"+p.toUrl(),10);
		// A user JSON replaces the current user, the text "false" logs out, and a JSON that parses
		// to null logs out and sets an error message.
		if(result!=null&&!result.equals("false")){
			user=User.getByJsonStr(result);
			// saveuser controls caching only here and in uedit; the freshly checked user is still
			// made current when it is off.
			if(user!=null&&saveuser){
				setShare(USERPACK,CURRENTUSER,user.toJsonStr());
			}
			if(user==null){
				logout();
				msg=new ErrorMsg();
				msg.setType(102);
				msg.setCode("-1");
				msg.setMessage("Username or Password is Wrong");
			}
		}else if(result!=null){
			// no answer keeps the cached login; only the server's "false" ends it
			logout();
		}
	}

	/**
	 * 启动登录页面
	 */
	public static void goLogin() {
		if (isInited()) {
			Intent intent=new Intent(context, UserLoginPage.class);
			context.startActivity(intent);
		} else {
			L.w("Ulogin has not inited!");
		}
	}

	/**
	 * 用户登录提交
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return
	 */
	public static boolean login(final String username,final String password) {
		boolean started=false;
		// Any blank or null field returns false with no thread started and no callback; true means
		// only that the request was started.
		if(!checkNull(username,password)){
			new Thread(){
				public void run(){
					uLogin(username,password);
					handler.sendEmptyMessage(LOGIN);
				}
			}.start();
			started=true;
		}
		return started;
	}

	/**
	 * 内部实现登录
	 */
	protected static void uLogin(String username,String password) {
		Params p = new Params();
		p.addParameter("username", username);
		p.addParameter("password", password);
		String result = HttpUtils.postRequest(LOGIN_URL, p.getMap(),10);
		if (result != null) {
			user = User.getByJsonStr(result);
			if (user != null) {
				setShare(USERPACK,CURRENTUSER,user.toJsonStr());
				// The username is remembered on every successful login; the password is kept only
				// while saveuser is on, and is otherwise overwritten with "".
				saveUsername(username);
			}
			if(saveuser&&user!=null){
				savePassword(password);
			}else{
				savePassword("");
			}
			// loguser acts only when a user was obtained.
			loguser();
			if(user==null){
				logout();
				msg=new ErrorMsg();
				msg.setType(102);
				msg.setCode("-1");
				msg.setMessage(ClassUtil.getResourceString(context, "user_nameorpasswrong"));
			}
		}else{
			msg=new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0);
		}
	}
	
	/**
	 * 用户注册
	 * @return 
	 */
	public static boolean register(final String username,final String email,final String password){
		boolean started=false;
		if(!checkNull(username,email,password)){
			new Thread(){
				public void run(){
					uRegister(username, email, password);
					handler.sendEmptyMessage(REGISTER);
				}
			}.start();
			started=true;
		}
		return started;
	}
	
	/**
	 * 内部实现注册
	 */
	protected static void uRegister(String username,String email,String password){
		Params p=new Params();
		p.addParameter("username", username);
		p.addParameter("email", email);
		p.addParameter("password", password);
		String result=HttpUtils.postRequest(REGISTER_URL, p.getMap(),10);
		if(result!=null){
			// Any non-null register response is followed by a login with the same credentials, and
			// success is judged only by whether that login produced a user.
			uLogin(username,password);
			setOther(user);
			loguser();
			if(user==null){
				logout();
				msg=new ErrorMsg();
				try {
					// On failure, the register response is read for error details; for example,
					// {"error_code":"7","error_description":"taken"} gives type 101, code "7" and
					// message "taken", and unreadable JSON falls back to code "-1".
					JSONObject j = new JSONObject(result);
					msg.setType(101);
					msg.setCode(j.getString("error_code"));
					msg.setMessage(j.getString("error_description"));
				} catch (JSONException e) {
					e.printStackTrace();
					msg.setType(101);
					msg.setCode("-1");
					msg.setMessage(ClassUtil.getResourceString(context, "user_register_failed"));
				}
			}
		}else{
			msg=new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0);
		}
	}
	
	/**
	 * 设置其他修改信息
	 */
	private static void setOther(User userInfo){
		// Only non-empty values are sent; for example, an empty country or a device without a
		// phone number leaves that parameter out.
		if(userInfo!=null){
			Params p = new Params();
			p.addParameter("uid", userInfo.getUid());
			String country= getUserLocal();
			if(country!=null&&!country.equals(""))
				p.addParameter("country", country);
			String phone= getUserPhone();
			if(phone!=null&&!phone.equals(""))
				p.addParameter("mobile", phone);
			String app= getUserApp();
			if(app!=null&&!app.equals(""))
				p.addParameter("source", app);
			String src=getSrc();
			if(!Cutil.checkNull(src))
				p.addParameter("spread",src);
			HttpUtils.getStringFromUrl(SET_OTHER +"?"+p.toUrl(),10);
		}
	}
	
	/**
	 * 更新用户信息
	 */
	public static boolean edit(final User userInfo){
		// Also returns true when userInfo equals the current user, but then no request is sent and
		// onEditUserInfo is not called.
		boolean accepted=true;
		if(userInfo==null||!isLogin()){
			accepted=false;
		}else if(!getCurrentLoginUser().equals(userInfo)){
			new Thread(){
				public void run(){
					uedit(userInfo);
					handler.sendEmptyMessage(EDIT);
				}
			}.start();
		}
		return accepted;
	}
	
	/**
	 * 内部实现用户信息更新
	 */
	protected static void uedit(User user){
		Params p = new Params();
		p.addParameter("username", user.getUsername());
		p.addParameter("nickname", user.getNickname());
		p.addParameter("email", user.getEmail());
		p.addParameter("gender", user.getGender());
		p.addParameter("icon", user.getAvatar());
		p.addParameter("key", user.getLoginkey());
		if(user.getOldpassword()!=null&&user.getNewpassword()!=null){
			p.addParameter("oldpassword", user.getOldpassword());
			p.addParameter("newpassword", user.getNewpassword());
		}
		// The passwords are cleared on the object before it is cached and made the current user.
		user.setOldpassword(null);
		user.setNewpassword(null);
		if(saveuser)
			setShare(USERPACK,CURRENTUSER,user.toJsonStr());
		// The local user and cache are updated before the server request, and the server's reply
		// is ignored.
		Ulogin.user=user;
		HttpUtils.getStringFromUrl(EDIT_URL +"?"+p.toUrl(),10);
	}
	
	/**
	 * 取回密码
	 */
	public static void getPass(final String username){
		// A blank username does nothing, and no callback is made in either case.
		if(!Cutil.checkNull(username))
			new Thread() {
				@Override
				public void run() {
					Params p = new Params();
					p.addParameter("username", username);
					HttpUtils.postRequest(GETPASS, p.getMap(),10);
				}
			}.start();
	}

	/**
	 * 获取当前登录用户的信息
	 * 
	 * @return
	 */
	public static User getCurrentLoginUser() {
		return user;
	}

	/**
	 * 判断当前用户是否登录状态
	 * 
	 * @return
	 */
	public static boolean isLogin() {
		return user != null;
	}

	/**
	 * 退出当前登录 涉及的所有对账号的操作 计费页登录 保存文件
	 */
	public static User logout() {
		// Returns the previous user, which may be null; it does not call onLogout.
		User tmp = user;
		user = null;
		setShare(USERPACK,CURRENTUSER,"");
		return tmp;
	}

	protected static String getShare(String pack, String name) {
		SharedPreferences settings = context.getSharedPreferences(pack, 0);
		// setShare applies the same package-name suffix, so reads and writes meet on keys such as
		// "currentloginuser" followed by the package name.
		return settings.getString(name + context.getPackageName(),null);
	}

	protected static void setShare(String pack, String name, String value) {
		name = name + context.getPackageName();
		SharedPreferences settings = context.getSharedPreferences(pack, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * 显示Toast
	 * 
	 * @param message
	 */
	protected static void showToast(String message) {
		if (!isContextFin()) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	/**
	 * context不是Activity或Activity正在结束时返回true
	 * 
	 * @return
	 */
	private static boolean isContextFin() {
		// With a non-Activity context, showToast never displays anything.
		return context instanceof Activity ? ((Activity) context).isFinishing()
				: true;
	}
	
	/**
	 * 检测参数空
	 */
	protected static boolean checkNull(String... names){
		// With no arguments the result is false; whitespace-only strings count as blank.
		boolean isNull = false;
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || names[i].trim().equals("")) {
				isNull = true;
				break;
			}
		}
		return isNull;
	}
	
	/**
	 * 获取用户区域
	 */
	private static String getUserLocal(){
		Locale locale=context.getResources().getConfiguration().locale;
		return locale.getCountry();
	}
	
	/**
	 * 获取手机号码
	 */
	private static String getUserPhone(){
		TelephonyManager phoneMgr=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null line number is returned as "", which setOther then skips.
		return phoneMgr.getLine1Number()==null?"":phoneMgr.getLine1Number();
	}
	
	/**
	 * 获取应用包名
	 */
	private static String getUserApp(){
		return context.getPackageName();
	}
	
	/**
	 * 记录用户信息
	 */
	private static void loguser(){
		// Sends analytics calls on a background thread using the user's identify id; the last
		// action is built from the package name, so "a.b.c" gives "playgame.a_b_c".
		if(user!=null){
			new Thread(){
				public void run(){
					XA.update("web337",user.getIdentify_id(), "equip", "mobile");
					XA.action("web337",user.getIdentify_id(), "visit", "");
					XA.action("web337",user.getIdentify_id(), "playgame"+"."+getUserApp().replace(".", "_"), "");
				}
			}.start();
			
		}
	}
	
	/**
	 * 设置访问来源
	 */
	public static void setSrc(String src){
		srcgame=src;
	}
	
	/**
	 * 获取设置来源
	 */
	public static String getSrc(){
		return srcgame;
	}
	
	/**
	 * These remembered-login keys also get the package-name suffix from setShare.
	 */
	protected static void saveUsername(String name){
			setShare(USERPACK,"lastusername", name);
	}
	
	protected static String loadUsername(){
		return  getShare(USERPACK,"lastusername");
	}
	
	protected static void savePassword(String pass){
			setShare(USERPACK,"lastpassword", pass);
	}
	
	protected static String loadPassword(){
		return  getShare(USERPACK,"lastpassword");
	
	}
	
	/**
	 * 登录请求返回句柄
	 */
	private static Handler handler=new Handler(){
		// Created during static initialisation with the no-argument constructor, so messages are
		// handled on the looper of the thread that first loads Ulogin, and the callbacks run
		// there.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOGIN:
				if(user!=null){
					callback.onLoginSuccess(user);
				}else{
					// Ulogin.msg is needed here because the parameter named msg hides the static
					// field.
					callback.onLoginFailed(Ulogin.msg);
				}
				break;
			case REGISTER:
				if(user!=null){
					callback.onRegisterSuccess(user);
				}else{
					callback.onRegisterFailed(Ulogin.msg);
				}
				break;
			case EDIT:
				callback.onEditUserInfo(getCurrentLoginUser());
				break;
			case CHECK:
				if(user!=null){
					callback.onCheckUser(true);
				}else{
					callback.onCheckUser(false);
				}
				break;
			case INIT:
				callback.onInitFinish();
				break;
			}
		}
		
	};
	
	/**
	 * Used by the two-argument checkUser, which calls it from a worker thread.
	 */
	public static interface CheckUserListener{
		void onCheckUser(boolean islogin);
	}

}
