/*
 * Drives each public job of the library end to end under Robolectric, on the set-up from
 * ReaderLink. open() picks a mode and attaches the app listener, answer() loads CardReader with a
 * reply frame for one command, and each test then calls a do method and reads the matching getter.
 * A command with no loaded answer still gets an empty good frame, and the tests treat 0 as
 * success. POSManage is a singleton, so each test relies on ReaderLink.release destroying it and
 * restoring the DES key.
 */
package zenmeza.qpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import standin.CardReader;
import standin.ShadowReaderSocket;
import zenmeza.qpos.Controller.InitKey;
import zenmeza.qpos.Controller.POSManage;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.PosAudio.QposAudio.QPOSFsk;
import zenmeza.qpos.PosAudio.QposAudio.QPOSPsk;
import zenmeza.qpos.PosAudio.XAudio.XPOSAudio;
import zenmeza.qpos.PosBlueTooth.DeviceBean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenmeza.qpos.Controller.POSManage.BLUETOOTHMODE;
import static zenmeza.qpos.Controller.POSManage.FSKMODE;
import static zenmeza.qpos.Controller.POSManage.PSKMODE;
import static zenmeza.qpos.Controller.POSManage.XAUDIOHMODE;

/** One test for each job the library offers, through the library as an app calls it. */
public class JobsTest extends ReaderLink {
	/** Trade card data: card, PIN block, 44 field, 55 field, MAC, four trailing bytes. */
	static final String CARD = "08" + "6225880112345678" + "112233445566778899AABBCC" + "02" + "4142"
			+ "03" + "9F2601" + "0102030405060708" + "00000000";
	/** Terminal data: product number, then the terminal number after two leading bytes. */
	static final String TERMINAL = "5150313233343536" + "0000" + "3132333435363738";

	@Test
	public void modes() {
		// Each iteration creates a fresh singleton for the mode. Destroy must clear it, so the
		// no-argument getInstance returns null before the next mode starts.
		for (int mode : new int[] { FSKMODE, PSKMODE, XAUDIOHMODE, BLUETOOTHMODE }) {
			POSManage pos = POSManage.getInstance(mode);
			assertEquals(mode, pos.getMode());
			assertSame(pos, POSManage.getInstance());
			pos.Destroy();
			assertNull(POSManage.getInstance());
		}
		POSManage pos = open(FSKMODE);
		assertEquals("1.4.2", pos.getSDKVersion());
		// Switching to the mode already in use is refused; switching to another mode succeeds, and
		// getMode then reports it.
		assertFalse(pos.changeReader(FSKMODE));
		assertTrue(pos.changeReader(XAUDIOHMODE));
		assertEquals(XAUDIOHMODE, pos.getMode());
		// The reader is announced again for the newly chosen link before that link is used.
		plug(true);
		answer(0x0a, 0x00, "0102");
		assertEquals(0, pos.doGetUID());
		assertEquals("0102", pos.getUID());
		pos.Close();
	}

