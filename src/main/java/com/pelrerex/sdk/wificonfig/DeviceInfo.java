package com.pelrerex.sdk.wificonfig;

/**
 * The device's id and firmware version, as a configuration reports them.
 */
public class DeviceInfo {

	private String deviceId;
	private String version;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "DeviceInfo{" + "deviceId='" + deviceId + '\'' + ", version='" + version + '\'' + '}';
	}
}
