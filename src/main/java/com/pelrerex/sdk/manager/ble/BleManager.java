/*
 * Drives a BLE device session on top of a shared BleHelper: it forwards scan, MTU and connection
 * calls to the helper, and sends packets built by subclasses as requests, posts, acks and
 * responses. Outgoing packets pass through a bounded queue, which a writer thread drains. That
 * thread is started on each CONNECTED state and ends once the connection check fails, and every
 * packet is split into MTU-sized writes. Synchronous sends register the packet's callback key with
 * the receive queue, queue the packet, then poll every 10 ms until a matching reply appears or the
 * timeout passes. Incoming data resets a 3-second quiet flag, so a timeout is only declared after
 * the device stops sending.
 */
package com.pelrerex.sdk.manager.ble;

import android.content.Context;
import android.os.SystemClock;

import com.pelrerex.sdk.interfs.IBleScanCallback;
import com.pelrerex.sdk.interfs.IDeviceCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DataPackBlockingQueue;
import com.pelrerex.sdk.manager.DeviceManager;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.manager.ble.DataPacket.BasePacket;
import com.pelrerex.sdk.manager.ble.DataPacket.PacketType;
import com.pelrerex.sdk.util.SdkLog;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BleManager extends DeviceManager implements IDeviceCallback {

	/**
	 * sendPacket registers each outgoing packet's callback key here and then looks up the reply by
	 * that same key.
	 */
	protected final DataPackBlockingQueue<DataPacket> mReceiveDataPack = new DataPackBlockingQueue<DataPacket>();

	private BleHelper mBleHelper;
	/**
	 * Null until start() runs, and bounded to 100 packets; offer() returns false when it is full,
	 * and the callers here ignore that result, so such a packet is not sent.
	 */
	private BlockingQueue<DataPacket> mWaitSendQueue;
	private Thread mWriteThread;
	private Context mContext;

	/**
	 * True means no device data has arrived for 3 seconds, and sendPacket may only time out while
	 * it is true; volatile because helper callbacks write it while sending threads poll it.
	 */
	private volatile boolean timeoutFlag = true;
	/**
	 * Posted on the helper's handler 3000 ms after the latest incoming data, to mark the link
	 * quiet again.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			timeoutFlag = true;
		}
	};

	protected BleManager(Context context) {
		this.mContext = context;
		// The helper comes from getInstance and is shared; registering bleCallback routes its data
		// and state events back to this manager until release().
		mBleHelper = BleHelper.getInstance(context);
		mBleHelper.registListener(bleCallback);
	}

	public void initUUID(String serviceUUID, String writeUUID, String notifyUUID, String descriptorUUID) {
		mBleHelper.initUUID(serviceUUID, writeUUID, notifyUUID, descriptorUUID);
	}

	public void setConnectDelay(int delay) {
		mBleHelper.setConnectDelay(delay);
	}

	public boolean scanBleDevice(IBleScanCallback callback) {
		return mBleHelper.scanBleDevice(callback);
	}

	public boolean scanBleDevice(int scanTime, IBleScanCallback callback) {
		return mBleHelper.scanBleDevice(scanTime, callback);
	}

	public void stopScan() {
		mBleHelper.stopScan();
	}

	public void stopScan(boolean notify) {
		mBleHelper.stopScan(notify);
	}

	public void setMtu(int mtu, IResultCallback result) {
		mBleHelper.setMtu(mtu, result);
	}

	/**
	 * Runs on every CONNECTED state, so each connection gets a new queue and writer thread, and
	 * the previous queue is replaced rather than reused.
	 */
	public void start() {
		SdkLog.log(TAG + " start----------");
		mWaitSendQueue = new ArrayBlockingQueue<>(100);
		mWriteThread = new Thread(mSendRunable);
		mWriteThread.start();
	}

	@Override
	public void release() {
		// Unregistering stops helper events from reaching this manager; disconnect(false) passes
		// notify=false through to the helper.
		mBleHelper.unRegistListener(bleCallback);
		disconnect(false);
	}

	/**
	 * Adapter given to the helper; it forwards to this manager's overridable handleData and
	 * onStateChanged so that subclass overrides get the events, and it names this manager as
	 * master.
	 */
	private final IDeviceCallback bleCallback = new IDeviceCallback() {

		@Override
		public void handleData(byte[] data) {
			BleManager.this.handleData(data);
		}

		@Override
		public void onStateChanged(IDeviceManager device, CONNECTION_STATE state) {
			BleManager.this.onStateChanged(device, state);
		}

		@Override
		public IDeviceManager getMaster() {
			return BleManager.this;
		}
	};

	@Override
	public void handleData(byte[] data) {
		// Incoming data postpones the response timeout for another 3 seconds
		timeoutFlag = false;
		// Removing the pending task before posting again keeps a single timer, so a burst of data
		// extends the quiet window instead of stacking tasks; data at t=0 and t=2s sets the flag
		// back to true at t=5s.
		mBleHelper.getHandler().removeCallbacks(timeoutTask);
		mBleHelper.getHandler().postDelayed(timeoutTask, 3000);
	}

	@Override
	public abstract void getDeviceVersion(int timeout);

	@Override
	public IDeviceManager getMaster() {
		return this;
	}

	public abstract void sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout);

	public abstract boolean sendUpdateDetailSync(DataPacket.UpdateDetail detail, int timeout);

	public abstract void sendUpdateSummary(DataPacket.BaseUpdateSummary summary, int timeout);

	public abstract boolean sendUpdateSummarySync(DataPacket.BaseUpdateSummary summary, int timeout);

	protected boolean checkBluetoothState() {
		return checkBluetoothState("", false);
	}

	public boolean checkBluetoothState(String type) {
		return checkBluetoothState(type, true);
	}

	/**
	 * Status -4 means Bluetooth is off and -1 means not connected; the Bluetooth check comes
	 * first, so it wins when both hold, and with callback true the failure also goes out through
	 * dataCallback tagged with type.
	 */
	private boolean checkBluetoothState(String type, boolean callback) {
		if (!isBluetoothOpen()) {
			if (callback) {
				CallbackData<Object> data = new CallbackData<>();
				data.setCallbackType(type);
				data.setStatus((short) -4);
				dataCallback(data);
			}
			return false;
		} else if (!isConnected()) {
			if (callback) {
				CallbackData<Object> data = new CallbackData<>();
				data.setCallbackType(type);
				data.setStatus((short) -1);
				dataCallback(data);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onStateChanged(IDeviceManager device, CONNECTION_STATE state) {
		// The queue and writer thread are created before listeners hear of the state, so sends
		// made from a state callback find a queue.
		if (state == CONNECTION_STATE.CONNECTED) {
			start();
		}
		callbackState(state);
	}

	public CallbackData requestDevice(short msgType) {
		return requestDevice(msgType, 3000);
	}

	public CallbackData requestDevice(short msgType, int timeout) {
		return requestDevice(msgType, new BasePacket(), timeout);
	}

	public CallbackData requestDevice(short msgType, BasePacket basePack) {
		return requestDevice(msgType, basePack, 3000);
	}

	/**
	 * App发请求给固件
	 */
	public CallbackData requestDevice(short msgType, BasePacket basePack, int timeout) {
		// Blocks the calling thread for up to the timeout (3000 ms in the shorter overloads) while
		// polling for the reply.
		return sendDevice(PacketType.FA_REQUEST, msgType, basePack, timeout);
	}

	public CallbackData postDevice(short msgType) {
		return postDevice(msgType, new BasePacket());
	}

	public CallbackData postDevice(short msgType, BasePacket basePack) {
		return postDevice(msgType, basePack, 3000);
	}

	public CallbackData postDevice(short msgType, BasePacket basePack, int timeout) {
		return sendDevice(PacketType.FA_POST, msgType, basePack, timeout);
	}

	public void ackDevice(byte res, short frameNum, short msgType, BasePacket basePack) {
		sendAck2Device(PacketType.FA_ACK, res, frameNum, msgType, basePack);
	}

	/**
	 * Takes msgType before frameNum, the reverse of the four-argument overload.
	 */
	public void ackDevice(byte res, short msgType, short frameNum) {
		sendAck2Device(PacketType.FA_ACK, res, frameNum, msgType, new BasePacket());
	}

	/**
	 * Responses are not awaited: the packet is built with its frame number and total and written
	 * directly by sendPurePack on the calling thread, bypassing the send queue.
	 */
	public void responseDevice(short msgType, short frameTotal, short frameNum) {
		sendDevice(PacketType.FA_RESPONSE, msgType, frameNum, frameTotal, new DataPacket.BaseRspPacket());
	}

	public void responseDevice(short msgType, short frameTotal, short frameNum, short rspCode) {
		sendDevice(PacketType.FA_RESPONSE, msgType, frameNum, frameTotal, new DataPacket.BaseRspPacket(rspCode));
	}

	public void responseDevice(short msgType, short frameTotal, short frameNum, DataPacket.BaseRspPacket rspPack) {
		sendDevice(PacketType.FA_RESPONSE, msgType, frameNum, frameTotal, rspPack);
	}

	public void postAsycDevice(short msgType) {
		postAsycDevice(msgType, new BasePacket());
	}

	/**
	 * 异步
	 */
	public void requestAsycDevice(final short msgType, final String type) {
		requestAsycDevice(msgType, new BasePacket(), type);
	}

	/**
	 * Runs the blocking send with the 3000 ms default on the shared executor and delivers the
	 * result, tagged with type, through dataCallback.
	 */
	public void requestAsycDevice(final short msgType, final BasePacket basePack, final String type) {
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				CallbackData data = sendDevice(PacketType.FA_REQUEST, msgType, basePack);
				data.setCallbackType(type);
				dataCallback(data);
			}
		});
	}

	/**
	 * 发送请求，只发指令，不等待回调
	 */
	public void requestPureDevice(short msgType) {
		requestPureDevice(msgType, new BasePacket());
	}

	public void requestPureDevice(short msgType, BasePacket basePack) {
		sendPureDevice(PacketType.FA_REQUEST, msgType, basePack);
	}

	/**
	 * 异步发送POST包
	 */
	public void postAsycDevice(final short msgType, final BasePacket basePack) {
		// Same as requestAsycDevice but for POST, and the callback type is left unset.
		sTheadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				CallbackData data = sendDevice(PacketType.FA_POST, msgType, basePack);
				dataCallback(data);
			}
		});
	}

	protected CallbackData sendDevice(byte packetType, short msgType, BasePacket basePack) {
		return sendDevice(packetType, msgType, basePack, 3000);
	}

	protected CallbackData sendDevice(byte packetType, short msgType, BasePacket basePack, int timeout) {
		DataPacket dataPacket = buildDataPacket(packetType, msgType, basePack);
		return sendPacket(dataPacket, timeout);
	}

	protected void sendDevice(byte packetType, short msgType, short frameNum, short frameTotal, BasePacket basePack) {
		DataPacket dataPacket = buildDataPacket(packetType, msgType, frameNum, frameTotal, basePack);
		sendPurePack(dataPacket);
	}

	protected void sendAck2Device(byte packetType, byte res, short frameNum, short msgType, BasePacket basePack) {
		DataPacket dataPacket = buildDataPacket(packetType, res, frameNum, msgType, basePack);
		// Queued without a connection check, unlike sendPureDevice; start() must already have
		// created the queue.
		mWaitSendQueue.offer(dataPacket);
	}

	/**
	 * 发送数据指令，不等待回调
	 */
	protected void sendPureDevice(byte packetType, short msgType, BasePacket basePack) {
		// When not connected, the packet is neither built nor queued, and nothing reports that it
		// was dropped.
		if (isConnected()) {
			DataPacket dataPacket = buildDataPacket(packetType, msgType, basePack);
			mWaitSendQueue.offer(dataPacket);
		}
	}

	/**
	 * 创建数据包
	 * 
	 * @param packetType
	 *            请求类型 @see PacketType
	 * @param msgType
	 * @param basePack
	 *            消息内容
	 * @return
	 */
	public abstract DataPacket buildDataPacket(byte packetType, short msgType, BasePacket basePack);

	/**
	 * 创建数据包
	 * 
	 * @param packetType
	 * @param msgType
	 * @param frameNum
	 *            帧号 2多包时每个包的编号
	 * @param frameTotal
	 *            帧总数 2多包时总的包数
	 * @param basePack
	 *            消息内容
	 * @return
	 */
	public abstract DataPacket buildDataPacket(byte packetType, short msgType, short frameNum, short frameTotal,
			BasePacket basePack);

	@Override
	public boolean isConnected() {
		// The helper is shared, so a live helper link to a different address also counts as
		// disconnected for this manager.
		if (!mBleHelper.isConnected() || !mBleHelper.getBtAddress().equals(getAddress())) {
			mConnectionState = CONNECTION_STATE.DISCONNECT;
		}
		return super.isConnected();
	}

	public CallbackData sendPacket(DataPacket dataPacket, int timeout) {
		CallbackData response = new CallbackData<>();
		// The message type is set before the connection check, so every outcome carries it.
		response.setMsgType(dataPacket.msg.type);
		if (isConnected()) {
			// A timeout of 0 selects the 3000 ms default; negative values are kept and end the
			// wait at the first quiet check.
			if (timeout == 0) {
				timeout = 3000;
			}
			timeoutFlag = true;
			DataPacket callbackPacket = null;
			// The key is registered before the packet is queued, so it is known before any reply
			// to this packet can come back.
			mReceiveDataPack.addSendPack(dataPacket.buildCallbackKey());
			mWaitSendQueue.offer(dataPacket);
			long start = System.currentTimeMillis();
			do {
				callbackPacket = mReceiveDataPack.peek(dataPacket.buildCallbackKey());
				if (callbackPacket != null) {
					response.setData(callbackPacket.msg.getPacketBody());
					DataPacket.BaseRspPacket rspPack = null;
					if (callbackPacket.msg.content instanceof DataPacket.BaseRspPacket) {
						rspPack = (DataPacket.BaseRspPacket) callbackPacket.msg.content;
					}
					// Status 0 only when the reply body is a BaseRspPacket with rspCode SUCCESS;
					// any other reply gives -3, and setResult then receives null if the body is
					// not a response packet.
					if (rspPack != null && rspPack.rspCode == DataPacket.BaseRspPacket.SUCCESS) {
						response.setStatus((short) 0);
					} else {
						response.setStatus((short) -3);
					}
					response.setResult(rspPack);
					return response;
				}
				long current = System.currentTimeMillis();
				// Only time out when no data has been received from the device recently
				if (current - start >= timeout && timeoutFlag) {
					response.setStatus((short) -2);
					return response;
				} else {
					SystemClock.sleep(10);
				}

			} while (true);
		} else {
			response.setStatus((short) -1);
			return response;
		}

	}

	private Runnable mSendRunable = new Runnable() {

		@Override
		public void run() {
			// Connection is checked before each poll: a disconnect ends the thread, and the next
			// CONNECTED state starts a new one.
			boolean isConnectAddress = isConnected();
			while (isConnectAddress) {
				try {
					// The 10 ms poll bound lets the loop re-check the connection even when nothing
					// is queued.
					DataPacket dataPacket = mWaitSendQueue.poll(10, TimeUnit.MILLISECONDS);
					if (dataPacket != null) {
						sendPurePack(dataPacket);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isConnectAddress = isConnected();
			}
		}

	};

	/**
	 * Synchronized so that chunks from the writer thread and from direct callers such as
	 * responseDevice do not interleave; the buffer's position marks the end of the encoded packet.
	 */
	protected synchronized void sendPurePack(DataPacket dataPacket) {
		if (dataPacket != null && dataPacket.buffer != null) {
			byte[] bytes = dataPacket.buffer.array();
			int size = dataPacket.buffer.position();
			byte[] temp = new byte[size];
			System.arraycopy(bytes, 0, temp, 0, size);
			SdkLog.log(TAG + " sendPurePack key:" + dataPacket.buildCallbackKey() + ",len:" + size + ",data:"
					+ Arrays.toString(temp));

			// Split the packet into chunks no larger than the MTU
			int startPos = 0;
			byte[] writeBytes;
			int lenth;
			do {
				// With size 45 and an MTU of 20, the packet is written as 20, 20 and 5 bytes.
				if (size < mBleHelper.getMTU()) {
					lenth = size;
				} else {
					lenth = mBleHelper.getMTU();
				}
				writeBytes = new byte[lenth];
				System.arraycopy(bytes, startPos, writeBytes, 0, lenth);
				mBleHelper.sendData(writeBytes, this);

				startPos += lenth;
				size -= lenth;
			} while (size > 0);
		}

	}

	public boolean isBluetoothOpen() {
		return mBleHelper.isBluetoothOpen();
	}

	public boolean isSupportBle() {
		return mBleHelper.isSupportBle();
	}

	@Override
	public final void connectDevice(String address, int timeout) {
		connectDevice(address, null, timeout);
	}

	@Override
	public void connectDevice(String address, DeviceType deviceType, int timeout) {
		SdkLog.log(TAG + " connectDevice connS:" + getConnectionState() + ",address:" + address);
		if (!this.isBluetoothOpen()) {
			callbackState(CONNECTION_STATE.DISCONNECT);
			return;
		}
		mConnectType = ConnectType.BLE;
		this.address = address;
		setDeviceType(deviceType);
		// Already connected to this address: CONNECTED is reported again without reconnecting.
		if (isConnected()) {
			callbackState(CONNECTION_STATE.CONNECTED);
		} else {
			// Whatever manager is currently attached to the shared helper is disconnected without
			// notification before the new connect.
			disconnect(mBleHelper.getMaster(), false);
			boolean res = mBleHelper.connectDevice(address, timeout, this);
			SdkLog.log(TAG + " connectDevice res:" + res);
			// Only a failed start is reported here; a successful connection arrives later through
			// onStateChanged.
			if (!res) {
				callbackState(CONNECTION_STATE.DISCONNECT);
			}
		}
	}

	@Override
	public void disconnect() {
		disconnect(true);
	}

	public void disconnect(boolean notify) {
		disconnect(this, notify);
	}

	public void disconnect(DeviceManager manager, boolean notify) {
		mBleHelper.disconnect(manager, notify);
		// The writer loop ends through its own connection check; clearing the queue discards
		// packets that were not yet sent.
		mWriteThread = null;
		if (mWaitSendQueue != null) {
			mWaitSendQueue.clear();
		}
	}

}
