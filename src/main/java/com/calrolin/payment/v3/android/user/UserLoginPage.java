/*
 * Shows the login and register forms and stands between Ulogin and the game while open. onCreate
 * saves the game's Ulogin.callback and installs pageCallback in its place, and onDestroy puts the
 * saved one back, so every result raised while the page exists passes through pageCallback first.
 * Success results close the page, failures show a toast and keep it open, and back reports a
 * cancel.
 */
package com.calrolin.payment.v3.android.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.User;
import com.calrolin.payment.v3.utils.ClassUtil;

/**
 * 登录页面: 登录, 注册和取回密码
 * 
 */
public class UserLoginPage extends Activity {
	/** 游戏的回调, 页面关闭时还原 */
	private UserCallback gameCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Swapped before any form is shown, so results from the first click already go through
		// pageCallback.
		gameCallback = Ulogin.callback;
		Ulogin.callback = pageCallback;
		showLogin();
	}

	@Override
	protected void onDestroy() {
		// Restores the game's callback however the page closes, including a finish called from
		// pageCallback.
		Ulogin.callback = gameCallback;
		super.onDestroy();
	}

	/**
	 * 登录表单, 填入上次登录的用户名和密码
	 */
	private void showLogin() {
		setContentView(ClassUtil.getIDfromR(this, "layout", "elex_337_login"));
		// Views are looked up by resource name, and the register form reuses the username and
		// password names, so fields are fetched again after each setContentView.
		final EditText username = (EditText) findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_username"));
		final EditText password = (EditText) findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_password"));
		// Prefills the fields with what Ulogin stored from an earlier login.
		username.setText(Ulogin.loadUsername());
		password.setText(Ulogin.loadPassword());
		findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_loginbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Ulogin.login(username.getText().toString(), password.getText().toString())) {
					Ulogin.showToast(ClassUtil.getResourceString(UserLoginPage.this, "user_empty"));
				}
			}
		});
		findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_getpassbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ulogin.getPass(username.getText().toString());
			}
		});
		findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_registerbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRegister();
			}
		});
	}

	/**
	 * 注册表单
	 */
	private void showRegister() {
		// Replaces the login form in the same activity; from here back closes the whole page.
		setContentView(ClassUtil.getIDfromR(this, "layout", "elex_337_register"));
		final EditText username = (EditText) findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_username"));
		final EditText email = (EditText) findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_email"));
		final EditText password = (EditText) findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_password"));
		findViewById(ClassUtil.getIDfromR(this, "id", "elex_337_submitbtn")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Ulogin.register(username.getText().toString(), email.getText().toString(), password.getText().toString())) {
					Ulogin.showToast(ClassUtil.getResourceString(UserLoginPage.this, "user_empty"));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While the page is open, Ulogin.callback is pageCallback, so this reaches the game's
		// onLoginCancel through it.
		Ulogin.callback.onLoginCancel();
		finish();
	}

	/**
	 * 把结果交给游戏: 成功时关闭页面, 失败时显示原因并留在页面
	 */
	private UserCallback pageCallback = new UserCallback() {
		public void onInitFinish() {
			gameCallback.onInitFinish();
		}

		public void onLoginSuccess(User currentLogin) {
			gameCallback.onLoginSuccess(currentLogin);
			// finish leads to onDestroy, which hands Ulogin.callback back to the game.
			finish();
		}

		public void onLoginCancel() {
			gameCallback.onLoginCancel();
		}

		public void onLoginFailed(ErrorMsg msg) {
			gameCallback.onLoginFailed(msg);
			// Failures leave the page open for another try.
			Ulogin.showToast(msg.getMessage());
		}

		public void onRegisterSuccess(User currentlogin) {
			gameCallback.onRegisterSuccess(currentlogin);
			finish();
		}

		public void onRegisterFailed(ErrorMsg msg) {
			gameCallback.onRegisterFailed(msg);
			Ulogin.showToast(msg.getMessage());
		}

		public void onLogout(User user) {
			gameCallback.onLogout(user);
		}

		public void onEditUserInfo(User user) {
			gameCallback.onEditUserInfo(user);
		}

		public void onCheckUser(boolean islogin) {
			gameCallback.onCheckUser(islogin);
		}
	};
}