	@Test
	public void events() {
		POSManage pos = open(FSKMODE);
		pos.setDebugMode(true);
		// No answer is loaded for 0x0a 0x00, so CardReader replies with a good frame that carries
		// no data. That empty frame is what the receive event below records.
		assertEquals(0, pos.doGetUID());
		assertTrue(sent().startsWith("4D000A000A00080000")); // header, cmd, delay, no data, MAC, CRC
		// Opening the audio link delivered a plug event, and each command reports its connect and
		// communication timings to the listener.
		assertTrue(events.contains("plug true"));
		assertTrue(events.contains("receive " + util.byteArray2Hex(frame(0x0a, 0x00, 0, ""))));
		assertTrue(events.contains("conn") && events.contains("comm"));
		// CancelListener detaches the app listener. After it, neither the unplug broadcast nor the
		// command produces an event, and the unplug does not stop the command.
		pos.CancelListener();
		events.clear();
		plug(false);
		assertEquals(0, pos.doGetUID()); // works on, telling no one
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void phoneBluetooth() {
		POSManage pos = POSManage.getInstance(BLUETOOTHMODE);
		pos.setListener(app, listener);
		// Under Robolectric the adapter starts disabled, so it is OpenBT that turns it on.
		assertFalse(pos.isBTEnabled());
		assertTrue(pos.OpenBT());
		assertTrue(pos.isBTEnabled());
		assertEquals(Integer.MIN_VALUE, pos.getLocalBTDevice().getBondState());
		assertTrue(pos.startBTDiscovery());
		assertTrue(pos.isBTDiscovering());
		assertTrue(pos.cancelBTDiscovery());
		assertFalse(pos.isBTDiscovering());
		// The shadow adapter is made to list this device as bonded, so getBTBondedDevices returns
		// it as a DeviceBean and removeBonded can find it.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setCreatedBond(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		DeviceBean bonded = pos.getBTBondedDevices().get(0);
		assertEquals(ADDRESS, bonded.getAddress());
		assertEquals(BluetoothDevice.BOND_BONDED, bonded.getBondState());
		assertTrue(pos.removeBonded(ADDRESS));
		// A string that is not a Bluetooth address gives false.
		assertFalse(pos.removeBonded("not an address"));
		assertTrue(pos.removeAllBonded());
		pos.setBTAccept(true);
		pos.setBTAccept(false);
		assertFalse(pos.setConnectTimer(0));
		assertTrue(pos.setConnectTimer(30));
		// Setting the address does not connect by itself. The first command opens the link, and
		// only then does isConnected turn true.
		assertTrue(pos.SetBlueToothAddress(ADDRESS));
		assertFalse(pos.isConnected());
		assertEquals(0, pos.doGetUID());
		assertTrue(pos.isConnected());
		assertTrue(pos.closeBT());
		assertFalse(pos.isBTEnabled());
		// Status posts reach the listener only when the main looper runs, so idle has to come
		// before the event checks.
		idle();
		assertTrue(events.contains("status 8193")); // listening while accepting
		assertTrue(events.contains("status 8195"));
	}

	@Test
	public void bluetoothLink() throws InterruptedException {
		POSManage pos = open(BLUETOOTHMODE);
		answer(0x0a, 0x00, "A1B2C3D4");
		assertEquals(0, pos.doGetUID());
		assertEquals("A1B2C3D4", pos.getUID());
		assertTrue(pos.isConnected());
		// ShadowReaderSocket closes the reader's side of the socket. The loop then polls every 20
		// ms, up to 100 times (about 2 seconds), for the library to notice the link has ended.
		ShadowReaderSocket.hangUp();
		for (int i = 0; i < 100 && pos.isConnected(); i++) {
			Thread.sleep(20);
		}
		assertFalse(pos.isConnected()); // the reader ended the link
		assertEquals(0, pos.doGetUID()); // and is called again
	}

	@Test
	public void fskLink() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A known volume is set first, so the check after Close can tell whether the app's setting
		// survives the session.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		POSManage pos = POSManage.getInstance(FSKMODE);
		pos.setListener(app, listener);
		// thePOS exposes the link object, which lets the test check the mode's concrete class.
		assertTrue(POSManage.thePOS instanceof QPOSFsk);
		answer(0x0a, 0x02, "0203");
		// The reader has been in the jack since plugReader, but no plug broadcast has been sent
		// yet. The library therefore still treats the jack as empty and returns 8196, including
		// for getMacData.
		assertEquals(8196, pos.doGetCPU1Version()); // nothing in the jack yet
		assertEquals(8196, pos.getMacData(util.StringToAscii("1234")));
		plug(true);
		assertEquals(0, pos.doGetCPU1Version());
		assertEquals("0203", pos.getCPU1Version());
		pos.Close();
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // as the app had it
	}

	@Test
	public void pskLink() {
		POSManage pos = open(PSKMODE);
		assertTrue(POSManage.thePOS instanceof QPOSPsk);
		answer(0x0a, 0x00, "0A0B");
		assertEquals(0, pos.doGetUID());
		assertEquals("0A0B", pos.getUID());
		// After the unplug broadcast, the same command returns 8196 instead of reaching the
		// reader.
		plug(false);
		assertEquals(8196, pos.doGetUID());
	}

	@Test
	public void fourPinLink() {
		POSManage pos = open(XAUDIOHMODE);
		answer(0x02, 0x08, CARD); // this reader answers the trade with the card at once
		assertEquals(0, pos.doTrade("100", 0, "123", "", 30));
		assertEquals(0, pos.waitUser(30));
		// The card info keeps the leading length byte 08 together with the 8 card bytes that
		// follow it in CARD.
		assertEquals("086225880112345678", pos.getTradeResultCardInfo());
		assertEquals("0102030405060708", pos.getTradeResultMacString());
		assertEquals(0, pos.giveup());
		// Reading the link directly yields the same frame that CardReader answered the trade with.
		assertArrayEquals(frame(0x02, 0x08, 0, CARD), ((XPOSAudio) POSManage.thePOS).read());
	}

