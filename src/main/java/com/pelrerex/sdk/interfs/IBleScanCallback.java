package com.pelrerex.sdk.interfs;

import android.bluetooth.BluetoothDevice;

public interface IBleScanCallback {

	void onStartScan();

	/**
	 * @param scanRecord the advertisement bytes, null when the scan result carries none
	 */
	void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * Called when the scan time is over or the scan is stopped with notification.
	 */
	void onStopScan();
}
