package com.brivotro.www.aromashooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every device job, through AromaShooter as its callers use it, against the device stand-in of
 * stubs/ on a pseudo-terminal of the tests' own (so a stand-in at /dev/ttyUSB0 is left alone).
 */
public class AromaShooterTest {
	private static final String ID = "100AS00123";
	private static final String PORT = new File("target/ttyAromaShooterTest").getAbsolutePath();
	private static final String NO_AROMA_SHOOTER = "/dev/ttyNoAromaShooter";
	/** The lines the stand-in prints, one for each thing the device does. */
	private static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
	private static Process standIn;
	private AromaShooter shooter;

	@BeforeClass
	public static void startStandIn() throws IOException {
		// RXTX lists only ttyS*, ttyUSB*, ... by itself; this makes it list the tests' port too.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
		standIn = new ProcessBuilder("socat", "PTY,link=" + PORT + ",raw,echo=0",
				"EXEC:" + System.getProperty("java.home") + "/bin/java stubs/DeviceStandIn.java " + ID).start();
		final BufferedReader err = new BufferedReader(new InputStreamReader(standIn.getErrorStream()));
		// The library waits only about a second for a reply, so nothing may query the stand-in before it reads.
		String line;
		while ((line = err.readLine()) != null && !line.endsWith(" reading")) {
			System.err.println(line);
		}
		assertNotNull("the stand-in did not start", line);
		final Thread reader = new Thread(() -> err.lines().forEach(printed::add));
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	@After
	public void disconnect() throws InterruptedException {
		if (shooter != null) {
			shooter.disconnect();
			printedUntilStop();
		}
	}

	private static String next() throws InterruptedException {
		return printed.poll(5, TimeUnit.SECONDS);
	}

	/** What the stand-in printed before its next "stop all". */
	private static List<String> printedUntilStop() throws InterruptedException {
		final List<String> lines = new ArrayList<>();
		String line;
		while (!"stop all".equals(line = next())) {
			assertNotNull("the stand-in printed no stop all", line);
			lines.add(line);
		}
		return lines;
	}

	private List<String> blowsBeforeStop() throws InterruptedException {
		shooter.stopBlowing();
		return printedUntilStop();
	}

	@Test
	public void discoverUsbFindsTheStandIn() {
		assertTrue(AromaShooter.discoverConnectedAromaShooterUSB().contains(PORT));
	}

	@Test
	public void discoverRs485FindsOnlyItsProductId() {
		assertEquals(PORT, AromaShooter.discoverConnectedAromaShooterRS485(ID));
		assertEquals("", AromaShooter.discoverConnectedAromaShooterRS485("100AS99999"));
	}

	@Test
	public void isAromaShooterAsksTheDevice() {
		assertTrue(AromaShooter.isAromaShooterUSB(PORT));
		assertTrue(AromaShooter.isAromaShooterRS485(ID, PORT));
		assertFalse(AromaShooter.isAromaShooter("100AS99999", PORT));
		assertFalse(AromaShooter.isAromaShooterUSB(NO_AROMA_SHOOTER));
	}

	@Test
	public void connectUsbReadsVersionAndId() {
		shooter = new AromaShooter(PORT);
		assertEquals(PORT, shooter.getPortName());
		assertEquals("100", shooter.getVersion());
		assertEquals(ID, shooter.getId());
	}

	@Test
	public void connectRs485AndBlowThroughTheProductId() throws InterruptedException {
		shooter = new AromaShooter(ID, PORT);
		shooter.blow(ID, 1000, 0.0, 1);
		assertEquals(Arrays.asList("port 1 blows 1000 ms"), blowsBeforeStop());
	}

	@Test
	public void connectingRefusesWhatIsNoAromaShooter() {
		assertThrows(IllegalArgumentException.class, () -> new AromaShooter(null));
		assertThrows(IllegalArgumentException.class, () -> new AromaShooter(ID, null));
		assertThrows(IllegalArgumentException.class, () -> new AromaShooter(NO_AROMA_SHOOTER));
		assertThrows(IllegalArgumentException.class, () -> new AromaShooter("100AS99999", PORT));
		assertThrows(IllegalArgumentException.class, () -> new AromaShooter("100AS0012", PORT));
	}

	@Test
	public void blowRunsTheBoosterWhenSpeedIsAboveZero() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		shooter.blow("", 1000, 0.5, 1, 2);
		assertEquals(Arrays.asList("port 7 blows 1000 ms", "port 2 blows 1000 ms", "port 1 blows 1000 ms"), blowsBeforeStop());
	}

