/*
 * Exercises WiFiConfigHelper's BLE and AP Wi-Fi configuration, Wi-Fi read-back and APN jobs
 * against a SleepBoard. The board records what it was sent and answers over BLE or a loopback TCP
 * listener. Each test attaches the board and starts a request through run, which waits for the
 * first CallbackData. It then checks the status, the callback type, the returned object and the
 * board's fields. Status 0 is success, and the last test expects −5, −3 and −4 for refused,
 * unanswered and Bluetooth-off requests.
 */
package com.pelrerex.sdk.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pelrerex.sdk.interfs.IResultCallback;
import com.pelrerex.sdk.manager.CallbackData;
import com.pelrerex.sdk.manager.DeviceType;
import com.pelrerex.sdk.manager.ble.BleHelper;
import com.pelrerex.sdk.stub.SleepBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * WiFiConfigHelper's jobs as the app calls them, against the stand-in sleep board.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiConfigHelperTest {

	private static final String MAC = "C0:FF:EE:00:87:01";
	private static final String SERVER = "sleep.example.net";
	/**
	 * The short type codes from DeviceType are what the helper's device-type argument takes.
	 */
	private static final short BM8701_2 = DeviceType.DEVICE_TYPE_BM8701_2.getType();
	private static final short M901L = DeviceType.DEVICE_TYPE_M901L.getType();

	private Application app;
	private SleepBoard board;
	private WiFiConfigHelper helper;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The helper reports the 215 given here as version "2.15".
		board = new SleepBoard(MAC, "BM87020240001", 215);
		// The shadow Bluetooth adapter starts enabled, and only the last test switches it off to
		// get −4.
		shadowOf(adapter()).setEnabled(true);
		helper = WiFiConfigHelper.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		board.close();
		// The helper is released before its static instance is cleared, so nothing it holds
		// lingers into the next test.
		helper.release();
		// Both singletons outlive a test: the next one starts from new instances.
		clearInstance(WiFiConfigHelper.class);
		clearInstance(BleHelper.class);
	}

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	private static void clearInstance(Class<?> type) throws Exception {
		// Each class must declare a field named instance, or getDeclaredField throws and tearDown
		// fails.
		Field f = type.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Starts one request and returns the first result its callback gets, on whatever thread. */
	private static CallbackData run(Consumer<IResultCallback> request) throws InterruptedException {
		BlockingQueue<CallbackData> results = new LinkedBlockingQueue<>();
		// results::add serves as the IResultCallback, so the callback may arrive on any thread
		// while the test thread blocks in poll.
		request.accept(results::add);
		// poll returns null after 20 s with no result, and assertNotNull turns that into a
		// failure; any later results are ignored.
		CallbackData data = results.poll(20, TimeUnit.SECONDS);
		assertNotNull("no result", data);
		return data;
	}

	private CallbackData config(short type, Boolean tls, int port, String ssid, String pwd) throws InterruptedException {
		// A null SSID stays null rather than becoming an empty array, which the M901L test relies
		// on. getBytes uses the platform's default charset.
		byte[] ssidRaw = ssid == null ? null : ssid.getBytes();
		// The three nulls sit where the AP test passes static IP, mask and gateway, so no static
		// IP is set here.
		return run(cb -> helper.bleWiFiConfig(type, MAC, SERVER, port, tls, ssidRaw, pwd, null, null, null, cb));
	}

	@Test
	public void bleWiFiConfigSetsWifiAndServerAndReportsTheDevice() throws Exception {
		board.attachBle(app);

		CallbackData res = config(BM8701_2, true, 8443, "HomeNet", "pass-1234");
		assertEquals(0, res.getStatus());
		assertEquals(WiFiConfigHelper.CALLBACK_TYPE_CONFIG_WIFI_BLE, res.getCallbackType());
		DeviceInfo info = (DeviceInfo) res.getResult();
		assertEquals("BM87020240001", info.getDeviceId());
		assertEquals("2.15", info.getVersion());
		assertEquals("HomeNet", board.ssid);
		assertEquals("pass-1234", board.password);
		assertEquals(SERVER, board.server);
		assertEquals(8443, board.tlsPort);
		// With TLS on, the port goes to the TLS slot and the plain port stays 0.
		assertEquals(0, board.port);

		// Again without TLS, on the link still up: the port goes to the plain slot.
		res = config(BM8701_2, false, 1883, "HomeNet", "pass-1234");
		assertEquals(0, res.getStatus());
		assertEquals(1883, board.port);
		assertEquals(0, board.tlsPort);

		// No TLS flag at all counts as plain.
		assertEquals(0, config(BM8701_2, null, 1884, "HomeNet", "pass-1234").getStatus());
		assertEquals(1884, board.port);
	}

	@Test
	public void bleWiFiConfigGetReturnsTheWifiTheBoardKeeps() throws Exception {
		board.ssid = "Kitchen";
		board.password = "pw";
		board.attachBle(app);
		// A released helper is not handed out again: the next one answers.
		helper.release();
		helper = WiFiConfigHelper.getInstance(app);

		CallbackData res = run(cb -> helper.bleWiFiConfigGet(BM8701_2, MAC, cb));
		assertEquals(0, res.getStatus());
		// The fields come back with their zero padding.
		assertEquals("Kitchen", ((WifiSetting) res.getResult()).getSsid().trim());
	}

	@Test
	public void passwordHoldingTheFrameEndMarkerGoesOutAndComesBackWhole() throws Exception {
		// The marker sequence occurs twice, mid-string, so a frame cut at either occurrence would
		// lose the password's tail.
		String pwd = "a$_@-b$_@-c";
		board.attachBle(app);

		assertEquals(0, config(BM8701_2, false, 1883, "HomeNet", pwd).getStatus());
		assertEquals(pwd, board.password);
		CallbackData res = run(cb -> helper.bleWiFiConfigGet(BM8701_2, MAC, cb));
		assertEquals(0, res.getStatus());
		// trim strips the zero padding of the fixed-width field.
		assertEquals(pwd, ((WifiSetting) res.getResult()).getPassword().trim());
	}

	@Test
	public void m901lWithoutSsidSetsOnlyTheServer() throws Exception {
		board.attachBle(app);

		// For M901L a null SSID and password are accepted, the server is set, and the board's SSID
		// stays as it was.
		CallbackData res = config(M901L, false, 1883, null, null);
		assertEquals(0, res.getStatus());
		assertEquals("BM87020240001", ((DeviceInfo) res.getResult()).getDeviceId());
		assertEquals(1883, board.port);
		assertEquals("", board.ssid);
	}

	@Test
	public void apnSetThenGetOnM901L() throws Exception {
		board.attachBle(app);

		// An apnSet followed by apnGet must give back the same APN string the board stored.
		assertEquals(0, run(cb -> helper.apnSet(M901L, MAC, "iot.example", cb)).getStatus());
		assertEquals("iot.example", board.apn);
		CallbackData res = run(cb -> helper.apnGet(M901L, MAC, cb));
		assertEquals(0, res.getStatus());
		assertEquals("iot.example", ((APNBean) res.getResult()).getApn());
	}

	@Test
	public void apWiFiConfigOverLoopbackTcp() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F; // 127.0.0.1, first octet in the low byte
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// With Wi-Fi shown as connected and the gateway on loopback, the AP request reaches the
		// board's TCP listener.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		board.listenAp();
		// An earlier BLE config set a static IP; AP mode does not carry it over.
		board.attachBle(app);
		assertEquals(0, run(cb -> helper.bleWiFiConfig(BM8701_2, MAC, SERVER, 1883, false, "HomeNet".getBytes(), "pw",
				"192.168.1.50", "255.255.255.0", "192.168.1.1", cb)).getStatus());
		// The BLE config carrying a static IP leaves the board at ipType 1, and the AP config must
		// bring it back to 0.
		assertEquals(1, board.ipType);
		// The network hands each reply over in two reads, split inside the end marker.
		board.splitReplies = true;

		CallbackData res = run(cb -> helper.apWiFiConfig(BM8701_2, SERVER, 1883, "HomeNet".getBytes(), "pass-1234", cb));
		assertEquals(0, res.getStatus());
		assertEquals("2.15", ((DeviceInfo) res.getResult()).getVersion());
		assertEquals("HomeNet", board.ssid);
		assertEquals("pass-1234", board.password);
		assertEquals(SERVER, board.server);
		assertEquals(1883, board.port);
		assertEquals(0, board.tlsPort);
		assertEquals(0, board.ipType);
	}

	@Test
	public void refusedAndUnansweredRequestsEndThroughTheCallback() throws Exception {
		board.attachBle(app);
		// A MAC missing its last byte is refused with −5 before anything is sent.
		assertEquals(-5, run(cb -> helper.bleWiFiConfig(BM8701_2, "C0:FF:EE:00:87", SERVER, 1883, false,
				"HomeNet".getBytes(), "pw", null, null, null, cb)).getStatus());
		assertEquals(-5, config(BM8701_2, false, 1883, null, "pw").getStatus()); // only M901L may omit the SSID
		assertEquals(-5, run(cb -> helper.apnGet(BM8701_2, MAC, cb)).getStatus()); // APN is M901L's

		// With the board silent, the helper must end with −3 within run's 20 s wait.
		board.silent = true;
		assertEquals(-3, config(BM8701_2, false, 1883, "HomeNet", "pw").getStatus());

		// With the adapter off, the request ends with −4 through the callback.
		shadowOf(adapter()).setEnabled(false);
		assertEquals(-4, run(cb -> helper.bleWiFiConfigGet(BM8701_2, MAC, cb)).getStatus());
	}
}
