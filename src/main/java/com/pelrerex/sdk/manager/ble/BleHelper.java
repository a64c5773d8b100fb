package com.pelrerex.sdk.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pelrerex.sdk.interfs.IBleScanCallback;
import com.pelrerex.sdk.interfs.IDeviceCallback;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceManager;
import com.pelrerex.sdk.util.SdkLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared BLE link of the SDK: scanning, one GATT connection at a time, notifications in and
 * chunked writes out.
 * <p>
 * The manager that connected is the current master. Only listeners whose getMaster() is that
 * manager get its data and state changes, and only it may write. Callbacks run on the thread the
 * system delivers them on.
 */
public class BleHelper {

	private static final String TAG = "BleHelper";

	private static final int DEFAULT_SCAN_TIME = 10000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
	/**
	 * Bytes per write before an MTU exchange (ATT MTU 23 less the 3-byte header).
	 */
	private static final int DEFAULT_MTU = 20;
	/**
	 * How long a write waits for the previous one to be acknowledged.
	 */
	private static final int WRITE_TIMEOUT = 1000;

	private static BleHelper instance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<IDeviceCallback> mListeners = new CopyOnWriteArrayList<IDeviceCallback>();

	private UUID mServiceUUID;
	private UUID mWriteUUID;
	private UUID mNotifyUUID;
	private UUID mDescriptorUUID;

	private volatile IBleScanCallback mScanCallback;
	private volatile boolean mScanning;

	private int mConnectDelay;
	private volatile DeviceManager mMaster;
	private volatile String mBtAddress = "";
	private volatile CONNECTION_STATE mState = CONNECTION_STATE.DISCONNECT;
	private volatile BluetoothGatt mGatt;
	private volatile GattCallback mGattCallback;
	private volatile BluetoothGattCharacteristic mWriteCharacteristic;
	private volatile int mMtu = DEFAULT_MTU;
	private volatile IResultCallback mMtuCallback;

	private final Object mSendLock = new Object();
	private final Object mWriteLock = new Object();
	private boolean mWriting;

