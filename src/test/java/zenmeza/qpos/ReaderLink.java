package zenmeza.qpos;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AudioJack;
import standin.CardReader;
import zenmeza.qpos.Controller.POSManage;
import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.Controller.StatusListener;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.PosBlueTooth.DeviceBean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: the reader stand-in plugged in with no answers set, the library
 * opened as an app opens it, the events that reach the app, and everything released afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderLink {
	protected static final String ADDRESS = "00:11:22:33:44:55";
	protected final Application app = RuntimeEnvironment.getApplication();
	/** What the app's listener got, one line an event. */
	protected final List<String> events = new ArrayList<String>();

	protected final StatusListener listener = new StatusListener() {
		public void onStatus(int status) { events.add("status " + status); }
		public void onSendData(String data) { events.add("send " + data); }
		public void onReceiveData(String data) { events.add("receive " + data); }
		public void onPlug(boolean isPlug) { events.add("plug " + isPlug); }
		public void LocalBTNameChanged(String name) { events.add("name " + name); }
		public void RemoteBTDevice(DeviceBean device) { events.add("device " + device.getAddress() + " " + device.getRssi()); }
		public void onConnTimeConsuming(long time) { events.add("conn"); }
		public void onCommTimeConsuming(long time) { events.add("comm"); }
	};

	@Before
	public void plugReader() {
		AudioJack.plugIntoAudioJack();
	}

	@After
	public void release() {
		POSManage pos = POSManage.getInstance();
		if (pos != null) {
			pos.setDebugMode(false);
			pos.Destroy();
		}
		Packet.setDesKey(util.HexStringToByteArray("8888888888888888"));
		idle();
	}

	/** The library in this mode with the app's listener, its link opened as an app opens it. */
	protected POSManage open(int mode) {
		POSManage pos = POSManage.getInstance(mode);
		pos.setListener(app, listener);
		if (mode == POSManage.BLUETOOTHMODE) {
			pos.OpenBT();
			pos.SetBlueToothAddress(ADDRESS);
		} else {
			plug(true);
		}
		return pos;
	}

	/** The headset-plug broadcast of the reader going in or out of the audio jack. */
	protected void plug(boolean in) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0));
		idle();
	}

	/** Delivers the events posted so far. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last packet the app sent, in hex, once the events are delivered. */
	protected String sent() {
		return last("send ");
	}

	/** What the last event of this kind carried, once the events are delivered. */
	protected String last(String kind) {
		idle();
		String last = "";
		for (String event : events) {
			if (event.startsWith(kind)) {
				last = event.substring(kind.length());
			}
		}
		return last;
	}

	/** The reader answers cmd subcmd with one good frame carrying this data (hex). */
	protected static void answer(int cmd, int subcmd, String data) {
		CardReader.setAnswer(cmd, subcmd, frame(cmd, subcmd, 0, data));
	}

	protected static byte[] frame(int cmd, int subcmd, int status, String data) {
		return CardReader.frame(cmd, subcmd, status, util.HexStringToByteArray(data));
	}
}
