package com.brivotro.www.aromashooter;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The command frames, built with no device.
 */
public class CommandFrameTest {
	private static String text(byte[] frame) {
		return new String(frame, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void usbFrameForPort1() {
		// STX, status "00", ID "12", 'W', IDD '0' (port 1), AC '1', 10 units of 100 ms, ETX, check code 0x6C.
		assertEquals("\u000200" + "12W01" + "00010" + "\u0003\u006C", text(AromaShooter.constructUSBCommand(1000, 1)));
	}

	@Test
	public void durationIsRoundedTo100MilliSecUnitsAndCappedAt10Sec() {
		// 1250 ms rounds to 13 units; port 7 is IDD '6'; check code 0x6A + 6+1+0+0+0+1+3 = 0x75.
		assertEquals("\u000200" + "12W61" + "00013" + "\u0003\u0075", text(AromaShooter.constructUSBCommand(1250, 7)));
		assertEquals("00100", text(AromaShooter.constructUSBCommand(20000, 1)).substring(8, 13));
		assertEquals("00100", text(AromaShooter.constructRS485Command("100AS00123", 20000, 1)).substring(18, 23));
	}

	@Test
	public void severalPortsGiveOneFrameEach() {
		assertEquals(text(AromaShooter.constructUSBCommand(1000, 1)) + text(AromaShooter.constructUSBCommand(1000, 3)),
				text(AromaShooter.constructUSBCommand(1000, 1, 3)));
	}

	@Test
	public void rs485FrameCarriesTheProductId() {
		// Port 2 is IDD '1'; the check code is the 8-bit sum of bytes 1 to 22, 0x89.
		assertEquals("\u000200" + "22W" + "100AS00123" + "11" + "00010" + "\u0003\u0089",
				text(AromaShooter.constructRS485Command("100AS00123", 1000, 2)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rs485ProductIdMustBe10Characters() {
		AromaShooter.constructRS485Command("100AS0012", 1000, 1);
	}
}