	@Test
	public void identity() {
		POSManage pos = open(FSKMODE);
		// The CPU0 answer is ASCII hex and is returned as text. The CPU1 and UID answers come back
		// as the raw hex of their data.
		answer(0x0a, 0x00, "0102030405060708");
		answer(0x0a, 0x01, util.StringToAscii("V1.2.3"));
		answer(0x0a, 0x02, "0203");
		answer(0x02, 0x00, TERMINAL);
		assertEquals(0, pos.doGetUID());
		assertEquals(0, pos.doGetCPU0Version());
		assertEquals(0, pos.doGetCPU1Version());
		assertEquals(0, pos.doGetTerminalID());
		assertEquals("0102030405060708", pos.getUID());
		assertEquals("V1.2.3", pos.getCPU0Version());
		assertEquals("0203", pos.getCPU1Version());
		// TERMINAL splits into 8 bytes of product number, 2 skipped bytes and 8 bytes of terminal
		// number. The getters return the first and last parts as hex.
		assertEquals("5150313233343536", pos.getTerminalIDPid());
		assertEquals("3132333435363738", pos.getTerminalIDTid());
	}

	@Test
	public void selfTests() {
		POSManage pos = open(FSKMODE);
		// The swipe and IC-card answers start with a length byte. For example, 03 announces the
		// three bytes AABBCC, which getSwipeTest returns without the length.
		answer(0x07, 0xFF, "03AABBCC");
		answer(0x07, 0xFC, "02DDEE");
		assertEquals(0, pos.TestComm(true, util.HexStringToByteArray("0A00080000"), 2));
		// The tests with no loaded answer still succeed on CardReader's empty good frame.
		assertEquals(0, pos.multiplePackageTest());
		assertEquals(0, pos.giveupTest());
		assertEquals(0, pos.doSwitchScreenTest());
		assertEquals(0, pos.doKeyboardTest());
		assertEquals(0, pos.doSwipeTest());
		assertEquals("AABBCC", pos.getSwipeTest());
		assertEquals(0, pos.doICCardTest());
		assertEquals("DDEE", pos.getICCardTest());
	}

	@Test
	public void signInAndKeys() {
		POSManage pos = open(PSKMODE);
		// key48 is 48 hex characters, which is 24 bytes. The other calls take 32- or 16-character
		// prefixes of it, the lengths those calls accept.
		String key48 = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
		assertEquals(0, pos.doSignIn("0102"));
		assertEquals(0, pos.doSignIn(key48, key48, key48));
		assertEquals(0, pos.doWriteKey(key48.substring(0, 32), key48.substring(0, 16)));
		assertEquals(0, pos.doTransferKey(key48.substring(0, 32)));
		assertEquals(0, pos.changeKey("11", "22", "33"));
		// A 256-byte security command is accepted; RulesTest shows a 128-byte one being refused.
		assertEquals(0, pos.doSecurityCommand(new byte[256]));
		assertEquals(0, pos.doSecurityCommandStatus());
		// After the MAC key is changed to a 16-byte key, the following sign-in still succeeds.
		// release restores the default key afterwards.
		assertTrue(pos.setDesKey(util.HexStringToByteArray(key48.substring(0, 32))));
		assertEquals(0, pos.doSignIn("0102"));
	}

	@Test
	public void settingsAndPower() {
		POSManage pos = open(BLUETOOTHMODE);
		// The sleep time is a two-character hex string and the balance is a decimal amount;
		// RulesTest covers the forms that are refused.
		assertEquals(0, pos.setSleepTime("0A"));
		assertEquals(0, pos.doGetShowBalance("12.34"));
		assertEquals(0, pos.powerOff());
	}

