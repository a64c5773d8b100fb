package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CONNECTION_STATE;

/**
 * Listener of a shared link (BleHelper, SocketHelper). getMaster names the manager the listener
 * belongs to; BleHelper hands data and state only to the listeners of the manager that connected.
 */
public interface IDeviceCallback {

	void handleData(byte[] data);

	void onStateChanged(IDeviceManager manager, CONNECTION_STATE state);

	IDeviceManager getMaster();
}
