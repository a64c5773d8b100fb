package com.pelrerex.sdk.manager;

import com.pelrerex.sdk.interfs.IBaseCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.util.SdkLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every device manager: the device's address and type, the link it uses, its connection
 * state, and the IBaseCallbacks that hear its state changes and results.
 */
public abstract class DeviceManager implements IDeviceManager {

	public enum ConnectType {
		BLE, TCP
	}

	protected final String TAG = getClass().getSimpleName();

	/**
	 * Shared by all managers. Requests block their thread while they wait for a reply, so the pool
	 * grows a thread per waiting task instead of queueing behind one.
	 */
	protected static final ExecutorService sTheadExecutor = Executors.newCachedThreadPool();

	protected volatile CONNECTION_STATE mConnectionState = CONNECTION_STATE.DISCONNECT;

	protected ConnectType mConnectType;

	protected String address;

	protected DeviceType deviceType;

	private final List<IBaseCallback> mCallbacks = new CopyOnWriteArrayList<IBaseCallback>();

	public String getAddress() {
		return address;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void registCallBack(IBaseCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void unRegistCallBack(IBaseCallback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * Records the state and tells every registered callback, on the calling thread.
	 */
	protected void callbackState(CONNECTION_STATE state) {
		SdkLog.log(TAG + " callbackState:" + state);
		mConnectionState = state;
		for (IBaseCallback callback : mCallbacks) {
			callback.onStateChanged(this, state);
		}
	}

	/**
	 * Hands a result to every registered callback, on the calling thread.
	 */
	protected void dataCallback(CallbackData data) {
		for (IBaseCallback callback : mCallbacks) {
			callback.onResultCallback(data);
		}
	}

	@Override
	public boolean isConnected() {
		return mConnectionState == CONNECTION_STATE.CONNECTED;
	}

	@Override
	public CONNECTION_STATE getConnectionState() {
		return mConnectionState;
	}
}
