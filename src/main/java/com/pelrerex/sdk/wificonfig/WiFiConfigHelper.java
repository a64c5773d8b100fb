/*
 * Provisions devices with Wi-Fi credentials, a server address and an APN. It works either over a
 * TCP link to the device's own access point or over BLE. Each public entry point stores its
 * parameters in fields and registers its callback in callbacks under a type key, then opens a
 * link. The link's state listener (onStateChanged for TCP, bleCallback for BLE) starts the
 * matching private worker on sTheadExecutor. The worker sends its requests in order and reports
 * through resultCallback or dataCallback, and onResultCallback removes the key. BLE replies are
 * reassembled by handleBleData into BlePacket frames and queued as SocketFrames, so workers read
 * SocketFrame and BlePacket replies through the same requestServer/sendMsg2Server calls.
 */
package com.pelrerex.sdk.wificonfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelrerex.sdk.interfs.IBaseCallback;
import com.pelrerex.sdk.interfs.IBleScanCallback;
import com.pelrerex.sdk.interfs.IDeviceCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceManager;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.manager.ble.BleHelper;
import com.pelrerex.sdk.manager.ble.DataPacket;
import com.pelrerex.sdk.manager.socket.SocketFrame;
import com.pelrerex.sdk.manager.socket.SocketManager;
import com.pelrerex.sdk.util.ByteUtil;
import com.pelrerex.sdk.util.SdkLog;
import com.pelrerex.sdk.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * ap 配网，ble 配网, 支持APN设置
 */
public class WiFiConfigHelper extends SocketManager implements IBaseCallback {

	/**
	 * 网络配置端口号
	 */
	private static final int WIFI_CONFIG_PORT = 65532;
	/**
	 * Keys into callbacks. A pending request is registered under one of these, and
	 * onResultCallback removes it when the result is delivered; the state listeners also test
	 * these keys to decide which worker to run.
	 */
	public static final String CALLBACK_TYPE_CONFIG_WIFI_AP = "config_wifi_ap";
	public static final String CALLBACK_TYPE_CONFIG_WIFI_GET = "get_wifi_config";
	public static final String CALLBACK_TYPE_CONFIG_WIFI_BLE = "config_wifi_ble";
	public static final String CALLBACK_TYPE_MONITOR_DEVICE_SET = "monitor_device_set";
	public static final String CALLBACK_TYPE_APN_SET = "apn_set";
	public static final String CALLBACK_TYPE_APN_GET = "apn_get";

	/**
	 * BLE message types for the APN requests. parseRespone recognises APN get replies by the same
	 * value and turns them into an APNBean.
	 */
	private static final short MSG_TYPE_APN_SET = 0x1013;
	private static final short MSG_TYPE_APN_GET = 0x1014;

	/**
	 * 记录WiFi配置服务器地址
	 */
	private String serverAddress;

	/**
	 * 记录WiFi配置服务端口
	 */
	private short serverPort;

	/**
	 * 记录待配网的ssid
	 */
	private byte[] ssidRaw;

	/**
	 * 记录待配网的密码
	 */
	private String pwd;

	/**
	 * APN name stored by the public apnSet and read later by the apnSet worker once the BLE link
	 * is up.
	 */
	private String apn;

	/**
	 * Static address settings from bleWiFiConfig. setWifi writes all three only when staticIp is
	 * non-empty, and each must then be a dotted four-part number string for ipToByteArray.
	 */
	private String staticIp;

	private String staticCode;

	private String staticGateway;

	/**
	 * Picks which of the two port slots the BM8701_2 branch of setNet fills. apWiFiConfig sets
	 * false; BLE config stores the caller's value, which may be null and is then treated like
	 * false.
	 */
	private Boolean portEncrypt;

	/**
	 * Single shared helper created by getInstance and cleared by release.
	 */
	private static WiFiConfigHelper instance;

	/**
	 * Monitor used only by getInstance; a zero-length array is enough to lock on.
	 */
	private static final byte[] mLock = new byte[0];

	private Context mContext;

	/**
	 * Pending callbacks by type key. Entry points add them, and onResultCallback removes them when
	 * a result goes out; whether a key is present also decides what the connection listeners do
	 * next.
	 */
	private HashMap<String, IResultCallback> callbacks = new HashMap<String, IResultCallback>();

	private BleHelper mBleHelper;

	/**
	 * Hooks bleCallback into BleHelper for BLE state and data, and registers this helper, an
	 * IBaseCallback, through registCallBack; release undoes both registrations.
	 */
	private WiFiConfigHelper(Context context) {
		this.mContext = context;
		mBleHelper = BleHelper.getInstance(context);
		mBleHelper.registListener(bleCallback);
		registCallBack(this);
	}

