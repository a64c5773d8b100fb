/*
 * Holds the Wi-Fi settings read back from a device as six plain strings: the network name and
 * password, the ipType, and the three fields staticIp, staticCode and staticGateway. Each field
 * stays null until its setter runs, and nothing here checks, trims or converts the values, so
 * whatever the reader stored comes back unchanged.
 */
package com.pelrerex.sdk.wificonfig;

/**
 * The Wi-Fi settings read back from a device (bleWiFiConfigGet).
 */
public class WifiSetting {

	private String ssid;
	private String password;
	private String ipType;
	private String staticIp;
	private String staticCode;
	private String staticGateway;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpType() {
		return ipType;
	}

	public void setIpType(String ipType) {
		this.ipType = ipType;
	}

	public String getStaticIp() {
		return staticIp;
	}

	public void setStaticIp(String staticIp) {
		this.staticIp = staticIp;
	}

	public String getStaticCode() {
		return staticCode;
	}

	public void setStaticCode(String staticCode) {
		this.staticCode = staticCode;
	}

	public String getStaticGateway() {
		return staticGateway;
	}

	public void setStaticGateway(String staticGateway) {
		this.staticGateway = staticGateway;
	}
}
