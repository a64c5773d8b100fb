/*
 * Keeps one TCP link to a server through the shared SocketHelper, splitting outgoing payloads into
 * SocketFrames and rebuilding incoming ones in handleData. Blocking calls (requestServer, postMsg,
 * postNotice) register the first frame's sequence number in mReceiveQueue, then poll that queue
 * every 10 ms for up to 3 seconds for a frame with the same sequence. The *Aync and
 * sendMsg2ServerSync variants run the same blocking call on sTheadExecutor and pass the result to
 * dataCallback. handleData finds frame ends, checks a CRC32, joins multi-frame messages in mFrame,
 * answers heartbeats and routes finished frames to the parse hooks, dataCallback or the queue.
 * Subclasses supply the parse hooks, which are empty here.
 */
package com.pelrerex.sdk.manager.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.pelrerex.sdk.interfs.IDeviceCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DataPackBlockingQueue;
import com.pelrerex.sdk.manager.DeviceManager;
import com.pelrerex.sdk.util.ByteUtil;
import com.pelrerex.sdk.util.SdkLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public abstract class SocketManager extends DeviceManager implements IDeviceCallback {
	/**
	 * Message being rebuilt from consecutive frames; it persists across handleData calls until a
	 * new first frame or a frame that follows a finished message replaces it.
	 */
	protected SocketFrame mFrame = null;

	protected SocketHelper mHelper;
	
	private boolean needLogin = true;
	
	public boolean isNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	// 括号末尾结束标志(需要倒着处理)
	private final static byte[] mEndValues = SocketFrame.FRAME_END.getBytes();

	// 接收队列
	protected DataPackBlockingQueue<SocketFrame> mReceiveQueue;
	
	/**
	 * Raw bytes of the frame being received, kept between handleData calls so a frame or its end
	 * marker can span several reads; created lazily with room for 1024 bytes.
	 */
	private ByteBuffer receivedBytes;
	
	/**
	 * The inner socketCallback is registered rather than this, so helper data and state changes
	 * reach handleData and callbackState through it.
	 */
	protected SocketManager() {
		// 设置协议接收对象
		mHelper = SocketHelper.getInstance();
		mHelper.registCallback(socketCallback);

		mReceiveQueue = new DataPackBlockingQueue<SocketFrame>();
	}

	/**
	 * Besides disconnecting without a callback, this unregisters socketCallback and drops the
	 * receive queue, so the instance stops taking in data.
	 */
	@Override
	public void release(){
		SocketFrame.ChannelID = 0;
		mHelper.disConnect(false);
		mHelper.unregistCallback(socketCallback);
		mReceiveQueue = null;
	}
	
	@Override
	public void disconnect() {
		disconnect(true);
	}

	/**
	 * ChannelID is static and is reset for every SocketManager, not only this one.
	 */
	public void disconnect(boolean needCallback) {
		SocketFrame.ChannelID = 0;
		mHelper.disConnect(needCallback);
	}
	
	@Override
	public void connectDevice(final String ip, final int port) {
		SdkLog.log(TAG + " connectDevice----------ip:" + ip + ",port:" + port + ",connS:" + mConnectionState);
		mConnectType = ConnectType.TCP;
		callbackState(CONNECTION_STATE.CONNECTING);
		sTheadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mHelper.connect(SocketManager.this, ip, port);
			}
		});

	}

	/**
	 * The request payload is the single byte 1, since an empty string adds no bytes; true only
	 * when the reply's first short (read big-endian by ByteBuffer) is 0, after which four address
	 * bytes and a short are read.
	 */
	public boolean getSocketAddress(short msgType) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
		byteBuffer.put((byte) 1);
		byteBuffer.put(new String().getBytes());
		CallbackData callbackData = requestServer(toArray(byteBuffer), msgType);
		if (callbackData.isSuccess()) {
			byteBuffer = ByteBuffer.wrap((byte[]) callbackData.getResult());
			if (byteBuffer.getShort() == 0) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(byteBuffer.get() & 0xff).append(".").append(byteBuffer.get() & 0xff).append(".").append(byteBuffer.get() & 0xff)
						.append(".").append(byteBuffer.get() & 0xff);
				byteBuffer.getShort();

				return true;
			}
		}
		return false;
	}

	/**
	 * 用户登录
	 */
	public boolean loginByUser(short msgType, int channelId, String accessToken) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (accessToken == null) {
			accessToken = new String();
		}
		
		
		byte[] bs = accessToken.getBytes();
		ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
		byteBuffer.put((byte) 0);
		byteBuffer.putInt(channelId);// 用户ID
		byteBuffer.put(bs);// 登录Token
		CallbackData callbackData = requestServer(toArray(byteBuffer), msgType);

		SdkLog.log(TAG + " login by user cd:" + callbackData);
		return callbackData.isSuccess();
	}
	
	/**
	 * Same layout with accountType inserted after channelId, so the token limit drops to 1018
	 * bytes.
	 */
	public boolean loginByUser(short msgType, int channelId, byte accountType, String accessToken) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (accessToken == null) {
			accessToken = new String();
		}
		
		
		byte[] bs = accessToken.getBytes();
		ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
		byteBuffer.put((byte) 0);
		byteBuffer.putInt(channelId);// 用户ID
		byteBuffer.put(accountType);
		byteBuffer.put(bs);// 登录Token
		CallbackData callbackData = requestServer(toArray(byteBuffer), msgType);

		SdkLog.log(TAG + " login by user cd:" + callbackData);
		return callbackData.isSuccess();
	}

	/**
	 * SID登录
	 */
	public boolean loginBySid(short msgType, String sid) {
		CallbackData callbackData = null;
		try {
			if (sid == null) {
				sid = new String();
			}
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024);// 创建缓冲区实例，需要得到缓冲区大小，用来实例化
			byteBuffer.put((byte) 0);// SID登录,写入登录请求类型
			byte[] bs = sid.getBytes();
			byteBuffer.put(bs);// 登录Token
			for (int i = 0; i < 3; i++) {
				callbackData = requestServer(toArray(byteBuffer), msgType);
				SdkLog.log(TAG + " login by sid i:" + i + ",sid:" + sid + ",cd:" + callbackData);
				if (callbackData.isSuccess()) {
					break;
				}
				Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackData.isSuccess();
	}

	/**
	 * Copies from index 0 up to the current position of an array-backed buffer, e.g. after putting
	 * 1 byte and an int the result is 5 bytes; the limit becomes the position.
	 */
	protected byte[] toArray(ByteBuffer byteBuffer) {
		((Buffer) byteBuffer).limit(byteBuffer.position());
		int n = byteBuffer.limit();
		byte[] bytes = new byte[n];
		System.arraycopy(byteBuffer.array(), 0, bytes, 0, n);
		return bytes;
	}

	@Override
	public CONNECTION_STATE getConnectionState() {
		if (mHelper.isSocketConnected()) {
			mConnectionState = CONNECTION_STATE.CONNECTED;
		} else {
			mConnectionState = mHelper.getConnectState();
		}
		return mConnectionState;
	}

	/** 发送数据到服务器 */
	protected void sendFrameList(final List<SocketFrame> list) {
		for (SocketFrame frame : list) {
			sendData(SocketFrame.frame2Byte(frame));
		}
	}

	protected void sendData(byte[] buf) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
		mHelper.sendByteBuffer2Server(byteBuffer);
	}


	/** 异步发送请求，不用等待服务器返回结果 */
	public void requestServerAync(final short msgType) {
		requestServerAync(msgType, (short)0);
	}
	
	public void requestServerAync(final short msgType, final short deviceType) {
		requestServerAync(msgType, deviceType, "");
	}
	
	public void requestServerAync(final short msgType, final String deviceCode) {
		requestServerAync(msgType, (short)0, deviceCode);
	}
	
	/** 异步发送请求，不用等待服务器返回结果 */
	public void requestServerAync(final short msgType, final short deviceType, final String deviceCode) {
		requestServerAync(new byte[0], msgType, deviceType, deviceCode);
	}

	/** 异步发送请求，不用等待服务器返回结果 */
	public void requestServerAync(final byte[] msg, final short msgType) {
		requestServerAync(msg, msgType, "");
	}
	
	public void requestServerAync(final byte[] msg, final short msgType, final String deviceCode) {
		requestServerAync(msg, msgType, (short)0, deviceCode);
	}
	
	public void requestServerAync(final byte[] msg, final short msgType, final short deviceType) {
		requestServerAync(msg, msgType, deviceType, "");
	}
	
	/**
	 * Every requestServerAync overload ends here with frame type 2, defaulting deviceType to 0 and
	 * deviceCode to an empty string; the result arrives through dataCallback.
	 */
	public void requestServerAync(final byte[] msg, final short msgType, final short deviceType,
			final String deviceCode) {
		sendMsg2ServerSync(msg, (byte) 2, msgType, deviceType, deviceCode);
	}
	
	/**
	 * Same path as requestServerAync but with frame type 3.
	 */
	public void responseServerAync(final byte[] msg, final short msgType, final short deviceType,
			final String deviceCode) {
		sendMsg2ServerSync(msg, (byte) 3, msgType, deviceType, deviceCode);
	}

	public CallbackData requestServer(final short msgType) {
		return requestServer(msgType, (short)0);
	}
	
	public CallbackData requestServer(final short msgType, final String deviceCode) {
		return requestServer(msgType, (short)0, deviceCode);
	}
	
	public CallbackData requestServer(final short msgType, final short deviceType) {
		return requestServer(msgType, deviceType, "");
	}

	public CallbackData requestServer(final short msgType, final short deviceType, final String deviceCode) {
		return requestServer(new byte[0], msgType, deviceType, deviceCode);
	}
	
	public CallbackData requestServer(final byte[] msg, final short msgType) {
		return requestServer(msg, msgType, "");
	}

	public CallbackData requestServer(final byte[] msg, final short msgType, final String deviceCode) {
		return requestServer(msg, msgType, (short)0, deviceCode);
	}
	
	public CallbackData requestServer(final byte[] msg, final short msgType, final short deviceType) {
		return requestServer(msg, msgType, deviceType, "");
	}
	
	/**
	 * Blocks the calling thread for up to about 3 seconds, so it should not run on the main
	 * thread.
	 */
	public CallbackData requestServer(final byte[] msg, final short msgType, final short deviceType,
			final String deviceCode) {
		return sendMsg2Server(msg, (byte) 2, msgType, deviceType, deviceCode);
	}
	
	/** 异步发送请求，不用等待服务器返回结果 */
	public void postNoticeAync(final byte[] msg) {
		postNoticeAync(msg, "");
	}
	
	public void postNoticeAync(final byte[] msg, final short deviceType) {
		postNoticeAync(msg, deviceType, "");
	}
	
	public void postNoticeAync(final byte[] msg, final String deviceCode) {
		postNoticeAync(msg, (short)0, deviceCode);
	}
	
	/**
	 * Notices always go out as frame type 1 with msgType REQUEST_NOTICE, whatever the payload.
	 */
	public void postNoticeAync(final byte[] msg, final short deviceType, final String deviceCode) {
		sendMsg2ServerSync(msg, (byte) 1, SocketFrame.REQUEST_NOTICE, deviceType, deviceCode);
	}

	public CallbackData postMsg(final short msgType) {
		return postMsg(msgType, "");
	}
	
	public CallbackData postMsg(final short msgType,final String deviceCode) {
		return postMsg(msgType, (short)0, deviceCode);
	}
	
	public CallbackData postMsg(final short msgType,final short deviceType) {
		return postMsg(msgType, deviceType, "");
	}
	
	public CallbackData postMsg(final short msgType, final short deviceType, final String deviceCode) {
		return postMsg(new byte[0], msgType, deviceType, deviceCode);
	}
	
	public CallbackData postMsg(final byte[] msg, final short msgType) {
		return postMsg(msg, msgType, "");
	}
	
	public CallbackData postMsg(final byte[] msg, final short msgType, final String deviceCode) {
		return postMsg(msg, msgType, (short)0, deviceCode);
	}
	
	public CallbackData postMsg(final byte[] msg, final short msgType, final short deviceType) {
		return postMsg(msg, msgType, deviceType, "");
	}

	public CallbackData postMsg(final byte[] msg, final short msgType, final short deviceType, final String deviceCode) {
		return sendMsg2Server(msg, (byte) 1, msgType, deviceType, deviceCode);
	}

	public CallbackData postNotice(final short msgType) {
		return postNotice(msgType, "");
	}
	
	public CallbackData postNotice(final short msgType, final String deviceCode) {
		return postNotice(msgType, (short)0, deviceCode);
	}
	
	public CallbackData postNotice(final short msgType, final short deviceType) {
		return postNotice(msgType, deviceType, "");
	}
	
	/**
	 * The message type itself becomes the 2-byte payload of a REQUEST_NOTICE frame.
	 */
	public CallbackData postNotice(final short msgType, final short deviceType, final String deviceCode) {
		return postNotice(ByteUtil.short2byte(msgType), deviceType, deviceCode);
	}
	
	public CallbackData postNotice(final byte[] msg) {
		return postNotice(msg, "");
	}
	
	public CallbackData postNotice(final byte[] msg,final String deviceCode) {
		return postNotice(msg, (short)0, deviceCode);
	}
	
	public CallbackData postNotice(final byte[] msg,final short deviceType) {
		return postNotice(msg, deviceType, "");
	}
	
	public CallbackData postNotice(final byte[] msg, final short deviceType, final String deviceCode) {
		return sendMsg2Server(msg, (byte) 1, SocketFrame.REQUEST_NOTICE, deviceType, deviceCode);
	}

	public void sendMsg2ServerSync(final byte[] msg, final byte frameType, final short msgType, final short deviceType) {
		sendMsg2ServerSync(msg, frameType, msgType, deviceType, "");
	}

	/**
	 * Returns at once; sendMsg2Server runs on sTheadExecutor and its CallbackData goes to
	 * dataCallback.
	 */
	public void sendMsg2ServerSync(final byte[] msg, final byte frameType, final short msgType,
			final short deviceType, final String deviceCode) {
		sTheadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				CallbackData callbackData = sendMsg2Server(msg, frameType, msgType, deviceType, deviceCode);
				dataCallback(callbackData);
			}
		});
	}

	@Override
	public boolean isConnected() {
		return mHelper.isSocketConnected();
	}

	/**
	 * Status -1 means no connection and -2 that no reply with the sent sequence came within 3000
	 * ms; a reply's first two content bytes are its status, copied as is when nonzero, and on 0
	 * the reply frame type picks the parse hook.
	 */
	public CallbackData sendMsg2Server(final byte[] msg, final byte frameType, final short msgType,
			final short deviceType, final String deviceCode) {
		CallbackData callbackData = new CallbackData();
		try {
			if (isConnected()) {
				int msgId = sendData(msg, frameType, msgType, deviceType, deviceCode);
				SdkLog.log(TAG + " putMsg2Server type:" + frameType + ",msgType:" + msgType + ",deviceType:" + deviceType
						+ ",serailNo:" + msgId);
				long sTime = System.currentTimeMillis();
				while (true) {
					SocketFrame frame = mReceiveQueue.peek(msgId);
					if (frame != null) {
						int state = ByteUtil.byte2short(frame.getMsgContent(), 0);
						if (state == 0) {
							callbackData.setStatus((short) 0);
							// Type 1 goes to parsePost, 0 to parseAck and 3 to parseRespone; other
							// types leave just status 0.
							switch (frame.getFrameType()) {
							case 1:
								parsePost(frame);
								break;
							case 0:
								parseAck(callbackData, frame);
								break;
							case 3:
								parseRespone(callbackData, frame);
								break;
							default:
								break;
							}
						} else {
							callbackData.setStatus((short) state);
						}
						break;
					}
					// Elapsed time is checked after each miss, so a reply queued at 2990 ms is
					// still used, while at 3000 ms the loop ends after roughly 300 polls of 10 ms.
					if (System.currentTimeMillis() - sTime >= 3000) {
						callbackData.setStatus((short) -2);
						break;
					}
					SystemClock.sleep(10);
				}
			} else {
				callbackData.setStatus((short) -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return callbackData;
	}

	/**
	 * For bytes already framed by the caller, msgId must be the sequence the reply will carry;
	 * status and result come straight from the reply frame, with no content parsing.
	 */
	public CallbackData sendMsg2Server(final byte[] msg, final int msgId) {
		SdkLog.log(TAG + " sendMsg2Server connS:" + isConnected() + ",frameSeq:" + msgId);
		CallbackData callbackData = new CallbackData();
		try {
			if (isConnected()) {
				// The sequence is registered before the bytes go out, the same order sendData
				// uses.
				mReceiveQueue.addSendPack(msgId);
				sendData(msg);
				long sTime = System.currentTimeMillis();
				while (true) {
					SocketFrame frame = mReceiveQueue.peek(msgId);
					if (frame != null) {
						callbackData.setStatus(frame.getMsgStatus());
						callbackData.setResult(frame.getResObj());
						break;
					}
					if (System.currentTimeMillis() - sTime >= 3000) {
						callbackData.setStatus((short) -2);
						break;
					}
					SystemClock.sleep(10);
				}
			} else {
				callbackData.setStatus((short) -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return callbackData;
	}

	/**
	 * The four parse hooks are empty here: parseAck and parseRespone receive replies matched to a
	 * blocking call, parsePost also receives unsolicited posts from handleData, and parseRequest
	 * receives server requests just before dataCallback.
	 */
	protected void parseAck(CallbackData callbackData, SocketFrame frame) {

	}

	protected void parseRespone(CallbackData callbackData, SocketFrame frame) {

	}

	protected void parsePost(SocketFrame frame) {

	}

	protected void parseRequest(CallbackData callbackData, SocketFrame frame) {

	}
	
	/**
	 * With no context, only the socket is checked, and a missing link is reported with status -1.
	 */
	public void attendDeviceNetWork(String deviceCode, short deviceType, String callback){
		if (!checkSocketConnectState(callback, SocketFrame.POST_DEVICE_NETWORK)){
			return;
		}
		// Layout: bytes 0-1 POST_DEVICE_NETWORK, device code from byte 2, device type in the 2
		// bytes right after the code; a 14-byte code fills all 18 bytes, shorter ones leave
		// trailing zeros and longer ones make System.arraycopy throw.
		byte[] buffer = new byte[18];
		byte[] deviceCodeData = deviceCode.getBytes();
		System.arraycopy(ByteUtil.short2byte(SocketFrame.POST_DEVICE_NETWORK), 0, buffer, 0, 2);
		System.arraycopy(deviceCodeData, 0, buffer, 2, deviceCodeData.length);
		int index = 2 + deviceCodeData.length;
		System.arraycopy(ByteUtil.short2byte(deviceType), 0, buffer, index, 2);
		
		postNoticeAync(buffer);
	}
	
	public void updateFireware(String deviceCode, short buildNo, short segment, int fileSize, String callback){
		if (!checkSocketConnectState(callback, SocketFrame.POST_DEVICE_UPDATE)){
			return;
		}
		// Layout: bytes 0-1 POST_DEVICE_UPDATE, device code from byte 2 in a field ending at 16,
		// segment at 16-17, the low 8 bits of fileSize at 18 (300 becomes 44), buildNo at 19-20.
		byte[] buffer = new byte[21];
		System.arraycopy(ByteUtil.short2byte(SocketFrame.POST_DEVICE_UPDATE), 0, buffer, 0, 2);
		byte[] deviceCodeData = deviceCode.getBytes();
		System.arraycopy(deviceCodeData, 0, buffer, 2, deviceCodeData.length);
		int index = 16;
		System.arraycopy(ByteUtil.short2byte(segment), 0, buffer, index, 2);
		index += 2;
		buffer[index++] = (byte)fileSize;
		System.arraycopy(ByteUtil.short2byte(buildNo), 0, buffer, index, 2);
		
		postNoticeAync(buffer,deviceCode);
	}
	
	/**
	 * Adapter registered with the helper; it forwards data and state changes into this manager.
	 */
	private IDeviceCallback socketCallback = new IDeviceCallback() {

		@Override
		public void handleData(byte[] msg) {
			SocketManager.this.handleData(msg);
		}

		@Override
		public void onStateChanged(IDeviceManager master, CONNECTION_STATE state) {
			callbackState(state);
		}

		@Override
		public IDeviceManager getMaster() {
			return SocketManager.this;
		}
	};

	@Override
	public IDeviceManager getMaster() {
		return this;
	}

	/**
	 * Empty because state changes reach callbackState through socketCallback.
	 */
	@Override
	public void onStateChanged(IDeviceManager master, CONNECTION_STATE state) {

	}


	/**
	 * Returns the first frame's sequence, or 0 when the link is still down after the reconnect
	 * attempt for TCP or framing fails; only that first sequence is registered, and replies are
	 * matched on it.
	 */
	private int sendData(final byte[] msg, final byte frameType, final short msgType, final short deviceType,
			String deviceCode) {
		
		if (!isConnected() && mConnectType == ConnectType.TCP) {
			mHelper.connect(this);
		}
		
		int msgId = 0;
		try {
			if (isConnected()) {
				List<SocketFrame> list = SocketFrame.createFrames(msg, frameType, msgType,deviceType,deviceCode);
				if (list.size() > 0) {
					msgId = list.get(0).getFrameSeq();
					mReceiveQueue.addSendPack(msgId);
				}
				sendFrameList(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msgId;
	}
	
	private boolean isLoginCmd(short msgType){
		return msgType == 1028 || msgType == 512 || msgType == 517 || msgType == 928;
	}

	@Override
	public void handleData(byte[] msg) {
		// A null msg is treated as empty, so only the buffer setup happens.
		int len = msg == null ? 0 : msg.length;
		SdkLog.log(TAG + " handleData len:" + len + ",buf:" + (receivedBytes == null) + ",data:" + Arrays.toString(msg));
		if(receivedBytes==null){
			receivedBytes = ByteBuffer.allocate(1024);
		}
		// The end marker is matched against the bytes received so far, so a marker split across
		// two calls is still recognised.
		for (int i = 0; i < len; i++) {
			byte b = msg[i];
			if (!receivedBytes.hasRemaining()) {
				// 超出缓冲区长度，丢弃已接收数据
				receivedBytes = ByteBuffer.allocate(1024);
			}
			receivedBytes.put(b);
			// The full marker compare runs only when the byte equals the marker's last byte and
			// enough bytes are held for a whole marker.
			if (b != mEndValues[mEndValues.length - 1] || receivedBytes.position() < mEndValues.length) {
				continue;
			}
			// 倒序比较结束标志
			int j = 1;
			for (; j < mEndValues.length; j++) {
				if (receivedBytes.get(receivedBytes.position() - 1 - j) != mEndValues[mEndValues.length - 1 - j]) {
					break;
				}
			}
			if (j < mEndValues.length) {
				continue;
			}

			// The whole buffer up to the marker is one frame, and the four bytes starting 8 from
			// its end hold the CRC32 of everything before them; e.g. a 30-byte frame is checked
			// over bytes 0-21 against bytes 22-25.
			int length = receivedBytes.position();
			byte[] data = new byte[length];
			System.arraycopy(receivedBytes.array(), 0, data, 0, length);
			CRC32 crc32 = new CRC32();
			// A matched frame of 8 bytes or fewer drops the buffer and returns, so the rest of
			// this msg is not processed and the next call starts a fresh buffer.
			if (length > 8) {
				crc32.update(data, 0, length - 8);
			} else {
				receivedBytes = null;
				return;
			}
			// The stored value is masked to an unsigned long because CRC32.getValue returns it
			// that way; either outcome starts a new buffer, and a mismatch skips the frame.
			if (crc32.getValue() == (ByteUtil.byte2Int(data, length - 8) & 0xFFFFFFFFL)) {
				receivedBytes = ByteBuffer.allocate(1024);
			} else {
				// 尾部数据错误
				receivedBytes = ByteBuffer.allocate(1024);
				continue;
			}

			SocketFrame frame = SocketFrame.byte2Frame(data);
			// Frame 0 or no pending message starts a new one; if the pending one is unfinished its
			// content grows by this frame's and its frame number advances, e.g. count 3 frames
			// 0,1,2 end with frame number 2; a finished pending message is replaced.
			if (mFrame == null || frame.getFrameNum() == 0) {
				mFrame = frame;
			} else if (mFrame != null && mFrame.getFrameNum() < (mFrame.getFrameCount() - 1)) {
				byte[] newData = new byte[mFrame.getMsgContent().length + frame.getMsgContent().length];
				System.arraycopy(mFrame.getMsgContent(), 0, newData, 0, mFrame.getMsgContent().length);
				System.arraycopy(frame.getMsgContent(), 0, newData, mFrame.getMsgContent().length, frame.getMsgContent().length);
				mFrame.setFrameNum(frame.getFrameNum());
				mFrame.setMsgContent(newData);
			} else {
				// 包序列不连续
				mFrame = frame;
			}

			SdkLog.log(TAG + " handleData frameNum:" + mFrame.getFrameNum() + ",count:" + mFrame.getFrameCount() + ",type:" + mFrame.getFrameType() + ",serailNo:" + mFrame.getFrameSeq() + ",msgType:" + mFrame.getMsgType());
			// Dispatch happens only once frame number plus one equals the count, so a one-frame
			// message (0 of 1) goes through at once.
			if (mFrame.getFrameNum() + 1 == mFrame.getFrameCount()) {
				if(mFrame.getFrameType()==1){
					// Heartbeats are answered at once with response frames carrying the same
					// sequence and are not passed on.
					if(mFrame.getMsgType() == SocketFrame.HEARTPACKAGE){
						List<SocketFrame> respFrameList = SocketFrame.getResponeHeartFrames(mFrame.getFrameSeq());
						sendFrameList(respFrameList);
					} else {
						parsePost(mFrame);
					}
				}else if(mFrame.getFrameType()==2){
					CallbackData cd = new CallbackData();
					cd.setStatus((short)0);
					cd.setMsgType(mFrame.getMsgType());
					parseRequest(cd,mFrame);
					dataCallback(cd);
				}
				else {
					// Replies (any type other than 1 or 2) go to the queue under their sequence,
					// where the polling loop in sendMsg2Server finds them.
					mReceiveQueue.offer(mFrame, mFrame.getFrameSeq());
				}
			}
		}
		
	}
	
	/**
	 * 检测socket连接状态
	 * @return
	 */
	public boolean checkSocketConnectState(String callbackType) {
		return checkSocketConnectState(callbackType, (short)0);
	}
	
	/**
	 * A null context skips the network check, so only the socket is tested.
	 */
	public boolean checkSocketConnectState(String callbackType, short msgType) {
		return checkSocketConnectState(null, callbackType, msgType, null);
	}
	
	/**
	 * 检测socket连接状态
	 * @return
	 */
	public boolean checkSocketConnectState(Context ctx,String callbackType, short msgType , Object calObject) {
		if(!checkNetworkState(ctx, callbackType, msgType,calObject)){
			return false;
		}
		if (mHelper == null || !mHelper.isSocketConnected()){
			CallbackData cd = new CallbackData();
			cd.setCallbackType(callbackType);
			cd.setResult(calObject);
			cd.setStatus((short)-1);
			dataCallback(cd);
			
			return false;
		}
		return true;
	}
	
	/**
	 * 检测网络连接状态
	 * @return
	 */
	public boolean checkNetworkState(Context ctx, String callbackType, short msgType , Object calObject){
		// A null context counts as connected here.
		if(ctx!=null && !isNetworkConnected(ctx)){
			CallbackData cd = new CallbackData();
			cd.setCallbackType(callbackType);
			cd.setResult(calObject);
			cd.setStatus((short)-4);
			dataCallback(cd);
			return false;
		}
		return true;
	}
	
	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNetworkConnected(Context context) {
		// False for a null context or when there is no active network; otherwise the active
		// network's availability decides.
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}
}
