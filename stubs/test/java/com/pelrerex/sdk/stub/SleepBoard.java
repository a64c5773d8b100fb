/*
 * STAND-IN, NOT THE REAL DEVICE. A sleep board as the SDK's peer, for tests only: it plays the
 * device side of WiFiConfigHelper's jobs over Robolectric's Bluetooth shadows (FFE0 service) and,
 * for AP mode, on a loopback TCP port. It answers in the SDK's own SocketFrame format and keeps
 * what it is sent. Its frame layouts are read off the SDK's requests, not off any firmware.
 */
package com.pelrerex.sdk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.pelrerex.sdk.manager.socket.SocketFrame;
import com.pelrerex.sdk.util.ByteUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public class SleepBoard {

	/** The service and characteristics WiFiConfigHelper names in BleHelper.initUUID. */
	public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	public static final UUID DESCRIPTOR = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

	/** The port WiFiConfigHelper connects to in AP mode. */
	public static final int AP_PORT = 65532;

	private static final short GET_DEVICE_INFO = 0x0202;
	private static final short SET_WIFI = 0x03a0;
	private static final short GET_WIFI = 0x03a1;
	private static final short SET_SERVER = 0x03a2;
	private static final short APN_SET = 0x1013;
	private static final short APN_GET = 0x1014;
	private static final short MONITOR_DEVICE = 0x1540;

	public final String address;
	public final String deviceId;
	/** Firmware version in hundredths: 215 is "2.15". */
	public final int versionCode;

	// What the board keeps.
	public volatile String ssid = "";
	public volatile String password = "";
	/** Static-IP flag, then address, mask and gateway (4 bytes each). */
	public volatile byte ipType;
	public volatile byte[] staticAddresses = new byte[12];
	public volatile String server = "";
	/** Server port in the plain slot (bytes 32-33 of the request). */
	public volatile int port;
	/** Server port in the TLS slot (bytes 34-35 of the 36-byte request). */
	public volatile int tlsPort;
	public volatile String apn = "";
	public volatile String apnUser = "";
	public volatile String apnPassword = "";
	public volatile String monitorDeviceId;
	/** A silent board takes every request and answers none. */
	public volatile boolean silent;
	/** Sends each TCP reply in two writes, split inside its end marker, as a network may deliver it. */
	public volatile boolean splitReplies;

	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private SocketFrame pending;
	private ServerSocket apServer;

	public SleepBoard(String address, String deviceId, int versionCode) {
		this.address = address;
		this.deviceId = deviceId;
		this.versionCode = versionCode;
	}

	// ------------------------------------------------------------------ BLE

	/**
	 * Puts the board on Robolectric's Bluetooth: a scan returns it, and a GATT connection to it
	 * finds the FFE0 service, connects at once and is served by the board.
	 */
	public BluetoothDevice attachBle(Context context) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
		return device;
	}

	private void onGattConnection(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);

		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new BoardSide(shadow.getGattCallback(), notify));
		shadow.notifyConnection(address);
	}

	/** Sits between the phone's gatt callback and the shadow: sees each written chunk. */
	private class BoardSide extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private final BluetoothGattCharacteristic notify;

		BoardSide(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			app.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] chunk = characteristic.getValue().clone();
			app.onCharacteristicWrite(gatt, characteristic, status);
			// Each reply frame goes back in one notification, as the system delivers it.
			for (byte[] reply : receive(chunk)) {
				notify.setValue(reply);
				app.onCharacteristicChanged(gatt, notify, reply);
			}
		}
	}

	// ------------------------------------------------------------------ AP (TCP)

	/** Listens on 127.0.0.1:65532 and serves every connection until close(). */
	public void listenAp() throws IOException {
		apServer = new ServerSocket();
		apServer.setReuseAddress(true);
		apServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), AP_PORT));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					serve(apServer.accept());
				}
			} catch (IOException closed) {
				// close() ends the loop.
			}
		}, "SleepBoard-ap");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket) {
		Thread t = new Thread(() -> {
			try (Socket s = socket) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					for (byte[] reply : receive(Arrays.copyOf(buf, n))) {
						int first = splitReplies ? reply.length - 2 : reply.length;
						out.write(reply, 0, first);
						out.flush();
						if (first < reply.length) {
							Thread.sleep(50);
							out.write(reply, first, reply.length - first);
							out.flush();
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// The phone went away.
			}
		}, "SleepBoard-conn");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		if (apServer != null) {
			apServer.close();
		}
	}

	// ------------------------------------------------------------------ the device's part

	/** Reassembles request frames from the bytes received; returns the reply frames they complete. */
	synchronized List<byte[]> receive(byte[] bytes) {
		List<byte[]> replies = new ArrayList<>();
		for (byte b : bytes) {
			rx.write(b);
			if (b != '-' || rx.size() < 23) {
				continue;
			}
			byte[] data = rx.toByteArray();
			int len = data.length;
			if (!new String(data, len - 4, 4, StandardCharsets.US_ASCII).equals(SocketFrame.FRAME_END)) {
				continue;
			}
			CRC32 crc = new CRC32();
			crc.update(data, 0, len - 8);
			if (crc.getValue() != (ByteUtil.byte2Int(data, len - 8) & 0xFFFFFFFFL)) {
				continue;
			}
			rx.reset();
			SocketFrame frame = SocketFrame.byte2Frame(data);
			if (frame.getFrameNum() == 0) {
				pending = frame;
			} else if (pending != null) {
				byte[] content = pending.getMsgContent();
				byte[] more = frame.getMsgContent();
				byte[] all = Arrays.copyOf(content, content.length + more.length);
				System.arraycopy(more, 0, all, content.length, more.length);
				pending.setMsgContent(all);
				pending.setFrameNum(frame.getFrameNum());
			}
			if (pending != null && pending.getFrameNum() + 1 == pending.getFrameCount() && !silent) {
				byte[] answer = answer(pending.getMsgType(), pending.getMsgContent());
				for (SocketFrame f : SocketFrame.createFrames(answer, (byte) 3, pending.getMsgType(), (short) 0,
						pending.getFrameSeq(), "")) {
					replies.add(SocketFrame.frame2Byte(f));
				}
				pending = null;
			}
		}
		return replies;
	}

	/** The reply content: a 2-byte status, then the data the request asks for. */
	private byte[] answer(short msgType, byte[] p) {
		byte[] r;
		switch (msgType) {
			case GET_DEVICE_INFO:
				// id at 2 (13 bytes), version short at 18
				r = new byte[20];
				put(r, 2, deviceId, 13);
				System.arraycopy(ByteUtil.short2byte((short) versionCode), 0, r, 18, 2);
				return r;
			case SET_SERVER:
				server = text(p, 0, 32);
				port = u16(p, 32);
				tlsPort = p.length == 36 ? u16(p, 34) : 0;
				return ok();
			case SET_WIFI:
				ssid = text(p, 0, 33);
				password = p[33] == 1 ? text(p, 34, 65) : "";
				ipType = p[99];
				staticAddresses = Arrays.copyOfRange(p, 100, 112);
				return ok();
			case GET_WIFI:
				// the set-Wi-Fi layout, shifted by the status
				r = new byte[122];
				put(r, 2, ssid, 33);
				r[35] = (byte) (password.isEmpty() ? 0 : 1);
				put(r, 36, password, 65);
				r[101] = ipType;
				System.arraycopy(staticAddresses, 0, r, 102, 12);
				return r;
			case APN_SET:
				apn = text(p, 0, 64);
				apnUser = text(p, 64, 128);
				apnPassword = text(p, 192, 128);
				return ok();
			case APN_GET:
				r = new byte[322];
				put(r, 2, apn, 64);
				put(r, 66, apnUser, 128);
				put(r, 194, apnPassword, 128);
				return r;
			case MONITOR_DEVICE:
				monitorDeviceId = text(p, 0, 14);
				return ok();
			default:
				return ByteUtil.short2byte(SocketFrame.FAIL);
		}
	}

	private static byte[] ok() {
		return ByteUtil.short2byte(SocketFrame.SUCCESS);
	}

	private static void put(byte[] dst, int pos, String s, int max) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, dst, pos, Math.min(b.length, max));
	}

	/** A zero-padded string field. */
	private static String text(byte[] p, int pos, int len) {
		int end = pos;
		while (end < pos + len && end < p.length && p[end] != 0) {
			end++;
		}
		return new String(p, pos, end - pos, StandardCharsets.UTF_8);
	}

	private static int u16(byte[] p, int pos) {
		return ByteUtil.byte2short(p, pos) & 0xffff;
	}
}
