/*
 * Holds a Wi-Fi SSID and password. Both start as empty strings, and the setters store values as
 * given, including null.
 */
package com.raltanor.control.model;

//wifi账号密码
public class WifiCredential {
	private String ssid;
	private String password;
	
	public WifiCredential() {
		ssid = "";
		password = "";
	}
	public String getPassword() {
		return password;
	}
	public String getSsid() {
		return ssid;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
