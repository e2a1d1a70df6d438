/*
 * Pins down the branches that the jobs rely on: codes returned with no link, parameter refusal,
 * amount normalisation, reader error statuses and time-outs. It also covers the skipped audio
 * echo, link teardown, schema choice, Bluetooth broadcast mapping and plug de-duplication. All
 * tests go through the public API except the audio test, which drives QPOSFsk directly. Checks on
 * sent packets read the listener's send events.
 */
package zenmeza.qpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;

import java.util.Arrays;

import standin.CardReader;
import standin.ShadowReaderSocket;
import zenmeza.qpos.Controller.Event;
import zenmeza.qpos.Controller.InitKey;
import zenmeza.qpos.Controller.POSManage;
import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.PosAudio.NativeInterface.Codec;
import zenmeza.qpos.PosAudio.QposAudio.QPOSFsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenmeza.qpos.Controller.POSManage.BLUETOOTHMODE;
import static zenmeza.qpos.Controller.POSManage.FSKMODE;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends ReaderLink {

	@Test
	public void withoutReaderCommandsReturn1E04() {
		POSManage pos = POSManage.getInstance(FSKMODE);
		// Destroy leaves the held reference usable but unbound, so each command returns 0x1E04 and
		// the setters report false.
		pos.Destroy();
		assertEquals(0x1E04, pos.doGetUID());
		assertEquals(0x1E04, pos.doTrade("100", 0, "123", "", 30));
		assertEquals(0x1E04, pos.waitUser(30));
		assertEquals(0x1E04, pos.doPrint(new String[33]));
		assertEquals(0x1E04, pos.powerOff());
		assertEquals(0x1E04, pos.getMacData("31"));
		assertFalse(pos.setDesKey(new byte[8]));
		assertFalse(pos.OpenBT());
	}

	@Test
	public void badParametersReturn2701() {
		// No plug broadcast is sent, yet these calls return 0x2701, not the 8196 an unplugged link
		// gives. So the parameter checks run before any link check.
		POSManage pos = POSManage.getInstance(FSKMODE);
		pos.setListener(app, listener);
		String key48 = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
		// Refused shapes here: a 30-character key where 32 is needed, a 46-character middle key, a
		// 48-character transfer key, a 128-byte security command, an odd-length script and a
		// 1-byte test parameter.
		assertEquals(0x2701, pos.doWriteKey(key48.substring(0, 30), key48.substring(0, 16)));
		assertEquals(0x2701, pos.doSignIn(key48, key48.substring(2), key48));
		assertEquals(0x2701, pos.doTransferKey(key48));
		assertEquals(0x2701, pos.doSecurityCommand(new byte[128]));
		assertEquals(0x2701, pos.doBankIcCardScript("9F2"));
		assertEquals(0x2701, pos.TestComm(true, new byte[] { 0x0a }, 2));
		// More refused shapes: 32 print lines, a zero or decimal amount for doTrade, 13 digits for
		// doAgainTrade, and a non-hex or 3-character sleep time. Also refused: an empty balance,
		// an amount with 3 decimals, and a 4-digit date.
		assertEquals(0x2701, pos.doPrint(new String[32]));
		assertEquals(0x2701, pos.doTrade("000", 0, "123", "", 30));
		assertEquals(0x2701, pos.doTrade("1.50", 0, "123", "", 30));
		assertEquals(0x2701, pos.doAgainTrade("1234567890123", 0, "123", "", 30));
		assertEquals(0x2701, pos.setSleepTime("0G"));
		assertEquals(0x2701, pos.setSleepTime("123"));
		assertEquals(0x2701, pos.doGetShowBalance(""));
		assertEquals(0x2701, pos.doGetShowBalance("1.234"));
		assertEquals(0x2701, pos.doIcCardDataPwd("1.234", "251217", "120000"));
		assertEquals(0x2701, pos.doIcCardDataPwd("1.5", "2512", "120000"));
		// InitKey reports the same code in decimal, since 9985 is 0x2701.
		assertEquals(9985, InitKey.doSetTCK("ABC"));
	}

	@Test
	public void amountsReachTheReaderNormalised() {
		POSManage pos = open(BLUETOOTHMODE);
		pos.setDebugMode(true);
		// One data-less frame is queued for the trade, which is enough for doTrade to finish so
		// the sent packet can be checked.
		CardReader.setAnswer(0x02, 0x88, frame(0x02, 0x00, 0, ""));
		assertEquals(0, pos.doTrade("0012", 0, "", "", 30)); // leading zeros go, in cents
		// 0012 is sent as the length 02 followed by the ASCII digits of 12.
		assertTrue(sent().contains("0000023132"));
		assertEquals(0, pos.doGetShowBalance("12.34"));
		// The balance keeps its decimal point and is sent as the ASCII text of 12.34.
		assertTrue(sent().contains("31322E3334"));
		assertEquals(0, pos.doIcCardDataPwd(".5", "251217", "120000")); // 0.50
		// The amount arrives as the length 02 and the ASCII digits of 50, followed by the date. On
		// the next call, 12. becomes four digits, 1200.
		assertTrue(sent().contains("0235300625121712"));
		assertEquals(0, pos.doIcCardDataPwd("12.", "251217", "120000")); // 12.00
		assertTrue(sent().contains("04313230300625121712"));
		assertEquals(0, pos.setSleepTime("1E"));
		assertTrue(sent().contains("0911080002001E"));
	}

	@Test
	public void readerErrorIsTheResultAndLeavesGetters() {
		POSManage pos = open(BLUETOOTHMODE);
		// A reply frame with status 0x13 makes the command return 0x13 and leaves the getter at
		// 2711.
		CardReader.setAnswer(0x0a, 0x00, frame(0x0a, 0x00, 0x13, ""));
		assertEquals(0x13, pos.doGetUID());
		assertEquals("2711", pos.getUID());
		// For a trade, the error status comes in the terminal frame (subcmd 0x00) and is returned
		// the same way.
		CardReader.setAnswer(0x02, 0x88, frame(0x02, 0x00, 0x0A, ""));
		assertEquals(0x0A, pos.doTrade("100", 0, "123", "", 30));
		assertEquals("2711", pos.getTradeResultCardInfo());
	}

	@Test
	public void silentReaderTimesOut() {
		POSManage pos = open(BLUETOOTHMODE);
		// The command gets the default empty frame, but no card frame ever arrives, so waitUser(1)
		// ends with 9990.
		assertEquals(0, pos.doGetUID());
		assertEquals(9990, pos.waitUser(1)); // no card is presented
	}

	@Test
	public void audioLinkNeedsTheReaderAndSkipsItsEcho() {
		QPOSFsk audio = new QPOSFsk();
		// QPOSFsk is driven without POSManage, with an Event that ignores everything it receives.
		audio.setListener(app, new Event() {
			public void setEvent(int what, Object obj) {
			}
		});
		byte[] request = Packet.CompositionPacket(0x0a, 0x00, 8, null, 3);
		assertEquals(8196, audio.write(request, 2, 8, false)); // nothing in the jack
		audio.CancelListener();
		// After CancelListener the plug check no longer blocks writing, so the write reports 0.
		assertEquals(0, audio.write(request, 2, 8, false));
		new Codec().dataIn(request); // the microphone hears the request being played
		// What comes back is the request itself, and read drops it, returning an empty array.
		assertEquals(0, audio.read().length);
		audio.Close();
	}

	@Test
	public void closeLeavesTheLinkIdle() throws InterruptedException {
		final POSManage pos = open(BLUETOOTHMODE);
		// The next socket connect is held pending, so the command thread stays in the connecting
		// state until the link is closed.
		ShadowReaderSocket.holdNextConnect();
		Thread command = new Thread(new Runnable() {
			public void run() {
				pos.doGetUID();
			}
		});
		command.start();
		// Waits for state 8194, which the link reaches while the held connect is pending.
		while (POSManage.thePOS.getState() != 8194) {
			Thread.sleep(10);
		}
		pos.SetBlueToothAddress(ADDRESS); // closes the link while connecting
		command.join();
		// The pause lets the link post its final status. That status must be 8192, both after
		// closing mid-connect and after Close on a connected link.
		Thread.sleep(200);
		assertEquals("8192", last("status "));
		assertEquals(0, pos.doGetUID());
		pos.Close(); // while connected
		Thread.sleep(200);
		assertEquals("8192", last("status "));
	}

	@Test
	public void unknownSchemaIsRefused() {
		POSManage pos = POSManage.getInstance(FSKMODE);
		// An unknown name or a blank name is refused, and the profile stays default.
		assertFalse(pos.setCorporationSchema("nobody"));
		assertFalse(pos.setCorporationSchema(" "));
		assertEquals("default", pos.getCorporationSchema());
	}

	@Test
	public void bluetoothBroadcastsReachTheListener() {
		POSManage.getInstance(BLUETOOTHMODE).setListener(app, listener);
		// The unknown state 99 is reported the same way as TURNING_ON, as 7939.
		int[] states = { BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
				BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, 99 };
		for (int state : states) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		for (int bond : new int[] { BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED }) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED).putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "phone"));
		idle();
		// The expected mapping is ON 7936, TURNING_OFF 7937, OFF 7938 and discovery start 7682. A
		// found device gives 7940 plus a device event with its RSSI, then finish 7941, and bond
		// none, bonding and bonded 7942 to 7944. The new local name comes last.
		assertEquals(Arrays.asList("status 7939", "status 7936", "status 7937", "status 7938", "status 7939",
				"status 7682", "status 7940", "device " + ADDRESS + " -60", "status 7941", "status 7942",
				"status 7943", "status 7944", "name phone"), events);
	}

	@Test
	public void plugAndUnplugReachOnPlug() {
		open(FSKMODE);
		// The plug already announced by open and the repeated unplug produce no event, since only
		// changes reach onPlug.
		plug(true);
		plug(false);
		plug(false);
		plug(true);
		// A becoming-noisy broadcast counts as an unplug.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertEquals(Arrays.asList("plug true", "plug false", "plug true", "plug false"), events);
	}
}