	private BleHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized BleHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BleHelper(context);
		}
		return instance;
	}

	/**
	 * The service, its write and notify characteristics, and the notify characteristic's
	 * descriptor that enables notifications (may be null).
	 */
	public void initUUID(String serviceUUID, String writeUUID, String notifyUUID, String descriptorUUID) {
		mServiceUUID = toUUID(serviceUUID);
		mWriteUUID = toUUID(writeUUID);
		mNotifyUUID = toUUID(notifyUUID);
		mDescriptorUUID = toUUID(descriptorUUID);
	}

	private static UUID toUUID(String uuid) {
		return uuid == null ? null : UUID.fromString(uuid);
	}

	public void registListener(IDeviceCallback listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegistListener(IDeviceCallback listener) {
		mListeners.remove(listener);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public DeviceManager getMaster() {
		return mMaster;
	}

	public String getBtAddress() {
		return mBtAddress;
	}

	public boolean isConnected() {
		return mState == CONNECTION_STATE.CONNECTED;
	}

	/**
	 * Bytes per write.
	 */
	public int getMTU() {
		return mMtu;
	}

	/**
	 * Delay in ms between a connect request and the GATT connect.
	 */
	public void setConnectDelay(int delay) {
		mConnectDelay = delay;
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private BluetoothLeScanner getScanner() {
		BluetoothAdapter adapter = getAdapter();
		return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
	}

	public boolean isBluetoothOpen() {
		BluetoothAdapter adapter = getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isSupportBle() {
		return getAdapter() != null
				&& mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	// ---------------------------------------------------------------- scan

	public boolean scanBleDevice(IBleScanCallback callback) {
		return scanBleDevice(DEFAULT_SCAN_TIME, callback);
	}

	/**
	 * Starts a scan of scanTime ms; a running scan is stopped first, without notification. Results
	 * may arrive before this returns.
	 */
	public boolean scanBleDevice(int scanTime, IBleScanCallback callback) {
		BluetoothLeScanner scanner = getScanner();
		if (scanner == null || callback == null) {
			return false;
		}
		stopScan(false);
		SdkLog.log(TAG + " scan time:" + scanTime);
		mScanCallback = callback;
		mScanning = true;
		mHandler.postDelayed(mScanTimeoutTask, scanTime);
		callback.onStartScan();
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanner.startScan(null, settings, mLeScanCallback);
		return true;
	}

	public void stopScan() {
		stopScan(true);
	}

	/**
	 * @param notify whether the scan callback hears onStopScan
	 */
	public void stopScan(boolean notify) {
		IBleScanCallback callback = mScanCallback;
		if (!mScanning) {
			return;
		}
		mScanning = false;
		mScanCallback = null;
		mHandler.removeCallbacks(mScanTimeoutTask);
		BluetoothLeScanner scanner = getScanner();
		if (scanner != null) {
			scanner.stopScan(mLeScanCallback);
		}
		if (notify && callback != null) {
			callback.onStopScan();
		}
	}

	private final Runnable mScanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			stopScan(true);
		}
	};

	private final ScanCallback mLeScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			IBleScanCallback callback = mScanCallback;
			if (!mScanning || callback == null) {
				return;
			}
			ScanRecord record = result.getScanRecord();
			callback.onLeScan(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
		}

		@Override
		public void onScanFailed(int errorCode) {
			SdkLog.log(TAG + " scan failed:" + errorCode);
			stopScan(true);
		}
	};

	// ---------------------------------------------------------------- connection

	public boolean connectDevice(String address, DeviceManager manager) {
		return connectDevice(address, DEFAULT_CONNECT_TIMEOUT, manager);
	}

	/**
	 * Connects manager's device; the manager becomes the master. CONNECTED is reported once the
	 * services are found and notifications are on, DISCONNECT when that fails or the timeout (ms, 0
	 * for the default) passes first. A manager already connected to that address hears CONNECTED
	 * again; another connection is dropped without notification.
	 */
	public boolean connectDevice(String address, int timeout, DeviceManager manager) {
		SdkLog.log(TAG + " connectDevice address:" + address + ",state:" + mState);
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		if (manager == mMaster && address.equals(mBtAddress)) {
			if (mState == CONNECTION_STATE.CONNECTED) {
				notifyState(CONNECTION_STATE.CONNECTED);
				return true;
			} else if (mState == CONNECTION_STATE.CONNECTING) {
				return true;
			}
		}
		disconnect(mMaster, false);
		mMaster = manager;
		mBtAddress = address;
		mState = CONNECTION_STATE.CONNECTING;
		mHandler.postDelayed(mConnectTimeoutTask, timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT);
		if (mConnectDelay > 0) {
			mHandler.postDelayed(mConnectTask, mConnectDelay);
		} else {
			mConnectTask.run();
		}
		return true;
	}

	private final Runnable mConnectTask = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = getAdapter();
			if (mState != CONNECTION_STATE.CONNECTING || adapter == null) {
				return;
			}
			BluetoothDevice device = adapter.getRemoteDevice(mBtAddress);
			GattCallback callback = new GattCallback();
			mGattCallback = callback;
			// The callback may already run inside connectGatt; it records the gatt itself.
			BluetoothGatt gatt = device.connectGatt(mContext, false, callback, BluetoothDevice.TRANSPORT_LE);
			if (callback != mGattCallback) {
				return;
			}
			if (gatt == null) {
				linkLost();
			} else {
				mGatt = gatt;
			}
		}
	};

	private final Runnable mConnectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (mState == CONNECTION_STATE.CONNECTING) {
				SdkLog.log(TAG + " connect timeout");
				disconnect(mMaster, true);
			}
		}
	};

	/**
	 * Drops manager's connection. Does nothing when manager is not the master.
	 *
	 * @param notify whether the master's listeners hear DISCONNECT
	 */
	public void disconnect(DeviceManager manager, boolean notify) {
		if (manager == null || manager != mMaster) {
			return;
		}
		BluetoothGatt gatt = mGatt;
		boolean linked = mState != CONNECTION_STATE.DISCONNECT;
		reset();
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		if (notify && linked) {
			notifyState(CONNECTION_STATE.DISCONNECT);
		}
	}

	private void reset() {
		// A callback object that is no longer current ignores whatever its gatt still reports.
		mGattCallback = null;
		mGatt = null;
		mWriteCharacteristic = null;
		mState = CONNECTION_STATE.DISCONNECT;
		mMtu = DEFAULT_MTU;
		mHandler.removeCallbacks(mConnectTimeoutTask);
		mHandler.removeCallbacks(mConnectTask);
		writeDone();
	}

	private void linkLost() {
		BluetoothGatt gatt = mGatt;
		reset();
		if (gatt != null) {
			gatt.close();
		}
		notifyState(CONNECTION_STATE.DISCONNECT);
	}

	private void notifyState(CONNECTION_STATE state) {
		DeviceManager master = mMaster;
		SdkLog.log(TAG + " state:" + state + ",address:" + mBtAddress);
		for (IDeviceCallback listener : mListeners) {
			if (listener.getMaster() == master) {
				listener.onStateChanged(master, state);
			}
		}
	}

	private void notifyData(byte[] data) {
		DeviceManager master = mMaster;
		for (IDeviceCallback listener : mListeners) {
			if (listener.getMaster() == master) {
				listener.handleData(data);
			}
		}
	}

	// ---------------------------------------------------------------- data

	/**
	 * Writes one chunk (at most getMTU() bytes) for the master. Waits until the previous write is
	 * acknowledged, so only one write is in flight.
	 */
	public boolean sendData(byte[] data, DeviceManager manager) {
		synchronized (mSendLock) {
			BluetoothGatt gatt = mGatt;
			BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
			if (manager != mMaster || mState != CONNECTION_STATE.CONNECTED || gatt == null || characteristic == null) {
				SdkLog.log(TAG + " sendData not connected");
				return false;
			}
			synchronized (mWriteLock) {
				if (mWriting) {
					try {
						mWriteLock.wait(WRITE_TIMEOUT);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
				mWriting = true;
			}
			characteristic.setValue(data);
			boolean res = gatt.writeCharacteristic(characteristic);
			if (!res) {
				SdkLog.log(TAG + " write fail");
				writeDone();
			}
			return res;
		}
	}

	private void writeDone() {
		synchronized (mWriteLock) {
			mWriting = false;
			mWriteLock.notifyAll();
		}
	}

	/**
	 * Asks for an ATT MTU. The result (status 0 and the new bytes per write, or -1 / -3) goes to
	 * result.
	 */
	public void setMtu(int mtu, IResultCallback result) {
		BluetoothGatt gatt = mGatt;
		mMtuCallback = result;
		if (gatt == null || mState != CONNECTION_STATE.CONNECTED || !gatt.requestMtu(mtu)) {
			mMtuCallback = null;
			if (result != null) {
				CallbackData<Object> data = new CallbackData<Object>();
				data.setStatus((short) -1);
				result.onResultCallback(data);
			}
		}
	}

	private class GattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			SdkLog.log(TAG + " onConnectionStateChange status:" + status + ",newState:" + newState);
			if (this != mGattCallback) {
				gatt.close();
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mGatt = gatt;
				if (!gatt.discoverServices()) {
					linkLost();
				}
			} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				linkLost();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (this != mGattCallback) {
				return;
			}
			BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(mServiceUUID) : null;
			BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(mWriteUUID);
			BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(mNotifyUUID);
			if (write == null || notify == null) {
				SdkLog.log(TAG + " service not found:" + mServiceUUID);
				linkLost();
				return;
			}
			mWriteCharacteristic = write;
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = mDescriptorUUID == null ? null : notify.getDescriptor(mDescriptorUUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (gatt.writeDescriptor(descriptor)) {
					// onDescriptorWrite completes the connection.
					return;
				}
			}
			ready();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (this == mGattCallback) {
				ready();
			}
		}

		private void ready() {
			if (mState == CONNECTION_STATE.CONNECTING) {
				mState = CONNECTION_STATE.CONNECTED;
				mHandler.removeCallbacks(mConnectTimeoutTask);
				notifyState(CONNECTION_STATE.CONNECTED);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (this == mGattCallback) {
				writeDone();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (this == mGattCallback) {
				notifyData(characteristic.getValue());
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if (this != mGattCallback) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mMtu = mtu - 3;
			}
			IResultCallback result = mMtuCallback;
			mMtuCallback = null;
			if (result != null) {
				CallbackData<Object> data = new CallbackData<Object>();
				data.setStatus(status == BluetoothGatt.GATT_SUCCESS ? (short) 0 : (short) -3);
				data.setResult(mMtu);
				result.onResultCallback(data);
			}
		}
	}
}
