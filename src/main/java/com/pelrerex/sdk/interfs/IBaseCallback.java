package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CONNECTION_STATE;

/**
 * Registered on a DeviceManager with registCallBack: hears the manager's state changes
 * (callbackState) and its results (dataCallback).
 */
public interface IBaseCallback extends IResultCallback {

	void onStateChanged(IDeviceManager manager, CONNECTION_STATE state);
}