	@Test
	public void blowDropsBadPortsAndDurations() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		shooter.blow("", 1000, 0.0, 0, 3, 7, 9);
		shooter.blow("", 0, 0.5, 1);
		shooter.blow("", 0, 1.0, 0.5, 1);
		assertEquals(Arrays.asList("port 3 blows 1000 ms"), blowsBeforeStop());
	}

	@Test
	public void blowAtDensitySplitsIntoUnitBlowsWithTheBoosterBetween() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		// 1000 ms at density 1: one 501 ms unit (sent as 500 ms), then the booster for the 499 ms left.
		shooter.blow("", 1000, 1.0, 0.5, 2);
		Thread.sleep(1500);
		assertEquals(Arrays.asList("port 2 blows 500 ms", "port 7 blows 500 ms"), blowsBeforeStop());
	}

	@Test
	public void blowAtDensityAtFullSpeedOrShortIntervals() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		// At full speed the density doubles and the booster runs for the whole term, not between:
		// 2000 ms at density 0.3 gives two 600 ms units, 1000 ms apart.
		shooter.blow("", 2000, 0.3, 1.0, 3);
		Thread.sleep(2500);
		assertEquals(Arrays.asList("port 7 blows 2000 ms", "port 3 blows 600 ms", "port 3 blows 600 ms"), blowsBeforeStop());
		// 600 ms at density 1 leaves a 99 ms interval: one blow for the whole term instead.
		shooter.blow("", 600, 1.0, 0.5, 4);
		Thread.sleep(1000);
		assertEquals(Arrays.asList("port 4 blows 600 ms"), blowsBeforeStop());
	}

	@Test
	public void boostRunsTheBoosterAlone() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		shooter.boost("", 2000);
		assertEquals(Arrays.asList("port 7 blows 2000 ms"), blowsBeforeStop());
	}

	@Test
	public void changeFanStateSwitchesTheFan() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		shooter.changeFanState(AromaShooter.FAN_STATE_ON);
		shooter.changeFanState(AromaShooter.FAN_STATE_OFF);
		assertEquals(Arrays.asList("fan on", "fan off"), blowsBeforeStop());
	}

	@Test
	public void stopBlowingEndsDensityThreads() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		// 5000 ms at density 0.5: four 625 ms unit blows, with the booster in the 625 ms between.
		shooter.blow("", 5000, 0.5, 0.5, 1);
		assertEquals("port 1 blows 600 ms", next());
		assertEquals(Collections.emptyList(), blowsBeforeStop());
		Thread.sleep(1500);
		assertNull(printed.poll());
	}

	@Test
	public void isAvailableUntilTheDeviceIsGone() throws Exception {
		final AromaShooter gone = new AromaShooter(PORT);
		assertTrue(gone.isAvailable());
		try {
			standIn.destroyForcibly().waitFor(); // the device is unplugged
			assertFalse(gone.isAvailable());
			gone.disconnect(); // nothing is left to free
		} finally {
			startStandIn();
		}
	}

	@Test
	public void disconnectStopsAndFreesThePort() throws InterruptedException {
		shooter = new AromaShooter(PORT);
		assertFalse(AromaShooter.isAromaShooterUSB(PORT)); // a port in use is passed over
		shooter.disconnect();
		assertEquals(Collections.emptyList(), printedUntilStop());
		shooter = new AromaShooter(PORT);
	}

	/** Runs testNRJavaSerial for the test below, since it ends its JVM. */
	public static void main(String[] args) {
		AromaShooter.testNRJavaSerial();
	}

	@Test
	public void testNRJavaSerialLoadsTheLibrary() throws Exception {
		final Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), AromaShooterTest.class.getName())
				.redirectErrorStream(true).start();
		final String output = new BufferedReader(new InputStreamReader(java.getInputStream()))
				.lines().collect(Collectors.joining("\n"));
		assertEquals(0, java.waitFor());
		// It sees /dev/ttyUSB0 only where one is there, and says so otherwise.
		assertTrue(output, output.startsWith("Starting Test..")
				&& (output.contains("Port name: /dev/ttyUSB0") || output.contains("gnu.io.NoSuchPortException")));
	}
}