	/**
	 * Double-checked creation: the first call builds the helper from its context. Later calls
	 * return the same object and ignore their context until release sets instance back to null.
	 */
	public static WiFiConfigHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new WiFiConfigHelper(context);
				}
			}
		}

		return instance;
	}

	@Override
	public boolean isConnected() {
		if (mConnectType == ConnectType.TCP) {
			return super.isConnected();
		} else {
			return mBleHelper.isConnected();
		}
	}

	@Override
	public void connectDevice(String address, DeviceType deviceType, int dstPort) {

	}

	@Override
	public void onStateChanged(IDeviceManager master, CONNECTION_STATE state) {
		super.onStateChanged(master, state);
		SdkLog.log(TAG + " onStateChanged-----state:" + state);
		if (state == CONNECTION_STATE.CONNECTED) {
			if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_AP)) {
				apWiFiConfig();
				return;
			}

		} else if (state == CONNECTION_STATE.DISCONNECT) {
			if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_AP)) {// 配置回调
				resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -1, null);
			}
		}
	}

	@Override
	public void onResultCallback(CallbackData callbackData) {
		IResultCallback callback = callbacks.remove(callbackData.getCallbackType());
		if (callback != null) {
			callback.onResultCallback(callbackData);
			if (callbackData.getCallbackType() != CALLBACK_TYPE_CONFIG_WIFI_BLE
					&& callbackData.getCallbackType() != CALLBACK_TYPE_APN_SET
					&& callbackData.getCallbackType() != CALLBACK_TYPE_APN_GET
					&& callbackData.getCallbackType() != CALLBACK_TYPE_CONFIG_WIFI_GET) {
				disconnect();
			}
		}
	}

	/**
	 * True for the three device types that use the BlePacket framing; every other type uses
	 * SocketFrame requests, even when the link is BLE.
	 */
	private boolean isBleProtocol() {
		return DeviceType.isEW201W(getDeviceType()) ||
				DeviceType.isNox2W(getDeviceType()) ||
				DeviceType.isNoxSAW(getDeviceType());
	}

	/**
	 * Feeds each received byte into mReceivePack until the last four buffered bytes equal the
	 * frame tail, then checks the CRC, parses and queues response frames. Because mReceivePack is
	 * a field, a frame split across several BLE notifications is completed on a later call.
	 */
	private void handleBleData(byte data[]) {
		for (int i = 0; i < data.length; i++) {
			// 缓冲区已满仍未收到帧结束标志时丢弃已缓存数据
			if (!mReceivePack.buffer.hasRemaining()) {
				mReceivePack = new BlePacket();
				mReceivePack.head = new BlePacket.BlePacketHead();
			}

			// 将读到的字节存入缓冲区
			mReceivePack.buffer.put(data[i]);

			// The tail test reads four bytes ending at the current position, so it needs at least
			// four bytes buffered.
			if (mReceivePack.buffer.position() < 4) {
				continue;
			}

			// 比较最后四个字节是否是帧结束标志
			if (0x245f402d ==
					mReceivePack.buffer.getInt(mReceivePack.buffer.position() - 4)) {
				// 0x240x5f0x400x2d= $_@- 帧结束标志

				// 缓冲区大小固定为1024,但有效内容小于1024,所以unpack前将limit设置为position
				mReceivePack.buffer.limit(mReceivePack.buffer.position());

				// 检查并处理缓冲区数据
				if (mReceivePack.check() && mReceivePack.parse(mReceivePack.buffer)) {

					// Only response frames are queued; any other frame type is discarded after
					// parsing.
					if (mReceivePack.head.frameType == DataPacket.PacketType.FA_RESPONSE) {
						SocketFrame frame = mReceivePack.socketFrame();
						// Queued under the frame's sequence number, the same sn that the request
						// builders pass to sendMsg2Server.
						mReceiveQueue.offer(frame, frame.getFrameSeq());
					}
				}

				// 数据处理完毕后重新创建接收包
				mReceivePack = new BlePacket();
				mReceivePack.head = new BlePacket.BlePacketHead();
			}
		}
	}

	/**
	 * Frame being assembled. It is replaced after each complete frame and when its 1024-byte
	 * buffer fills without a tail.
	 */
	private BlePacket mReceivePack = new BlePacket();

	/**
	 * Scan listener for BLE config and Wi-Fi get. When the target address appears, or the scan
	 * ends, it connects to getAddress() and bleCallback takes over.
	 */
	private final IBleScanCallback scanCallback = new IBleScanCallback() {

		@Override
		public void onStopScan() {
			SdkLog.log(TAG + " config scan-------fail");
			mBleHelper.connectDevice(getAddress(), WiFiConfigHelper.this);
		}

		@Override
		public void onStartScan() {

		}

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

			// Reacts only while a BLE config or Wi-Fi get is pending and only to the stored device
			// address; other scan results are ignored.
			if ((callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_BLE)
					|| callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_GET)) && device.getAddress().equals(getAddress())) {
				SdkLog.log(
						TAG + " config scan-------ok");
				mBleHelper.stopScan(false);
				mBleHelper.connectDevice(getAddress(), WiFiConfigHelper.this);
			}
		}

	};

	/**
	 * BLE link listener. On connect it starts the worker for the first pending key in the order
	 * BLE config, Wi-Fi get, APN set, APN get. On disconnect it fails the first pending key in
	 * that order with -1, so only one request is answered per event.
	 */
	private final IDeviceCallback bleCallback = new IDeviceCallback() {

		@Override
		public void onStateChanged(IDeviceManager deviceManager, CONNECTION_STATE state) {
			SdkLog.log(TAG + " onStateChanged state:" + state);
			if (state == CONNECTION_STATE.CONNECTED) {
				if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_BLE)) {
					bleWiFiConfig();
				} else if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_GET)) {
					bleWifiGet();
				} else if (callbacks.containsKey(CALLBACK_TYPE_APN_SET)) {
					apnSet();
				} else if (callbacks.containsKey(CALLBACK_TYPE_APN_GET)) {
					apnGet();
				}
			} else if (state == CONNECTION_STATE.DISCONNECT) {
				if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_BLE)) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -1, null);
				} else if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_GET)) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_GET, (short) -1, null);
				} else if (callbacks.containsKey(CALLBACK_TYPE_APN_SET)) {
					resultCallback(CALLBACK_TYPE_APN_SET, (short) -1, null);
				} else if (callbacks.containsKey(CALLBACK_TYPE_APN_GET)) {
					resultCallback(CALLBACK_TYPE_APN_GET, (short) -1, null);
				}
			}
		}

		@Override
		public void handleData(byte[] data) {
			// BlePacket device types go to the byte-level frame reassembler, and all others to the
			// superclass SocketFrame handling.
			if (isBleProtocol()) {
				handleBleData(data);
			} else {
				WiFiConfigHelper.this.handleData(data);
			}
		}

		@Override
		public DeviceManager getMaster() {
			return WiFiConfigHelper.this;
		}
	};

	@Override
	public void getDeviceInfo(int timeout) {
	}

	@Override
	public void getDeviceVersion(int timeout) {
	}

	@Override
	public void deviceOper(byte main, byte sub, byte[] data, int timeout, IResultCallback resultCallback) {
	}

	@Override
	public CallbackData deviceOper(byte main, byte sub, byte[] data, int timeout) {
		return null;
	}

	@Override
	public void release() {
		// Calls the superclass release first, then drops both listener registrations made in the
		// constructor.
		super.release();
		mBleHelper.unRegistListener(bleCallback);
		unRegistCallBack(this);
		// The next getInstance builds a new helper with its listeners.
		instance = null;
	}

	/**
	 * AP provisioning; the phone must be connected to Wi-Fi. The callback is stored before any
	 * check, so failures reach it: -1 when Wi-Fi is not connected, and -5 for an empty ip, an
	 * unknown device type, or a null or over-32-byte SSID. Otherwise it connects by TCP to the
	 * Wi-Fi gateway on WIFI_CONFIG_PORT, and onStateChanged runs the worker.
	 */
	public void apWiFiConfig(short deviceType, String ip, int port, byte[] ssidRaw, String pwd,
			IResultCallback callback) {
		// An AP request already pending makes this call a no-op, and the new callback is never
		// called.
		if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_AP)) {
			return;
		}
		callbacks.put(CALLBACK_TYPE_CONFIG_WIFI_AP, callback);

		if (!isWifiConnected(mContext)) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -1, null);
			return;
		}

		DeviceType dt = DeviceType.getDeviceType(deviceType);
		// deviceType is overwritten before validation, so it changes even when the request is then
		// rejected.
		this.deviceType = dt;

		if (TextUtils.isEmpty(ip) || dt == null || ssidRaw == null || ssidRaw.length > 32) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -5, null);
			return;
		}

		mConnectType = ConnectType.TCP;
		this.serverAddress = ip;
		// Only the low 16 bits of port are kept: 65532 is stored as short -4, which still carries
		// the same two bytes when written out by setNet.
		this.serverPort = (short) port;
		this.portEncrypt = false;
		this.ssidRaw = ssidRaw;
		this.pwd = pwd;
		// AP mode sets no static IP; one left from an earlier BLE config is not sent.
		this.staticIp = null;
		SdkLog.log(TAG + " apWiFiConfig dType:" + deviceType + ",ip:" + ip + ",port:" + port + ",ssid:"
				+ Arrays.toString(ssidRaw));

		// A null password becomes empty so that setWifi can call getBytes on it; the password flag
		// is then 0.
		if (this.pwd == null) {
			this.pwd = "";
		}

		// The device is reached at the gateway address of the Wi-Fi network the phone is on.
		String gatewayIp = getGatewayIP(mContext);
		setNeedLogin(false);
		connectDevice(gatewayIp, WIFI_CONFIG_PORT);
	}

	/**
	 * ble模块配网 Ble配网
	 */
	public void bleWiFiConfig(short deviceType, String btAddress, String ip, int port, Boolean encrypt,
							  byte[] ssidRaw, String pwd, String staticIp, String staticCode, String staticGateway, IResultCallback callback) {
		SdkLog.log(TAG + " bleWiFiConfig " + "deviceType:" + deviceType + ",ip:" + ip + ",port:" + port + ",ssidRaw:" + Arrays.toString(ssidRaw));
		SdkLog.log(TAG + "bleWiFiConfig " + "staticIp:" + staticIp +",staticCode:" + staticCode + ",staticGateway:" +staticGateway);
		// A BLE config already pending makes this call a no-op, and the new callback is never
		// called.
		if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_BLE)) {
			SdkLog.log(TAG + " config repeat-------");
			return;
		}
		callbacks.put(CALLBACK_TYPE_CONFIG_WIFI_BLE, callback);

		// With Bluetooth off the request ends with -4; the callback was registered first, so it
		// still receives that result.
		if (!mBleHelper.isBluetoothOpen()) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -4, null);
			return;
		}

		DeviceType dt = DeviceType.getDeviceType(deviceType);
		this.deviceType = dt;
		if (!BluetoothAdapter.checkBluetoothAddress(btAddress) || TextUtils.isEmpty(ip) || dt == null) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -5, null);
			return;
		}

		// M901L may leave ssidRaw null. The worker then stops after sending the server address and
		// reports success without sending Wi-Fi settings.
		if (!DeviceType.isM901L(dt)) {
			if (ssidRaw == null || ssidRaw.length > 32) {
				resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -5, null);
				return;
			}
		}

		mConnectType = ConnectType.BLE;
		this.address = btAddress;
		this.serverAddress = ip;
		this.serverPort = (short) port;
		this.portEncrypt = encrypt;
		this.ssidRaw = ssidRaw;
		this.pwd = pwd;

		//ip
		this.staticIp = staticIp;
		this.staticCode = staticCode;
		this.staticGateway = staticGateway;

		if (this.pwd == null) {
			this.pwd = "";
		}
		// EW201W uses its own AE00-based UUID set and all other types share the ffe0-based set.
		// They are set before scanning, so they are in place when scanCallback connects.
		if (DeviceType.isEW201W(getDeviceType())) {
			mBleHelper.initUUID("0000AE00-0000-1000-8000-00805f9b34fb",
					"0000AE02-0000-1000-8000-00805f9b34fb",
					"0000AE00-0000-1000-8000-00805f9b34fb",
					"0000AE01-0000-1000-8000-00805f9b34fb");
		} else {
			mBleHelper.initUUID("0000ffe0-0000-1000-8000-00805f9b34fb",
					"0000ffe4-0000-1000-8000-00805f9b34fb",
					"0000ffe5-0000-1000-8000-00805f9b34fb",
					"0000ffe9-0000-1000-8000-00805f9b34fb");
		}

		// The connection is made from scanCallback once the device is seen or the scan stops, not
		// here.
		mBleHelper.scanBleDevice(scanCallback);
	}

	/**
	 * ble模块配网 Ble获取配网信息
	 */
	public void bleWiFiConfigGet(short deviceType, String btAddress, IResultCallback callback) {
		// Same flow as bleWiFiConfig without the network fields. It validates, picks the UUIDs,
		// then scans. After the connect, bleCallback runs bleWifiGet.
		if (callbacks.containsKey(CALLBACK_TYPE_CONFIG_WIFI_GET)) {
			SdkLog.log(TAG + " config repeat-------");
			return;
		}
		callbacks.put(CALLBACK_TYPE_CONFIG_WIFI_GET, callback);

		if (!mBleHelper.isBluetoothOpen()) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_GET, (short) -4, null);
			return;
		}

		DeviceType dt = DeviceType.getDeviceType(deviceType);
		this.deviceType = dt;
		if (!BluetoothAdapter.checkBluetoothAddress(btAddress) || dt == null) {
			resultCallback(CALLBACK_TYPE_CONFIG_WIFI_GET, (short) -5, null);
			return;
		}

		mConnectType = ConnectType.BLE;
		this.address = btAddress;
		if (DeviceType.isEW201W(getDeviceType())) {
			mBleHelper.initUUID("0000AE00-0000-1000-8000-00805f9b34fb",
					"0000AE02-0000-1000-8000-00805f9b34fb",
					"0000AE00-0000-1000-8000-00805f9b34fb",
					"0000AE01-0000-1000-8000-00805f9b34fb");
		} else {
			mBleHelper.initUUID("0000ffe0-0000-1000-8000-00805f9b34fb",
					"0000ffe4-0000-1000-8000-00805f9b34fb",
					"0000ffe5-0000-1000-8000-00805f9b34fb",
					"0000ffe9-0000-1000-8000-00805f9b34fb");
		}

		mBleHelper.scanBleDevice(scanCallback);
	}

	/**
	 * 设置 ble APN
	 */
	public void apnSet(short deviceType, String btAddress, String apn, IResultCallback callback) {
		SdkLog.log(TAG + " apnSet " + "deviceType:" + deviceType + ",btAddress:" + btAddress + ",apn:" + apn);
		if (callbacks.containsKey(CALLBACK_TYPE_APN_SET)) {
			SdkLog.log(TAG + " apnSet repeat-------");
			return;
		}
		callbacks.put(CALLBACK_TYPE_APN_SET, callback);

		if (!mBleHelper.isBluetoothOpen()) {
			resultCallback(CALLBACK_TYPE_APN_SET, (short) -4, null);
			return;
		}

		DeviceType dt = DeviceType.getDeviceType(deviceType);
		this.deviceType = dt;

		// APN requests are accepted only for M901L; any other type, an invalid Bluetooth address
		// or an unknown type ends with -5.
		if (!BluetoothAdapter.checkBluetoothAddress(btAddress) || dt == null || !DeviceType.isM901L(dt)) {
			resultCallback(CALLBACK_TYPE_APN_SET, (short) -5, null);
			return;
		}

		mConnectType = ConnectType.BLE;
		this.address = btAddress;
		this.apn = apn;

		// Always the ffe0-based UUID set, since M901L is the only type accepted here.
		mBleHelper.initUUID("0000ffe0-0000-1000-8000-00805f9b34fb",
				"0000ffe4-0000-1000-8000-00805f9b34fb",
				"0000ffe5-0000-1000-8000-00805f9b34fb",
				"0000ffe9-0000-1000-8000-00805f9b34fb");

		// Connects directly without a scan, unlike the two Wi-Fi paths; bleCallback runs apnSet on
		// connect.
		mBleHelper.connectDevice(btAddress, this);
	}

	/**
	 * 获取 ble APN
	 */
	public void apnGet(short deviceType, String btAddress, IResultCallback callback) {
		SdkLog.log(TAG + " apnGet " + "deviceType:" + deviceType + ",btAddress:" + btAddress);
		if (callbacks.containsKey(CALLBACK_TYPE_APN_GET)) {
			SdkLog.log(TAG + " apnSet repeat-------");
			return;
		}
		callbacks.put(CALLBACK_TYPE_APN_GET, callback);

		if (!mBleHelper.isBluetoothOpen()) {
			resultCallback(CALLBACK_TYPE_APN_GET, (short) -4, null);
			return;
		}

		DeviceType dt = DeviceType.getDeviceType(deviceType);
		this.deviceType = dt;


		// APN get has the same acceptance rules as APN set: M901L only and a valid Bluetooth
		// address.
		if (!BluetoothAdapter.checkBluetoothAddress(btAddress) || dt == null || !DeviceType.isM901L(dt)) {
			resultCallback(CALLBACK_TYPE_APN_GET, (short) -5, null);
			return;
		}

		mConnectType = ConnectType.BLE;
		this.address = btAddress;

		mBleHelper.initUUID("0000ffe0-0000-1000-8000-00805f9b34fb",
				"0000ffe4-0000-1000-8000-00805f9b34fb",
				"0000ffe5-0000-1000-8000-00805f9b34fb",
				"0000ffe9-0000-1000-8000-00805f9b34fb");

		mBleHelper.connectDevice(btAddress, this);
	}

	/**
	 * Returns the three message types that the workers use in order: [0] device info, [1] server
	 * address, [2] Wi-Fi settings. For example, SN913E gives {0x206, 0x1402, 0x1400}. Device types
	 * not listed leave all three at 0.
	 */
	private short[] getMsgType(DeviceType dt) {
		short[] msgTypes = new short[3];
		switch (dt) {
			case DEVICE_TYPE_NOX_2W:
				msgTypes[0] = BlePacket.PacketMsgType.DEVICE_INFO;
				// NOX_2W has 0 in the server-address slot, and the BLE worker skips setNet for
				// that type.
				msgTypes[1] = 0x00;
				msgTypes[2] = 0x25;
				break;

			case DEVICE_TYPE_EW201W:
				msgTypes[0] = BlePacket.PacketMsgType.DEVICE_INFO;
				msgTypes[1] = 0x23;
				msgTypes[2] = 0x21;
				break;

			case DEVICE_TYPE_M600:
			case DEVICE_TYPE_M800:
			case DEVICE_TYPE_BM8701_2:
			case DEVICE_TYPE_BG001A:
			case DEVICE_TYPE_M8701W:
			case DEVICE_TYPE_SDC100:
			case DEVICE_TYPE_M901L:
			case DEVICE_TYPE_BM8701:
			case DEVICE_TYPE_FH601W:
			case DEVICE_TYPE_SM100:
			case DEVICE_TYPE_SM200:
			case DEVICE_TYPE_SM300:

				msgTypes[0] = 0x202;
				msgTypes[1] = SocketFrame.REQUEST_SET_SERVER_ADDRESS;
				msgTypes[2] = SocketFrame.REQUEST_SET_WIFI_CONFIG;
				break;

			case DEVICE_TYPE_Z3:
			case DEVICE_TYPE_Z4_TWB:
			case DEVICE_TYPE_Z4_TWP:
			case DEVICE_TYPE_Z400TWP_2:
			case DEVICE_TYPE_Z400TWP_3:
				msgTypes[0] = 0x206;
				msgTypes[1] = SocketFrame.REQUEST_SET_SERVER_ADDRESS;
				msgTypes[2] = SocketFrame.REQUEST_SET_WIFI_CONFIG;
				break;

			case DEVICE_TYPE_SN913E:
				msgTypes[0] = 0x206;
				msgTypes[1] = 0x1402;
				msgTypes[2] = 0x1400;
				break;

			case DEVICE_TYPE_NOX_SAW:
				msgTypes[0] = BlePacket.PacketMsgType.DEVICE_INFO;
				msgTypes[1] = 0x2e;
				msgTypes[2] = 0x25;
				break;

			case DEVICE_TYPE_EW202W:
				msgTypes[0] = 0x206;
				msgTypes[1] = SocketFrame.EW202W_SET_SERVER_ADDRESS;
				msgTypes[2] = SocketFrame.EW202W_WIFI_COFIG_SET;
				break;

			case DEVICE_TYPE_BG002:
				msgTypes[0] = 0x206;
				msgTypes[1] = 0x1633;
				msgTypes[2] = 0x1630;
				break;

			default:
				break;
		}

		return msgTypes;
	}

	/**
	 * ap 配网
	 */
	private void apWiFiConfig() {
		// Runs on the executor because each request returns only with its reply. Device info,
		// server address and Wi-Fi settings must each succeed in turn, or the request ends with
		// -3.
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				DeviceType dt = getDeviceType();
				short msgTypes[] = getMsgType(dt);
				CallbackData res = getDeviceInfo(msgTypes[0]);
				SdkLog.log(TAG + " apWiFiConfig device info:" + res);
				// If the link drops mid-sequence, the -1 from onStateChanged may arrive first. The
				// later -3 then finds no callback and is dropped by resultCallback.
				if (!res.isSuccess()) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -3, null);
					return;
				}
				DeviceInfo deviceInfo = (DeviceInfo) res.getResult();

				res = setNet(msgTypes[1]);
				SdkLog.log(TAG + " apWiFiConfig set net:" + res);
				if (!res.isSuccess()) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -3, null);
					return;
				}

				res = setWifi(msgTypes[2]);
				SdkLog.log(TAG + " apWiFiConfig set wifi:" + res);
				if (res.isSuccess()) {
					// Reuses the Wi-Fi reply object but replaces its result with the device info
					// from the first step, so the caller receives the id and version.
					res.setCallbackType(CALLBACK_TYPE_CONFIG_WIFI_AP);
					res.setResult(deviceInfo);

					dataCallback(res);
				} else {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_AP, (short) -3, null);
				}
			}
		});

	}

	/**
	 * Sends the device id as message 0x1540 over the link already open, and reports 0 on success
	 * and -3 otherwise. The id is placed in a 14-byte zero-padded field, so it must encode to at
	 * most 14 bytes. There is no repeat check, so a second call replaces the pending callback.
	 */
	public void setMonitorDevice(String deviceId, IResultCallback callback) {
		callbacks.put(CALLBACK_TYPE_MONITOR_DEVICE_SET, callback);
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				byte[] data = new byte[14];
				byte[] ids = deviceId.getBytes();
				System.arraycopy(ids,0,data,0,ids.length);
				CallbackData res = requestServer(data, (short) 0x1540);
				resultCallback(CALLBACK_TYPE_MONITOR_DEVICE_SET, !res.isSuccess() ?
						(short) -3 : (short) 0, null);

			}
		});

	}

	/**
	 * ble 配网
	 */
	private void bleWiFiConfig() {
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// Pauses 500 ms after the BLE connect before sending the first request.
				SystemClock.sleep(500);
				DeviceType dt = getDeviceType();
				short msgTypes[] = getMsgType(dt);
				SdkLog.log(TAG + " bleWiFiConfig----------msgTypes:" + Arrays.toString(msgTypes));

				CallbackData res = getDeviceInfo(msgTypes[0]);
				SdkLog.log(TAG + " device info:" + res);
				if (!res.isSuccess()) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -3, null);
					return;
				}
				DeviceInfo deviceInfo = (DeviceInfo) res.getResult();

				// NOX_2W skips the server-address step and goes straight from device info to Wi-Fi
				// settings.
				if (!DeviceType.isNox2W(getDeviceType())) {
					res = setNet(msgTypes[1]);
					SdkLog.log(TAG + " setNet:" + res);
					if (!res.isSuccess()) {
						resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -3, null);
						return;
					}
				}

				// A null SSID is possible only for M901L. Success is then reported with the setNet
				// reply carrying the device info.
				if(ssidRaw == null){
					res.setCallbackType(CALLBACK_TYPE_CONFIG_WIFI_BLE);
					res.setResult(deviceInfo);

					dataCallback(res);
					return;
				}

				res = setWifi(msgTypes[2]);
				SdkLog.log(TAG + " setWiFi:" + res + ",ssid:" + Arrays.toString(ssidRaw));
				if (res.isSuccess()) {
					res.setCallbackType(CALLBACK_TYPE_CONFIG_WIFI_BLE);
					res.setResult(deviceInfo);

					dataCallback(res);
				} else {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_BLE, (short) -3, null);
				}
			}
		});

	}

	/**
	 * ble
	 */
	private void apnSet() {
		// Sends the stored APN with an empty user name and password after a 200 ms pause, and
		// forwards the device's status unchanged.
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(200);

				// Null user name and password leave their 128-byte fields zero-filled in setAPN.
				CallbackData res = setAPN(apn,null,null);

				resultCallback(CALLBACK_TYPE_APN_SET, res.getStatus(), null);
			}
		});

	}

	/**
	 * ble
	 */
	private void apnGet() {
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(200);

				// parseRespone has already turned the reply content into an APNBean, which is
				// passed through as the result.
				CallbackData res = getAPN();

				resultCallback(CALLBACK_TYPE_APN_GET, res.getStatus(), res.getResult());
			}
		});

	}

	/**
	 * ble
	 */
	private void bleWifiGet() {
		// Requests the stored Wi-Fi settings and decodes a fixed layout: status in bytes 0-1, SSID
		// 2-34, password 36-100, IP type at 101, then static IP, staticCode and gateway as four
		// bytes each at 102, 106 and 110.
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(200);

				CallbackData res = getWiFiConfig();

				WifiSetting wifiInfo = new WifiSetting();
				SocketFrame frame = (SocketFrame) res.getResult();
				SdkLog.log(TAG + " bleWifiGet----------getResult:" + res.getResult());
				byte[] bytes = frame == null ? null : frame.getMsgContent();
				// A missing frame or content shorter than 114 bytes ends with -3 before any field
				// is read.
				if (bytes == null || bytes.length < 114) {
					resultCallback(CALLBACK_TYPE_CONFIG_WIFI_GET, (short) -3, null);
					return;
				}

				short ret = ByteUtil.byte2short(bytes, 0);
				// The strings are decoded with the platform charset and are not trimmed, so
				// padding bytes stay in them.
				wifiInfo.setSsid(new String(bytes, 2, 33));
				wifiInfo.setPassword(new String(bytes, 36, 65));
				wifiInfo.setIpType(Byte.toString(bytes[101]));

				byte[] ipByte = Arrays.copyOfRange(bytes, 102, 106);
				wifiInfo.setStaticIp(convertBytesToIp(ipByte));

				byte[] staticCodeByte = Arrays.copyOfRange(bytes, 106, 110);
				wifiInfo.setStaticCode(convertBytesToIp(staticCodeByte));

				byte[] staticGatewayByte = Arrays.copyOfRange(bytes, 110, 114);
				wifiInfo.setStaticGateway(convertBytesToIp(staticGatewayByte));

				SdkLog.log(TAG + " bleWifiGet----------Byte " + "staticIpByte:" + ipByte + ",staticCodeByte:" + staticCodeByte + ",staticGatewayByte:" +staticGatewayByte);
				SdkLog.log(TAG + " bleWifiGet----------wifiInfo, ssid:" + wifiInfo.getSsid() + ",IpType:" + wifiInfo.getIpType()
				+ ",staticIp:" + wifiInfo.getStaticIp() + ",staticCode:" + wifiInfo.getStaticCode() +",staticGateway:" +wifiInfo.getStaticGateway());
				resultCallback(CALLBACK_TYPE_CONFIG_WIFI_GET, res.getStatus(), wifiInfo);
			}
		});

	}

	public static String convertBytesToIp(byte[] bytes) {
		if (bytes == null || bytes.length != 4) {
			throw new IllegalArgumentException("Input byte array must have exactly 4 elements.");
		}
		StringBuilder ip = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			ip.append((bytes[i] & 0xFF)); // 将每个字节转为无符号整数
			if (i < bytes.length - 1) {
				ip.append("."); // 在每个字节后添加点，除了最后一个字节
			}
		}
		return ip.toString();
	}

	/**
	 * 设置APN
	 *
	 * @param apnName  APN名称
	 * @param userName 用户名
	 * @param password 密码
	 * @return
	 */
	private CallbackData setAPN(String apnName, String userName, String password) {
		// Layout (320 bytes): APN name 0-63, user name 64-191, password 192-319. apnName must not
		// be null.
		byte[] data = new byte[320];
		byte fieldRaw[] = apnName.getBytes();
		System.arraycopy(fieldRaw, 0, data, 0, fieldRaw.length);

		// A null or empty user name leaves 128 zero bytes at 64-191. A non-empty one is copied at
		// its own encoded length.
		fieldRaw = new byte[128];
		if (!TextUtils.isEmpty(userName)) {
			fieldRaw = userName.getBytes();
		}
		System.arraycopy(fieldRaw, 0, data, 64, fieldRaw.length);

		fieldRaw = new byte[128];
		if (!TextUtils.isEmpty(password)) {
			fieldRaw = password.getBytes();
		}
		System.arraycopy(fieldRaw, 0, data, 192, fieldRaw.length);
		return requestServer(data, MSG_TYPE_APN_SET, (short) 0x00);
	}

	private CallbackData getAPN() {
		return requestServer(MSG_TYPE_APN_GET);
	}

	/**
	 * Builds the 120-byte Wi-Fi record: SSID from 0, password flag at 33, password from 34,
	 * static-IP flag at 99, then IP, staticCode and gateway at 100, 104 and 108, and zeros at
	 * 112-119.
	 */
	private CallbackData setWifi(short msgType) {
		byte[] data = new byte[120];
		byte[] zeroRaw = new byte[4];
		System.arraycopy(ssidRaw, 0, data, 0, ssidRaw.length);

		// Flag 1 means a password follows from byte 34, and 0 means an open network with nothing
		// copied.
		data[33] = TextUtils.isEmpty(pwd) ? (byte) 0x00 : (byte) 0x01;
		System.arraycopy(pwd.getBytes(), 0, data, 34, pwd.getBytes().length);
		// ip
		if (!TextUtils.isEmpty(staticIp) && !staticIp.equals(null) && !staticIp.equals("")){
			data[99] = 0x01;
			SdkLog.log(TAG + " setWifi staticIp.getBytes():" + ipToByteArray(staticIp));
			SdkLog.log(TAG + " setWifi staticCode.getBytes():" + ipToByteArray(staticCode));
			SdkLog.log(TAG + " setWifi staticGateway.getBytes():" + ipToByteArray(staticGateway));
			System.arraycopy(ipToByteArray(staticIp), 0, data, 100, 4);
			System.arraycopy(ipToByteArray(staticCode), 0, data, 104, 4);
			System.arraycopy(ipToByteArray(staticGateway), 0, data, 108, 4);
			System.arraycopy(zeroRaw,0,data,112,4);
			System.arraycopy(zeroRaw,0,data,116,4);
		} else {
			data[99] = 0x00;
			System.arraycopy(zeroRaw,0,data,100,4);
			System.arraycopy(zeroRaw,0,data,104,4);
			System.arraycopy(zeroRaw,0,data,108,4);
			System.arraycopy(zeroRaw,0,data,112,4);
			System.arraycopy(zeroRaw,0,data,116,4);
		}

		SdkLog.log(TAG + " setWifi isBleProtocol():" + isBleProtocol());
		// BlePacket device types send the record inside a request BlePacket with a fresh sequence
		// number; the others send it as a socket request.
		if (isBleProtocol()) {
			SdkLog.log(TAG + " setWifi msgType:" + msgType + ",dType:" + getDeviceType());
			// The two NOX types expect one leading 0x01 byte, which makes the payload 121 bytes.
			if (DeviceType.isNox2W(getDeviceType()) || DeviceType.isNoxSAW(getDeviceType())) {
				byte[] tmp = new byte[121];
				tmp[0] = 0x01;
				System.arraycopy(data, 0, tmp, 1, 120);
				data = tmp;
			}

			byte sn = DataPacket.BasePacketHead.getSenquence();
			byte[] packet = BlePacket.buildPacket(DataPacket.PacketType.FA_REQUEST, sn, msgType,
					new DataPacket.CommonReq(data));
			return sendMsg2Server(packet, sn);
		} else {
			return requestServer(data, msgType, (short) 0x00);
		}
	}

	public static byte[] ipToByteArray(String ipAddress) {
		String[] octets = ipAddress.split("\\.");
		byte[] byteArray = new byte[4];

		for (int i = 0; i < 4; i++) {
			byteArray[i] = (byte) Integer.parseInt(octets[i]);
		}
		return byteArray;
	}

	/**
	 * Sends the server address and port in one of five payload layouts chosen by device type,
	 * using msgType from getMsgType slot [1]. The port is written from the 16-bit serverPort in
	 * every layout.
	 */
	private CallbackData setNet(short msgType) {
		// NOX_SAW: 100 bytes with 0x01 at byte 0, the address from byte 2 and the port at 34-35,
		// sent as a BlePacket.
		if (DeviceType.isNoxSAW(getDeviceType())) {
			byte[] data = new byte[100];
			data[0] = 0x01; // channel
			data[1] = 0x00;

			byte[] ipbytes = serverAddress.getBytes();
			System.arraycopy(ipbytes, 0, data, 2, ipbytes.length);
			System.arraycopy(ByteUtil.short2byte(this.serverPort), 0, data, 34, 2);

			byte sn = DataPacket.BasePacketHead.getSenquence();
			byte[] packet = BlePacket.buildPacket(DataPacket.PacketType.FA_REQUEST, sn, msgType,
					new DataPacket.CommonReq(data));
			return sendMsg2Server(packet, sn);
		} else if (DeviceType.isZ4TW(getDeviceType())
				|| DeviceType.isM600(getDeviceType())
				|| DeviceType.isM800(getDeviceType())
				|| DeviceType.isBG001A(getDeviceType())
				|| DeviceType.isSN913E(getDeviceType())
				|| DeviceType.isBM8701(getDeviceType())
				|| DeviceType.isFH601W(getDeviceType())
				|| DeviceType.isEW202W(getDeviceType())) {
			// 162 bytes: main address at 0-31, main port at 32-33, and backup address from 34.
			byte[] data = new byte[162];
			String mainServer = "";
			String backUpServer = "";
			short mainServerPort = 0;

			// Z4TWB puts the address in the backup slot with port 0; every other type in this
			// group uses the main slot and the given port.
			if (DeviceType.isZ4TWB(getDeviceType())) {
				mainServer = ""; // 普通服务
				backUpServer = serverAddress; // 备用服务
				mainServerPort = 0;
			} else {
				mainServer = serverAddress; // input
				backUpServer = "";
				mainServerPort = serverPort;// input
			}

			byte[] mainServerBytes = mainServer.getBytes();
			byte[] bakupServerBytes = backUpServer.getBytes();
			System.arraycopy(mainServerBytes, 0, data, 0, mainServerBytes.length);
			System.arraycopy(ByteUtil.short2byte(mainServerPort), 0, data, 32, 2);
			System.arraycopy(bakupServerBytes, 0, data, 34, bakupServerBytes.length);

			return requestServer(data, msgType);
		} else if (DeviceType.isM8701W(getDeviceType())) {
			// M8701W uses 259 bytes: the address in a 129-byte field, the port at 129-130, then a
			// 128-byte backup field left empty.
			byte[] data = new byte[259];
			byte[] upServer = null;
			byte[] bakupServer = null;
			try {
				upServer = this.serverAddress.getBytes("UTF-8");// 上服务器
				bakupServer = "".getBytes("UTF-8");// 备份服务器
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 上服务器地址占129字节，其后依次为端口和备份服务器地址
			int pos = 0;
			System.arraycopy(upServer, 0, data, pos, upServer.length);
			pos += 129;

			System.arraycopy(ByteUtil.short2byte(this.serverPort), 0, data, pos, 2);
			pos += 2;

			System.arraycopy(bakupServer, 0, data, pos, bakupServer.length);
			pos += 128;

			return requestServer(data, msgType);
		} else if (DeviceType.isBM8701_2(getDeviceType())) {
			// Layout: address 0-31, then two 2-byte port slots. When portEncrypt is true the port
			// goes in the second slot (34-35), otherwise (false or null) in the first (32-33), and
			// the other slot stays zero.
			byte[] data = new byte[36];
			byte[] ipbytes = null;
			byte[] emptyPort = new byte[2];
			int pos = 0;
			try {
				ipbytes = this.serverAddress.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			SdkLog.log("BM8701_2-setNet------ipbytes:" + this.serverAddress + ",arr:" + Arrays.toString(ipbytes)
					+ ",port:" + serverPort);
			SdkLog.log("BM8701_2-setNet------portEncrypt:" + portEncrypt);

			System.arraycopy(ipbytes, 0, data, pos, ipbytes.length);
			pos += 32;
			// Example: with port 8080 and portEncrypt true, bytes 32-33 stay zero and 34-35 hold
			// the port; with false or null, the port is at 32-33.
			if (Boolean.TRUE.equals(portEncrypt)) {
				System.arraycopy(emptyPort, 0, data, pos, 2);
				pos += 2;
				System.arraycopy(ByteUtil.short2byte(serverPort), 0, data, pos, 2);
				pos += 2;
			} else {
				System.arraycopy(ByteUtil.short2byte(serverPort), 0, data, pos, 2);
				pos += 2;
				System.arraycopy(emptyPort, 0, data, pos, 2);
				pos += 2;
			}
			SdkLog.log("BM8701_2-setNet------data:" + Arrays.toString(data));
			return requestServer(data, msgType);
		} else {
			// Default layout of 34 bytes: address at 0-31 and port at 32-33. EW201W wraps it in a
			// BlePacket, and other types send it as a socket request.
			byte[] data = new byte[34];
			byte[] ipbytes = this.serverAddress.getBytes();
			System.arraycopy(ipbytes, 0, data, 0, ipbytes.length);
			System.arraycopy(ByteUtil.short2byte(this.serverPort), 0, data, 32, 2);

			if (DeviceType.isEW201W(getDeviceType())) {
				byte sn = DataPacket.BasePacketHead.getSenquence();
				byte[] packet = BlePacket.buildPacket(DataPacket.PacketType.FA_REQUEST, sn, msgType,
						new DataPacket.CommonReq(data));
				return sendMsg2Server(packet, sn);
			}

			return requestServer(data, msgType);
		}
	}

	/**
	 * Tries up to three times with 100 ms between attempts and keeps the last reply. On success it
	 * replaces the raw result with a DeviceInfo holding the id and version.
	 */
	private CallbackData getDeviceInfo(short msgType) {
		CallbackData res = null;
		for (int i = 0; i < 3; i++) {
			if (isBleProtocol()) {
				byte sn = DataPacket.BasePacketHead.getSenquence();
				byte packet[] = BlePacket.buildPacket(DataPacket.PacketType.FA_REQUEST, sn, msgType);
				res = sendMsg2Server(packet, sn);
			} else {
				res = requestServer(msgType);
			}

			if (res.isSuccess()) {
				break;
			}
			SystemClock.sleep(100);
		}
		if (res.isSuccess()) {
			DeviceInfo deviceInfo = new DeviceInfo();
			// BLE replies already hold a parsed DeviceInfoRsp, so its trimmed id and formatted
			// version are copied over directly.
			if (isBleProtocol()) {
				BlePacket.DeviceInfoRsp info = (BlePacket.DeviceInfoRsp) res.getResult();
				deviceInfo.setDeviceId(info.deviceId);
				deviceInfo.setVersion(info.versionName);
				res.setResult(deviceInfo);
			} else {
				SocketFrame frame = (SocketFrame) res.getResult();
				byte bytes[] = frame.getMsgContent();
				short ret = ByteUtil.byte2short(bytes, 0);
				// Only a zero leading status is decoded. Otherwise the result stays the raw
				// SocketFrame.
				if (ret == 0) {
					int index = 2;
					// The id is 13 bytes from offset 2, or from offset 16 for the listed types.
					// The version short sits 16 bytes after the id's start: offset 18, or 32 for
					// those types.
					if (DeviceType.isZ4TW(getDeviceType()) || DeviceType.isSN913E(getDeviceType())
							|| DeviceType.isEW202W(getDeviceType())
							|| DeviceType.isBG002(getDeviceType())
							|| DeviceType.isZ400TWP3(getDeviceType()))
						index = 16;
					deviceInfo.setDeviceId(new String(bytes, index, 13));
					index += 14;
					index += 2;

					short ver = ByteUtil.byte2short(bytes, index);
					index += 2;

					// The version is in hundredths, so 103 gives "1.03". Locale.US keeps the
					// decimal point a dot.
					float version = (ver) * 0.01F;
					String versionName = String.format(Locale.US, "%.2f", version);
					deviceInfo.setVersion(versionName);

					res.setResult(deviceInfo);
				}
			}
		}
		return res;
	}

	private CallbackData getWiFiStatus() {
		return requestServer(SocketFrame.REQUEST_GET_DEVICE_WIFI_STATE);
	}

	private CallbackData getWiFiConfig() {
		return requestServer(SocketFrame.REQUEST_GET_DEVICE_WIFI_SSID);
	}

	@Override
	protected void sendData(byte[] data) {
		SdkLog.log(TAG + " sendData:" + Arrays.toString(data));
		if (mConnectType == ConnectType.BLE) {
			byte sendBuf[] = null;
			int index = 0;

			int mtu = DataPacket.MAX_WRITE_SIZE;
			int remaining = data.length;

			// BLE消息发送
			do {
				int pack_size = remaining < mtu ? remaining : mtu;
				sendBuf = new byte[pack_size];
				System.arraycopy(data, index, sendBuf, 0, pack_size);
				mBleHelper.sendData(sendBuf, this);
				index += pack_size;
				remaining = remaining - pack_size;
			} while (remaining > 0);
		} else {
			super.sendData(data);
		}
	}

	@Override
	public byte[] getHeartbeatData() {
		return null;
	}

	@Override
	public IDeviceManager getMaster() {
		return this;
	}

	@Override
	protected void parseRespone(CallbackData res, SocketFrame frame) {
		ByteBuffer wrap = ByteBuffer.wrap(frame.getMsgContent());
		short ret = frame.getMsgStatus();
		if (ret == 0) {
			res.setStatus((short) 0);
		} else {
			res.setStatus((short) -3);
		}

		switch (frame.getMsgType()) {
			case SocketFrame.Z3MsgType.GET_DEVICE_INFO:
			case SocketFrame.Z4MsgType.GET_DEVICE_INFO:
				res.setResult(frame);
				break;

			case SocketFrame.REQUEST_GET_DEVICE_WIFI_SSID:
				res.setResult(frame);
				break;
			case SocketFrame.REQUEST_SOCKET_ADDRESS_GET:
				res.setResult(frame.getMsgContent());
				break;
			case SocketFrame.REQUEST_GET_DEVICE_WIFI_STATE: // WiFi状态
				wrap.position(2);
				res.setResult(wrap.get());
				break;

			// After two status bytes the content holds the APN at 2-65, the user name at 66-193
			// and the password at 194-321. It must therefore be at least 322 bytes, or the reads
			// throw BufferUnderflowException. trim strips the zero padding.
			case MSG_TYPE_APN_GET:
				wrap.position(2);
				byte[] apnBytes = new byte[64];
				wrap.get(apnBytes, 0, 64);
				APNBean apnBean = new APNBean();
				apnBean.setApn(new String(apnBytes).trim());

				wrap.position(66);

				byte[] userNameBytes = new byte[128];
				wrap.get(userNameBytes, 0, 128);

				apnBean.setUsername(new String(userNameBytes).trim());

				wrap.position(194);
				byte[] passwordBytes = new byte[128];

				wrap.get(passwordBytes, 0, 128);

				apnBean.setPassword(new String(passwordBytes).trim());

				res.setResult(apnBean);
				break;

			default:
				res.setResult(ret);
				break;
		}
	}

	/**
	 * Builds and dispatches a result only while a callback is still pending for that type, so a
	 * result that arrives after one was already delivered is dropped.
	 */
	private void resultCallback(String callbackType, short status, Object obj) {
		if (callbacks.containsKey(callbackType)) {
			CallbackData callbackData = new CallbackData();
			callbackData.setCallbackType(callbackType);
			callbackData.setStatus(status);
			callbackData.setResult(obj);
			dataCallback(callbackData);
		}
	}

	/**
	 * Converts the DHCP gateway int of the current Wi-Fi network to a dotted string through
	 * StringUtil.
	 */
	private static String getGatewayIP(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return StringUtil.int2IP(wm.getDhcpInfo().gateway);
	}

	/**
	 * True only when the Wi-Fi network info exists and reports connected.
	 */
	private static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Big-endian BLE frame: a 7-byte head, a 1-byte message type, the content, a 4-byte CRC32 of
	 * everything before it, and the 4-byte tail '$', '_', '@', '-'. Buffers default to 1024 bytes,
	 * which also bounds an incoming frame in handleBleData.
	 */
	static class BlePacket extends DataPacket {
		public BlePacket() {
			this(1024);
		}

		public BlePacket(int capacity) {
			buffer = ByteBuffer.allocate(capacity);
			buffer.order(ByteOrder.BIG_ENDIAN);
		}

		/**
		 * Request with an empty content body, used for device-info queries.
		 */
		public static byte[] buildPacket(byte frameType, byte sn, short msgType) {
			return buildPacket(frameType, sn, msgType, new BasePacket());
		}

		public static byte[] buildPacket(byte frameType, byte sn, short msgType, BasePacket content) {
			BlePacket blePacket = new BlePacket();
			// msgType is cast to a byte, so only its low 8 bits reach a BLE frame; 0x202 would go
			// out as 0x02.
			blePacket.msg = new BlePacketBody((byte) msgType, content);
			blePacket.fill(frameType, sn);

			// Copies out only the bytes written, not the whole 1024-byte buffer.
			int pos = blePacket.buffer.position();
			byte[] buff = new byte[pos];
			System.arraycopy(blePacket.buffer.array(), 0, buff, 0, pos);
			return buff;
		}

		public boolean check() {
			return check(buffer);
		}

		@Override
		public boolean check(ByteBuffer buffer) {
			// The stored CRC sits 8 bytes before the limit, just ahead of the 4-byte tail. It is
			// computed over every byte before it and compared as a signed int. Buffers shorter
			// than 8 bytes fail.
			if (null != buffer && buffer.limit() >= 4 * 2) {
				CRC32 checker = new CRC32();
				checker.update(buffer.array(), 0, buffer.limit() - 4 * 2);
				int curCrc32 = (int) checker.getValue();
				int storedCrc32 = buffer.getInt(buffer.limit() - 4 * 2);
				if (curCrc32 == storedCrc32) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean parse(ByteBuffer buffer) {
			if (null != buffer) {
				parseBuffer(buffer);
				return true;
			}
			return false;
		}

		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// Replaces head and body with fresh objects and reads from position 0. A body that is
			// not a response returns null.
			head = new BlePacketHead();
			msg = new BlePacketBody();

			head.parseBuffer(buffer);
			ByteBuffer body = msg.parseBuffer(head, buffer);
			if (body == null)
				return null;

			crc32 = buffer.getInt(buffer.limit() - 4);
			return buffer;
		}

		/**
		 * Writes head and body from position 0, appends the CRC32 of those bytes and the tail,
		 * then sets limit to the end. buildPacket relies on the position after the tail.
		 */
		public boolean fill(byte frameType, byte sn) {
			head = new BlePacketHead(frameType, sn);

			buffer.position(0);
			fillBuffer(buffer);

			CRC32 checker = new CRC32();
			checker.update(buffer.array(), 0, buffer.position());
			crc32 = (int) checker.getValue();
			buffer.putInt(crc32);

			byte tail[] = new byte[] { '$', '_', '@', '-' };
			buffer.put(tail);

			// 设置缓冲区结束标志位
			buffer.limit(buffer.position());

			return true;
		}

		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.position(0);
			head.fillBuffer(buffer);
			msg.fillBuffer(head, buffer);
			return buffer;
		}

		/**
		 * Converts a parsed response for mReceiveQueue: sequence, device type, message type, the
		 * response code as status, and the content's object.
		 */
		public SocketFrame socketFrame() {
			SocketFrame socketFrame = new SocketFrame();
			socketFrame.setDeviceType(head.deviceType);
			socketFrame.setFrameSeq(head.msgSeq);
			socketFrame.setMsgType(msg.type);
			RspPacket rspPacket = (RspPacket) msg.content;
			socketFrame.setMsgStatus((short) rspPacket.rspCode);
			socketFrame.setResObj(msg.content.getObj());
			return socketFrame;
		}

		@Override
		public Object buildCallbackKey() {
			return null;
		}

		/**
		 * Seven bytes in order: version, frame type, frame count, frame number, sequence, then a
		 * 2-byte device type.
		 */
		public static class BlePacketHead extends BasePacketHead {

			public BlePacketHead() {

			}

			public BlePacketHead(byte frameType, byte sn) {
				init(frameType, sn);
			}

			public void init(byte frameType, byte sn) {
				// Outgoing frames are single-frame messages, with count 1 and number 0.
				version = VER;
				this.frameType = frameType; // 类型
				frameCount = 1;
				frameNum = 0;
				msgSeq = sn;
			}

			@Override
			public ByteBuffer parseBuffer(ByteBuffer buffer) {
				buffer.position(0);
				version = buffer.get(); // 版本
				frameType = buffer.get(); // 类型
				frameCount = buffer.get();
				frameNum = buffer.get();
				msgSeq = buffer.get(); // 序列号
				deviceType = buffer.getShort(); // deviceType
				return buffer;
			}

			@Override
			public ByteBuffer fillBuffer(ByteBuffer buffer) {
				buffer.position(0);
				buffer.put(VER); // 版本
				buffer.put(frameType); // 类型
				buffer.put(frameCount);
				buffer.put(frameNum);
				buffer.put(msgSeq); // 序列号

				buffer.putShort(deviceType); // device type
				return buffer;
			}

			public static final int SIZE = 7;
		}

		public static class BlePacketBody extends BasePacketBody {
			public BlePacketBody() {
			}

			public BlePacketBody(byte type, BasePacket content) {
				super(type, content);
			}

			@Override
			public ByteBuffer parseBuffer(BasePacketHead head, ByteBuffer body) {
				this.type = body.get();
				if (head.frameType == PacketType.FA_RESPONSE) {
					switch (type) {
						case PacketMsgType.DEVICE_INFO:
							content = new DeviceInfoRsp();
							break;

						default:
							content = new RspPacket();
							break;
					}
					try {
						content.parseBuffer(body);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					return body;
				}

				return null;
			}

			@Override
			public ByteBuffer fillBuffer(BasePacketHead head, ByteBuffer body) {
				body.put(type);
				content.fillBuffer(body);
				return body;
			}

		}

		public static class RspPacket extends BaseRspPacket {

			@Override
			public ByteBuffer parseBuffer(ByteBuffer buffer) {
				rspCode = buffer.get();
				return buffer;
			}

			@Override
			public ByteBuffer fillBuffer(ByteBuffer buffer) {
				buffer.put((byte) rspCode);
				return buffer;
			}

		}

		public static class ErrType {
			public final static byte ERR_CODE_OK = 0x00; // 正确
		}

		public static class PacketMsgType {
			public static final byte DEVICE_INFO = 0x11; // 获取设备信息
		}

		/**
		 * After the code byte come 50 bytes of fixed fields: name and id of 14 bytes each, four
		 * shorts interleaved with a 4-byte factory time, two more shorts, and a 6-byte Bluetooth
		 * address. The fields are read only when the code is ERR_CODE_OK.
		 */
		public static class DeviceInfoRsp extends RspPacket {
			public byte[] xDeviceName = new byte[14]; // 设备名称
			public byte[] xDeviceId = new byte[14]; // 设备ID
			public short usModel; // 设备类型
			public short usVerCode; // 版本号（例如：103 就是v1 .03）
			public short usFactoryVerCode; // 厂测软件版本号
			public int ulFactoryTime;
			public short usFactoryNum; // 板子流水号
			public short usCoopNum; // 客户流水号
			public short pcbCode; // PCB种类类别
			public byte addr[] = new byte[6]; // 蓝牙地址

			public String deviceName;
			public String deviceId;
			public String versionName;
			public String btAddress;

			@Override
			public ByteBuffer parseBuffer(ByteBuffer buffer) {
				rspCode = buffer.get();
				if (rspCode == ErrType.ERR_CODE_OK) {

					buffer.get(xDeviceName);
					buffer.get(xDeviceId);
					usModel = buffer.getShort();
					usVerCode = buffer.getShort();
					usFactoryVerCode = buffer.getShort();
					ulFactoryTime = buffer.getInt();
					usFactoryNum = buffer.getShort();
					usCoopNum = buffer.getShort();
					pcbCode = buffer.getShort();
					buffer.get(addr);

					deviceName = new String(xDeviceName).trim();
					deviceId = new String(xDeviceId).trim();
					versionName = String.format("%d.%02d", usVerCode / 100, usVerCode % 100);
					// The address bytes are printed last to first, so addr[5] is the first group
					// of the string.
					btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", addr[5] & 0xFF, addr[4] & 0xFF,
							addr[3] & 0xFF, addr[2] & 0xFF, addr[1] & 0xFF, addr[0] & 0xFF);

					// The object is set only on an OK code, so a failed reply carries no
					// DeviceInfoRsp into socketFrame.
					setObj(this);
				}
				return buffer;
			}

			@Override
			public String toString() {
				return "DeviceInfo{" + "xDeviceName=" + Arrays.toString(xDeviceName) + ", xDeviceId="
						+ Arrays.toString(xDeviceId) + ", deviceType=" + usModel + ", usVerCode=" + usVerCode
						+ ", usFactoryVerCode=" + usFactoryVerCode + ", ulFactoryTime=" + ulFactoryTime
						+ ", usFactoryNum=" + usFactoryNum + ", usCoopNum=" + usCoopNum + ", pcbCode=" + pcbCode
						+ ", addr=" + Arrays.toString(addr) + ", deviceName='" + deviceName + '\'' + ", deviceId='"
						+ deviceId + '\'' + ", versionName='" + versionName + '\'' + ", btAddress='" + btAddress + '\''
						+ '}';
			}
		}

		/**
		 * Raw payload body written as-is after the message type byte.
		 */
		public static final class CommonReq extends BasePacket {
			private byte data[];

			public CommonReq() {

			}

			public CommonReq(byte data[]) {
				this.data = data;
			}

			@Override
			public ByteBuffer fillBuffer(ByteBuffer buffer) {
				buffer.put(data);
				return buffer;
			}
		}
	}

}
