package com.pelrerex.sdk.manager.socket;

import com.pelrerex.sdk.interfs.IDeviceCallback;
import com.pelrerex.sdk.interfs.IDeviceManager;
import com.pelrerex.sdk.manager.CONNECTION_STATE;
import com.pelrerex.sdk.util.SdkLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shared TCP client of the socket managers. One connection at a time; a reader thread hands
 * every received chunk to all registered callbacks, and state changes go to their onStateChanged
 * with the manager that connected.
 */
public class SocketHelper {

	private static final String TAG = "SocketHelper";

	private static final int CONNECT_TIMEOUT = 5000;

	private static SocketHelper instance;

	private final List<IDeviceCallback> mCallbacks = new CopyOnWriteArrayList<IDeviceCallback>();

	private volatile Socket mSocket;
	private OutputStream mOut;

	private String mIp;
	private int mPort;
	private IDeviceManager mManager;

	private volatile CONNECTION_STATE mState = CONNECTION_STATE.DISCONNECT;

	private SocketHelper() {
	}

	public static synchronized SocketHelper getInstance() {
		if (instance == null) {
			instance = new SocketHelper();
		}
		return instance;
	}

	public void registCallback(IDeviceCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void unregistCallback(IDeviceCallback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * Connects to the last address again.
	 */
	public boolean connect(IDeviceManager manager) {
		if (mIp == null) {
			return false;
		}
		return connect(manager, mIp, mPort);
	}

	/**
	 * Blocks until the connection is made or has failed. A previous connection is closed first,
	 * without a state callback.
	 */
	public boolean connect(IDeviceManager manager, String ip, int port) {
		SdkLog.log(TAG + " connect ip:" + ip + ",port:" + port);
		Socket socket = new Socket();
		synchronized (this) {
			closeSocket();
			mManager = manager;
			mIp = ip;
			mPort = port;
		}
		setState(CONNECTION_STATE.CONNECTING);
		try {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
			synchronized (this) {
				mOut = socket.getOutputStream();
				mSocket = socket;
			}
		} catch (IOException e) {
			SdkLog.log(TAG + " connect fail:" + e);
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			setState(CONNECTION_STATE.DISCONNECT);
			return false;
		}
		startReader(socket);
		setState(CONNECTION_STATE.CONNECTED);
		return true;
	}

	public boolean isSocketConnected() {
		Socket socket = mSocket;
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public CONNECTION_STATE getConnectState() {
		return mState;
	}

	/**
	 * Sends the buffer's remaining bytes. A failed write drops the connection (DISCONNECT).
	 */
	public boolean sendByteBuffer2Server(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		Socket socket = mSocket;
		try {
			writeBytes(data);
			return true;
		} catch (IOException e) {
			SdkLog.log(TAG + " send fail:" + e);
			onLinkLost(socket);
			return false;
		}
	}

	public synchronized void writeBytes(byte[] data) throws IOException {
		if (mOut == null) {
			throw new IOException("not connected");
		}
		mOut.write(data);
		mOut.flush();
	}

	/**
	 * @param notify whether the callbacks hear DISCONNECT
	 */
	public void disConnect(boolean notify) {
		boolean wasOpen;
		synchronized (this) {
			wasOpen = mSocket != null;
			closeSocket();
		}
		mState = CONNECTION_STATE.DISCONNECT;
		if (notify && wasOpen) {
			setState(CONNECTION_STATE.DISCONNECT);
		}
	}

	private void startReader(final Socket socket) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					InputStream in = socket.getInputStream();
					int n;
					while ((n = in.read(buf)) > 0) {
						byte[] data = Arrays.copyOf(buf, n);
						for (IDeviceCallback callback : mCallbacks) {
							callback.handleData(data);
						}
					}
				} catch (IOException e) {
					SdkLog.log(TAG + " read end:" + e);
				}
				onLinkLost(socket);
			}
		}, TAG);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The peer closed the link or it broke. Only the current connection reports DISCONNECT, not one
	 * already closed by disConnect or replaced by connect.
	 */
	private void onLinkLost(Socket socket) {
		synchronized (this) {
			if (socket == null || socket != mSocket) {
				return;
			}
			closeSocket();
		}
		setState(CONNECTION_STATE.DISCONNECT);
	}

	private void closeSocket() {
		Socket socket = mSocket;
		mSocket = null;
		mOut = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setState(CONNECTION_STATE state) {
		mState = state;
		for (IDeviceCallback callback : mCallbacks) {
			callback.onStateChanged(mManager, state);
		}
	}
}