	@Test
	public void trade() {
		POSManage pos = open(BLUETOOTHMODE);
		pos.setDebugMode(true);
		// Two frames are queued for 0x02 0x88: first a terminal-ID reply, then the card reply.
		// doTradeUnit therefore fills the terminal getters before waitUser reads the card.
		CardReader.setAnswer(0x02, 0x88, frame(0x02, 0x00, 0, TERMINAL), frame(0x02, 0x88, 0, CARD));
		assertEquals(0, pos.doTradeUnit("100", 0, "123", "", 30));
		assertEquals("5150313233343536", pos.getTerminalIDPid());
		assertEquals(0, pos.waitUser(30));
		assertEquals("086225880112345678", pos.getTradeResultCardInfo());
		// These fields follow CARD's layout: a 12-byte PIN block, then the 44 field and the 55
		// field, each behind a length byte (02 and 03), and finally the 8-byte MAC.
		assertEquals("112233445566778899AABBCC", pos.getTradeResultCardPwd());
		assertEquals("0102030405060708", pos.getTradeResultMacString());
		assertEquals("4142", pos.getPBOCTradeMessage());
		assertEquals("9F2601", pos.getPBOCTradeNo55());
		// type, random "123", amount "100" in cents, no extra
		assertTrue(sent().startsWith("4D00140002881E000A00033132330331303000"));
		// The repeated trade uses subcmd 0x89 and type 1, and gets its own two queued frames.
		CardReader.setAnswer(0x02, 0x89, frame(0x02, 0x00, 0, TERMINAL), frame(0x02, 0x89, 0, CARD));
		assertEquals(0, pos.doAgainTradeUnit("0250", 1, "123", "", 30));
		assertEquals(0, pos.waitUser(30));
		assertEquals("086225880112345678", pos.getTradeResultCardInfo());
		assertEquals(0, pos.giveup());
	}

	@Test
	public void unionPayIcCard() {
		POSManage pos = open(BLUETOOTHMODE);
		// Every answer here except the reversal flag starts with a length byte that the getter
		// strips. For example, 06 announces the six balance bytes 000000001000.
		answer(0x07, 0x00, "03AABBCC");
		answer(0x07, 0x01, "01");
		// The data-with-PIN answer is 02 followed by the two-byte 55 field 9F26, then 08 followed
		// by the eight-byte PIN block.
		answer(0x07, 0x02, "029F26081122334455667788");
		answer(0x07, 0x03, "02ABCD");
		answer(0x07, 0x04, "06000000001000");
		// 01 EE is the one-byte 55 field, followed by 08 and the eight card-number bytes.
		answer(0x07, 0x05, "01EE086225880112345678");
		assertEquals(0, pos.doBankIcCardReversalInfo());
		assertEquals("AABBCC", pos.getBankIcCardReversalInfo());
		assertEquals(0, pos.dorw_BankIcCardReversalFlag(true));
		assertEquals("01", pos.getrw_BankIcCardReversalFlag());
		// The amount has at most two decimal places; the date and the time are six digits each.
		assertEquals(0, pos.doIcCardDataPwd("12.3", "251217", "120000"));
		assertEquals("9F26", pos.getIcCardDataPwd55());
		assertEquals("1122334455667788", pos.getIcCardDataPwdPin());
		assertEquals(0, pos.doBankIcCardScript("9F2701"));
		assertEquals("ABCD", pos.getBankIcCardScript());
		assertEquals(0, pos.doBankIcCardBalance());
		assertEquals("000000001000", pos.getBankIcCardBalance());
		assertEquals(0, pos.doIcCardNum());
		assertEquals("6225880112345678", pos.getIcCardNum());
		assertEquals("EE", pos.getIcCardNumNo55());
	}

