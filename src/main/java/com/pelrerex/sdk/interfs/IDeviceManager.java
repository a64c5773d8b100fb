/*
 * Operations a device manager offers: connecting, querying the device and sending commands whose
 * results come back as CallbackData.
 */
package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceType;

public interface IDeviceManager {

	/**
	 * BLE managers read the int as a connect timeout, TCP managers as the port.
	 */
	void connectDevice(String address, int timeout);

	void connectDevice(String address, DeviceType deviceType, int timeout);

	void disconnect();

	void release();

	/**
	 * DeviceManager answers true only while its state is CONNECTED.
	 */
	boolean isConnected();

	CONNECTION_STATE getConnectionState();

	void getDeviceInfo(int timeout);

	void getDeviceVersion(int timeout);

	void deviceOper(byte main, byte sub, byte[] data, int timeout, IResultCallback resultCallback);

	/**
	 * Same request as the callback form, with the result as the return value.
	 */
	CallbackData deviceOper(byte main, byte sub, byte[] data, int timeout);

	byte[] getHeartbeatData();
}
