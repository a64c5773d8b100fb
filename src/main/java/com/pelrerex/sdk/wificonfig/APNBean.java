/*
 * Carries one device's APN setting: the access point name plus a username and password, each a
 * plain string that stays null until its setter runs.
 */
package com.pelrerex.sdk.wificonfig;

/**
 * A device's APN setting (apnGet).
 */
public class APNBean {

	private String apn;
	private String username;
	private String password;

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// Only apn and username go into this text; the password is left out.
		return "APNBean{" + "apn='" + apn + '\'' + ", username='" + username + '\'' + '}';
	}
}
