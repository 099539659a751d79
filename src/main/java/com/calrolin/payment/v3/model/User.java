/*
 * Holds a user's profile as plain strings, plus an old and new password for a pending change.
 * toJsonStr and getByJsonStr convert thirteen of the profile fields to and from JSON. Country,
 * phone, fromgame and both passwords are never serialized. equals compares those JSON strings and
 * also requires that neither side has a pending password change. getStringEmail masks the email
 * once it is marked verified.
 */
package com.calrolin.payment.v3.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User{
	private String uid = null;
	private String identify_id = null;
	private String username = null;
	private String nickname = null;
	private String gender = null;
	private String birthday = null;
	private String avatar = null;
	private String level = null;
	private String language = null;
	private String loginkey = null;
	private String session_key = null;
	private String email = null;
	private String emailverify = null;
	private String country = null;
	private String phone = null;
	private String fromgame = null;
	
	//update user
	private String oldpassword = null;
	private String newpassword = null;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getIdentify_id() {
		return identify_id;
	}
	public void setIdentify_id(String identify_id) {
		this.identify_id = identify_id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLoginkey() {
		return loginkey;
	}
	public void setLoginkey(String loginkey) {
		this.loginkey = loginkey;
	}
	public String getSession_key() {
		return session_key;
	}
	public void setSession_key(String session_key) {
		this.session_key = session_key;
	}
	
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getFromgame() {
		return fromgame;
	}
	public void setFromgame(String fromgame) {
		this.fromgame = fromgame;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getOldpassword() {
		return oldpassword;
	}
	public void setOldpassword(String oldpassword) {
		this.oldpassword = oldpassword;
	}
	
	public String getNewpassword() {
		return newpassword;
	}
	public void setNewpassword(String newpassword) {
		this.newpassword = newpassword;
	}
	
	public String getEmailverify() {
		return emailverify;
	}
	public void setEmailverify(String emailverify) {
		this.emailverify = emailverify;
	}
	
	/**
	 * org.json's put removes the key when the value is null, so null fields are left out of the
	 * output instead of written as null.
	 */
	public String toJsonStr(){
		JSONObject j = new JSONObject();
		try {
			j.put("avatar", getAvatar());
			j.put("birthday", getBirthday());
			j.put("gender", getGender());
			j.put("identify_id", getIdentify_id());
			j.put("language", getLanguage());
			j.put("level", getLevel());
			j.put("loginkey", getLoginkey());
			j.put("nickname", getNickname());
			j.put("session_key", getSession_key());
			j.put("uid", getUid());
			j.put("username", getUsername());
			j.put("email", getEmail());
			j.put("emailverify", getEmailverify());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
	
	/**
	 * getString throws when any of the thirteen keys is missing, and the catch then returns null.
	 * Because toJsonStr drops null fields, a User with any of those fields null does not
	 * round-trip through this method.
	 */
	public static User getByJsonStr(String str){
		JSONObject j;
		User u = null;
		try {
			j = new JSONObject(str);
			u = new User();
			u.setAvatar(j.getString("avatar"));
			u.setBirthday(j.getString("birthday"));
			u.setGender(j.getString("gender"));
			u.setIdentify_id(j.getString("identify_id"));
			u.setLanguage(j.getString("language"));
			u.setLevel(j.getString("level"));
			u.setLoginkey(j.getString("loginkey"));
			u.setNickname(j.getString("nickname"));
			u.setSession_key(j.getString("session_key"));
			u.setUid(j.getString("uid"));
			u.setUsername(j.getString("username"));
			u.setEmail(j.getString("email"));
			u.setEmailverify(j.getString("emailverify"));
		} catch (JSONException e) {
				u = null;
				e.printStackTrace();
		}
		return u;
	}
	
	/**
	 * The parameter is User, so this overloads Object.equals instead of overriding it, and
	 * hash-based collections will not use it. u must be non-null.
	 */
	public boolean equals(User u){
		return (toJsonStr().equals(u.toJsonStr()) && !u.hasUpdate() && !this.hasUpdate());
	}
	
	/**
	 * True only when both passwords are set; one alone does not count.
	 */
	public boolean hasUpdate(){
		return (oldpassword != null && newpassword != null);
	}
	
	/**
	 * True only for the exact string "1". It throws NullPointerException when emailverify is null.
	 */
	public boolean isEmailVerify(){
		return emailverify.equals("1");
	}
	
	public String getStringEmail(){
		if(isEmailVerify()){
			int end = Math.max(1, email.indexOf('@')-1);
		    String rep = "***";
		    return email.substring(0, 1) + rep + email.substring(end);
		}
		else{
			return email;
		}
		
	}
}