	@Test
	public void printingTerminal() {
		POSManage pos = open(BLUETOOTHMODE);
		pos.setDebugMode(true);
		// The card-number answer is the length 0x10 followed by sixteen bytes of ASCII digits, and
		// it is returned as text.
		answer(0x02, 0x88, "10" + util.StringToAscii("6225880112345678"));
		assertEquals(0, pos.doGetCardNum());
		assertEquals("6225880112345678", pos.getCardNum());
		// nodata55 is 20 bytes, matching the 14 length byte in front of it. It holds the 5A tag,
		// 08 and 8 card bytes, 2 zero bytes, three single bytes, then 04 and 4 track bytes.
		String nodata55 = "5A" + "08" + "6225880112345678" + "0000" + "01" + "01" + "00" + "04" + "AABBCCDD";
		// The answer holds an 8-byte PIN cipher, two empty track lengths (00 00) and a 55 field
		// behind a two-byte length. Then come the 20-byte nodata55 and a 4-byte date field whose
		// last two bytes give 2712.
		answer(0x02, 0x08, "08" + "0102030405060708" + "00" + "00" + "0003" + "9F2601" + "14" + nodata55
				+ "04" + "00002712");
		assertEquals(0, pos.doTrade("100"));
		assertEquals("0102030405060708", pos.getPinCipher());
		// Both track lengths are zero, so there is no encrypted track data and the getter returns
		// null.
		assertNull(pos.getCardEncTrackData());
		assertEquals("9F2601", pos.getIcCardData55());
		assertEquals("6225880112345678", pos.getIcCardNumber());
		assertEquals("001", pos.getIcCardSerialNum());
		assertEquals("AABBCCDD", pos.getIcCardEncTrack2Data());
		assertEquals("2712", pos.getExpiryDate());
		// This answer has two tracks of 4 and 3 bytes. Each is returned as its hex minus the final
		// character, so 11223340 gives 1122334. With no date field present, the expiry reads 0000.
		answer(0x02, 0x08, "08" + "0102030405060708" + "04" + "11223340" + "03" + "556670");
		assertEquals(0, pos.doTrade("100"));
		assertEquals(Arrays.asList("1122334", "55667"), Arrays.asList(pos.getCardEncTrackData()));
		assertEquals("0000", pos.getExpiryDate());
		answer(0x02, 0x0a, "04AABBCCDD");
		assertEquals(0, pos.getMacData(util.StringToAscii("1234")));
		assertEquals("AABBCCDD", pos.getMac());
		// doPrint takes exactly 33 lines (RulesTest refuses 32), and lines left unset stay null.
		String[] lines = new String[33];
		lines[0] = "中";
		assertEquals(0, pos.doPrint(lines));
		assertTrue(sent().contains("0003D6D000")); // line 0: "中" in GBK
	}

	@Test
	public void companyProfiles() {
		POSManage pos = POSManage.getInstance(FSKMODE);
		// Only the default company profile exists, and selecting it is accepted.
		assertEquals(Collections.singletonList("default"), pos.getCorporationList());
		assertTrue(pos.setCorporationSchema("default"));
		assertEquals("default", pos.getCorporationSchema());
	}

	@Test
	public void keyInitialisation() {
		open(BLUETOOTHMODE);
		// The answer is 22 zero bytes followed by the 128 bytes 00 to 7F. The terminal public key
		// is everything after the first 44 hex characters.
		StringBuilder key = new StringBuilder("00000000000000000000000000000000000000000000");
		for (int i = 0; i < 128; i++) {
			key.append(String.format("%02X", i));
		}
		answer(0x0B, 0x01, key.toString());
		assertEquals(0, InitKey.doPKIInitConf("0102"));
		assertEquals(key.substring(44), InitKey.getTerminalPublicKey());
		// The remaining initialisation steps get CardReader's empty good frame and report 0.
		assertEquals(0, InitKey.doSetTCK("0102"));
		assertEquals(0, InitKey.doSetServerPubKey("0102"));
		assertEquals(0, InitKey.doSetPINKEY("0102"));
		assertEquals(0, InitKey.doSetMACKEY("0102"));
		assertEquals(0, InitKey.doSetTerminal("0102"));
		assertEquals(0, InitKey.doSetBANKID("0102"));
		assertEquals(0, InitKey.doSetPSAMid("0102"));
		assertEquals(0, InitKey.doSetWorkMode("01"));
		assertEquals(0, InitKey.doTwoBoot());
	}

	@Test
	public void debugLogging() {
		POSManage pos = open(BLUETOOTHMODE);
		File log = new File(app.getFilesDir(), "POS2SDK.log");
		// Debug mode writes both the log file in the app's files directory and Android log entries
		// tagged POS2SDK.
		pos.setDebugMode(true);
		assertEquals(0, pos.doGetUID());
		assertTrue(log.length() > 0);
		assertFalse(ShadowLog.getLogsForTag("POS2SDK").isEmpty());
		// With debug mode off, the next command does not create the deleted log file again.
		pos.setDebugMode(false);
		assertTrue(log.delete());
		assertEquals(0, pos.doGetUID());
		assertFalse(log.exists());
	}
}
