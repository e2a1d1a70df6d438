/*
 * Exercises Packet's static framing directly, with no reader involved. It covers building a
 * request, checking its length fields and its CRC, XOR or DES-MAC check, and reading the status,
 * data length and data out of a reply. The DES key behind the MAC is shared static state, so the
 * default key is restored after every test.
 */
package zenmeza.qpos;

import org.junit.After;
import org.junit.Test;

import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.Controller.StatusCode;
import zenmeza.qpos.Controller.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The packet protocol, and the rules of its check modes and length fields. */
public class PacketTest {
	/**
	 * VerifyValid returns its status as the minimal big-endian bytes that IntToHex produces, so
	 * success and the failure codes are compared as arrays.
	 */
	private static final byte[] OK = util.IntToHex(StatusCode.SUCCESS);

	@After
	public void restoreKey() {
		Packet.setDesKey(util.HexStringToByteArray("8888888888888888"));
	}

	@Test
	public void packetProtocol() {
		byte[] packet = Packet.CompositionPacket(0x0a, 0x00, 8, util.HexStringToByteArray("0102"), Packet.CRC_Verify);
		assertEquals("4D0008000A000800020102", util.byteArray2Hex(packet).substring(0, 22));
		assertTrue(Packet.ValidLength(packet));
		assertArrayEquals(OK, Packet.VerifyValid(packet, Packet.CRC_Verify));
		assertArrayEquals(new byte[] { 0x0a, 0x00 }, Packet.Command(packet));
		assertEquals(2, Packet.getDataFieldLength(packet));
		byte[] param = util.HexStringToByteArray("0A000800");
		// When no framing is requested, the parameter array comes back as the same object; when
		// framing is requested, a header is added in front of it.
		assertSame(param, Packet.CompositionPacket(false, param, Packet.CRC_Verify));
		assertEquals("4D0005000A000800", util.byteArray2Hex(Packet.CompositionPacket(true, param, Packet.XOR_Verify)).substring(0, 16));

		// This reply has status 0x13 and four data bytes, 03AABBCC. The offsets below count from
		// the start of the data field, except getDateLength and getData, which take absolute
		// indices; index 8 is the low data-length byte.
		byte[] reply = util.HexStringToByteArray("4D000B000A00130004" + "03AABBCC" + "00");
		assertEquals(0x13, Packet.getPacketStatus(reply));
		// getPacketData reads data byte 0, which is 03. The skip helpers first pass over 1 data
		// byte, so 3 bytes give AABBCC and 2 bytes read as an int give 0xAABB.
		assertEquals(3, Packet.getPacketData(reply, 0));
		assertArrayEquals(util.HexStringToByteArray("AABBCC"), Packet.getSkipHEADEROPCODE(reply, 1, 3));
		assertEquals(0xAABB, Packet.getSkipHEADEROPCODEDateLength(reply, 1, 2));
		assertEquals(4, Packet.getDateLength(reply, 8, 1));
		assertArrayEquals(util.HexStringToByteArray("03AA"), Packet.getData(reply, 9, 2));
		// Asking for 4 bytes after skipping 1 runs past the 4-byte data field, so the length-error
		// status is returned instead.
		assertArrayEquals(util.IntToHex(StatusCode.RECEIVE_DATA_LENGTH_ERROR), Packet.getSkipHEADEROPCODE(reply, 1, 4));
	}

	@Test
	public void eachCheckModeVerifiesAndADamagedByteFails() {
		int[] modes = { Packet.CRC_Verify, Packet.XOR_Verify, Packet.MAC_CRC_Verify };
		int[] failures = { StatusCode.RECEIVE_CRC_FAILURE, StatusCode.RECEIVE_XOR_FAILURE, StatusCode.RECEIVE_MAC_FAILURE };
		for (int i = 0; i < modes.length; i++) {
			byte[] packet = Packet.CompositionPacket(0x0d, 0x0f, 8, util.HexStringToByteArray("01020304"), modes[i]);
			assertArrayEquals(OK, Packet.VerifyValid(packet, modes[i]));
			// Flipping one bit at index 10, inside the data, must make each mode report its own
			// failure code.
			packet[10] ^= 0x01;
			assertArrayEquals(util.IntToHex(failures[i]), Packet.VerifyValid(packet, modes[i]));
		}
		byte[] packet = Packet.CompositionPacket(0x0d, 0x0f, 8, null, Packet.MAC_CRC_Verify);
		packet[packet.length - 1] ^= 0x01; // MAC intact, CRC damaged
		assertArrayEquals(util.IntToHex(StatusCode.RECEIVE_CRC_FAILURE), Packet.VerifyValid(packet, Packet.MAC_CRC_Verify));
	}

	@Test
	public void macFollowsTheDesKey() {
		byte[] underDefault = Packet.CompositionPacket(0x0a, 0x00, 8, null, Packet.MAC_CRC_Verify);
		// Changing the key changes the MAC, so a packet built under the default key no longer
		// verifies.
		assertTrue(Packet.setDesKey(util.HexStringToByteArray("0123456789ABCDEF")));
		byte[] under8 = Packet.CompositionPacket(0x0a, 0x00, 8, null, Packet.MAC_CRC_Verify);
		assertFalse(util.byteArray2Hex(under8).equals(util.byteArray2Hex(underDefault)));
		assertArrayEquals(util.IntToHex(StatusCode.RECEIVE_MAC_FAILURE), Packet.VerifyValid(underDefault, Packet.MAC_CRC_Verify));
		// a 16-byte key is folded: its halves XORed give the 8-byte key
		assertTrue(Packet.setDesKey(util.HexStringToByteArray("00000000000000000123456789ABCDEF")));
		assertArrayEquals(under8, Packet.CompositionPacket(0x0a, 0x00, 8, null, Packet.MAC_CRC_Verify));
		// A 5-byte key or a null key is refused and leaves the current key in place, as the last
		// assertion shows.
		assertFalse(Packet.setDesKey(new byte[5]));
		assertFalse(Packet.setDesKey(null));
		assertArrayEquals(under8, Packet.CompositionPacket(0x0a, 0x00, 8, null, Packet.MAC_CRC_Verify));
	}

	@Test
	public void validLengthRefusesBadFrames() {
		byte[] packet = Packet.CompositionPacket(0x0a, 0x00, 8, util.HexStringToByteArray("0102"), Packet.CRC_Verify);
		byte[] header = packet.clone();
		// Each copy breaks one rule: a wrong header byte, a 7-byte frame, a length field one too
		// large, or a data-length byte that disagrees with the data present.
		header[0] = 0x4E;
		assertFalse(Packet.ValidLength(header));
		assertFalse(Packet.ValidLength(util.HexStringToByteArray("4D0004000A0000")));
		byte[] length = packet.clone();
		length[2]++;
		assertFalse(Packet.ValidLength(length));
		byte[] dataLength = packet.clone();
		dataLength[8] = 0x09;
		assertFalse(Packet.ValidLength(dataLength));
		// When the data-length field disagrees with the data, getDataFieldLength reports 0 rather
		// than the claimed 9.
		assertEquals(0, Packet.getDataFieldLength(dataLength));
	}
}
