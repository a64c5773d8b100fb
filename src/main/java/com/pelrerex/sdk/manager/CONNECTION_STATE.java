/*
 * Link states that DeviceManager and BleHelper record and report to listeners.
 */
package com.pelrerex.sdk.manager;

public enum CONNECTION_STATE {
	CONNECTED, CONNECTING, DISCONNECT
}
