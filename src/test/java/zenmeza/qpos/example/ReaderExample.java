package zenmeza.qpos.example;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardReader;
import zenmeza.qpos.Controller.POSManage;
import zenmeza.qpos.Controller.StatusListener;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.PosBlueTooth.DeviceBean;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with a QPOS reader in Bluetooth mode, with Robolectric as its host and the
 * reader stand-in on the other end: read the terminal's identity, then run a card trade.
 * Run: mvn -B test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() {
		// The person holding the reader: its terminal data (product and terminal number), then the
		// card swiped for the trade (card data, PIN block, 44 and 55 fields, MAC).
		String terminal = "5150313233343536" + "0000" + "3132333435363738";
		String card = "08" + "6225880112345678" + "112233445566778899AABBCC" + "00" + "00"
				+ "0102030405060708" + "00000000";
		CardReader.reset();
		CardReader.setAnswer(0x02, 0x00, CardReader.frame(0x02, 0x00, 0, util.HexStringToByteArray(terminal)));
		CardReader.setAnswer(0x02, 0x88, CardReader.frame(0x02, 0x00, 0, util.HexStringToByteArray(terminal)),
				CardReader.frame(0x02, 0x88, 0, util.HexStringToByteArray(card)));

		Application app = RuntimeEnvironment.getApplication();
		POSManage pos = POSManage.getInstance(POSManage.BLUETOOTHMODE);
		pos.setListener(app, new StatusListener() {
			public void onStatus(int status) { event("status " + status); }
			public void onSendData(String data) { event("sent " + data); }
			public void onReceiveData(String data) { event("received " + data); }
			public void onPlug(boolean isPlug) { event("plugged " + isPlug); }
			public void LocalBTNameChanged(String name) { event("local name " + name); }
			public void RemoteBTDevice(DeviceBean device) { event("found " + device.getAddress()); }
			public void onConnTimeConsuming(long ms) { event("connected in " + ms + " ms"); }
			public void onCommTimeConsuming(long ms) { event("exchanged in " + ms + " ms"); }
		});
		pos.OpenBT();
		pos.SetBlueToothAddress("00:11:22:33:44:55");

		show("doGetTerminalID: " + pos.doGetTerminalID());
		show("product " + pos.getTerminalIDPid() + ", terminal " + pos.getTerminalIDTid());
		show("doTrade: " + pos.doTrade("100", 0, "123", "", 30));
		show("waitUser: " + pos.waitUser(30));
		show("card " + pos.getTradeResultCardInfo() + ", PIN " + pos.getTradeResultCardPwd()
				+ ", MAC " + pos.getTradeResultMacString());
		pos.Destroy();
	}

	/** Prints an event as the listener gets it. */
	private static void event(String line) {
		System.out.println("  event: " + line);
	}

	/** Prints a line as the app would show it, after the events that came before it. */
	private static void show(String line) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(line);
	}
}
