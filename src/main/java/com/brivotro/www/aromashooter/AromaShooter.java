package com.brivotro.www.aromashooter;

import gnu.io.CommPortIdentifier;
import gnu.io.NRSerialPort;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * Methods to enable and disable blowers are asynchronous. That is, return immediately after sending command
 * to the AromaShooter.
 */
public final class AromaShooter {
	public static final boolean FAN_STATE_ON = true;
	public static final boolean FAN_STATE_OFF = !FAN_STATE_ON;
	
	public static final double BLOWING_SPEED_MIN = 0.0f;
	public static final double BLOWING_SPEED_MAX = 1.0f;
		
	private static final int BOOSTER_PORT_NUM = 7;
	
	private static final int MAX_DURATION_MILLI_SEC = 10000;//10sec
	/**
	 * Minimum length of one unit blow in the density-based blow.
	 */
	private static final int BASIC_UNIT_BLOWING_DURATION_MILLSEC = 501;
	private static final int PORT_OPEN_TIME_OUT_MILLS = 2000;
	
	private static final int RCV_WAIT_DURATION_MILLS = 100;
	private static final int BAUD_RATE = 38400;
	
	private static final int TX_RS_COMMAND_LENGTH = 25;
	/**
	 * The RS485 frame carries the 10-byte product ID that the USB frame lacks, so USB frames are
	 * 15 bytes.
	 */
	private static final int TX_USB_COMMAND_LENGTH = TX_RS_COMMAND_LENGTH - 10;
	private static final int RX_COMMAND_LENGTH = 18;
	
	private static final int COMMAND_TYPE_WRITE = 'W';
	
	private static final int RX_COMMAND_TYPE_INDEX = 5;
	private static final int TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH = 5;
	
	private static final int RX_COMMAND_AS_VERSION_FIRST_INDEX = 6;
	private static final int RX_COMMAND_AS_VERSION_LENGTH_BYTE = 3;

	private static final int RX_COMMAND_AS_ID_FIRST_INDEX = RX_COMMAND_AS_VERSION_FIRST_INDEX + RX_COMMAND_AS_VERSION_LENGTH_BYTE;
	/**
	 * The ID spans 7 bytes from index 9, right after the 3 version bytes.
	 */
	private static final int RX_COMMAND_AS_ID_LENGTH_BYTE = 10 - RX_COMMAND_AS_VERSION_LENGTH_BYTE;

	private static final byte[] STOP_ALL_BLOWERS_COMMAND = {
		0x02, 0x30, 0x30, 0x30, 0x37, 0x57, 0x37, 0x30, 0x03, -0x7B	
	};

	private String productId;
	private String version;
	private String portName;
	
	private SerialPort port;
	private OutputStream out;
	private InputStream in;
	private CommPortIdentifier comId;
	private List<Thread> blowerControllingThreads;
	
	private static final String DEVICE_ID_FAN_ON  = "FAN1000000";
	private static final String DEVICE_ID_FAN_OFF = "FAN0000000";
	
	/*
	 * @param 	portName				|	COM port which the AromaShooter is 
	 * 										connected. you can get from discoverConnectedAromaShooterUSB().
	 */
	public AromaShooter(String portName) {
		if(portName == null) {
			throw new IllegalArgumentException("null is not allowed for argument.");
		} 

		// The probe opens and closes the port, so it is free again for the open below.
		if (!isAromaShooter("", portName)) {
			throw new IllegalArgumentException("The device connecting specified port is not AromaShooter.");
		}

		String version = "";
		String productId = "";
		this.portName = portName;
		try {
			/* 
			 * NOTE:
			 * The AromaShooter set the baud-late to 38400.
			 * This is a fixed values. Do not change this.
			 */
			comId = CommPortIdentifier.getPortIdentifier(portName);
			port = (SerialPort)comId.open("AromaShooter", PORT_OPEN_TIME_OUT_MILLS);
			port.setSerialPortParams(BAUD_RATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

			out = port.getOutputStream();
			in = port.getInputStream();

			String info = queryVersionAndId("", port);
			if (info.isEmpty()) {
				port.close();
				throw new IllegalArgumentException("The device connecting specified port is not AromaShooter.");
			}
			// The first three characters are the version; productId keeps the whole string,
			// version included.
			version = info.substring(0, RX_COMMAND_AS_VERSION_LENGTH_BYTE);
			productId = info;
			blowerControllingThreads = new ArrayList<>();
		} catch (PortInUseException e){
			throw new IllegalArgumentException("The specified port is in use.", e);
		} catch (UnsupportedCommOperationException e) {
			port.close();
			throw new IllegalArgumentException("The specified port can not be set up.", e);
		} catch (NoSuchPortException e){
			throw new IllegalArgumentException("The specified port does not exist.", e);
		} catch (IOException e) {
			e.printStackTrace();
			if (port != null) {
				port.close();
			}
			throw new IllegalArgumentException("The specified port can not be opened.", e);
		} finally {
			// Both fields are set in finally; when opening fails the constructor throws, so no
			// object is left with a null port, streams or thread list.
			this.version = version;
			this.productId = productId;
		}	
	}
	
	/*
	 * For RS485.
	 * @param 	productId			|	Product ID of AromaShooter you want to connect.
	 * 								|	Set empty string(""), you can connect any config of AromaShooter.
	 * @param 	portName			|	COM port which the AromaShooter is connected.
	 */
	public AromaShooter(String productId, String portName){
		if(portName == null) {
			throw new IllegalArgumentException("Null is not allowed for port name argument.");
		}
		
		if (!isAromaShooter(productId, portName)) {
			throw new IllegalArgumentException("The device connecting specified port is not AromaShooter.");
		}

		this.portName = portName;
		try {
			/* 
			 * NOTE:
			 * The AromaShooter set the baud-late to 38400.
			 * This is a fixed values. Do not change this.
			 */
			comId = CommPortIdentifier.getPortIdentifier(portName);
			port = (SerialPort)comId.open("Aromashooter", PORT_OPEN_TIME_OUT_MILLS);
			port.setSerialPortParams(BAUD_RATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

			out = port.getOutputStream();
			in = port.getInputStream();

			blowerControllingThreads = new ArrayList<>();

		} catch (PortInUseException e){
			throw new IllegalArgumentException("The specified port is in use.", e);
		} catch (UnsupportedCommOperationException e) {
			port.close();
			throw new IllegalArgumentException("The specified port can not be set up.", e);
		} catch (NoSuchPortException e){
			throw new IllegalArgumentException("The specified port does not exist.", e);
		} catch (IOException e) {
			e.printStackTrace();
			if (port != null) {
				port.close();
			}
			throw new IllegalArgumentException("The specified port can not be opened.", e);
		} finally {
			this.productId = productId;
		}
	}

	private static byte[] constructCommand(float durationMilliSec, int... ports) {
		// USB frame, 15 bytes per port: STX, two status bytes, two ID bytes, 'W', IDD, AC, five
		// duration digits at 8-12, ETX at 13 and the check code at 14. Frames for several ports
		// are concatenated.
		byte[] blowerData = new byte[TX_USB_COMMAND_LENGTH * ports.length];
		float duration = 100.0f;
		
		if (durationMilliSec > MAX_DURATION_MILLI_SEC) {
			duration = 100.0f;
		} else {
			// Duration is sent in 100 ms units, rounded to nearest. 1250 ms gives floor(12.5 +
			// 0.5) = 13, sent as "00013". Anything above 10000 ms is sent as 100 units.
			duration = (float)Math.floor(durationMilliSec / 100.0f + 0.5f);
		}

		for (int i=0; i < ports.length; i++) {
			try {
				final int offset = i * TX_USB_COMMAND_LENGTH;
				//Fill the header
				blowerData[offset + 0] = 0x02;//STX
				blowerData[offset + 1] = 0x30;//Stat0
				blowerData[offset + 2] = 0x30;//Stat1
				blowerData[offset + 3] = 0x31;//ID0
				blowerData[offset + 4] = 0x32;//ID1
				blowerData[offset + 5] = (byte)COMMAND_TYPE_WRITE;							 

				// IDD is the first character of the zero-based port number, so only ports 1 to 10
				// get distinct digits.
				byte[] tmp = Integer.toString(ports[i] - 1).getBytes("US-ASCII");

				blowerData[offset + 6] = tmp[0]; //IDD
				blowerData[offset + 7] = 0x31;   //AC

				int j;
				String s = zeroPadNumber((int)duration);
				tmp = s.getBytes("US-ASCII");
				for (j=0; j < s.length(); j++) {
					blowerData[offset + j + 8] = tmp[j]; //Start Blowing
				}

				blowerData[offset + TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 8] = 0x03;//ETX

				// The USB check code is 0x6A plus (byte - 0x30) over bytes 6 to 12, wrapping at 8
				// bits. Port 1 for 1000 ms gives 0,1,0,0,0,1,0, so 0x6C.
				byte bcc = (byte)0x6A;
				// Make Block Check Code
				for (j = 6; j < TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 8; j++) {
					bcc += (blowerData[offset + j] - 0x30) & 0xFF;
				}
				blowerData[offset + TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 9] = bcc; 

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return blowerData;
	}
	
	/* For RS485.
	 * @param productId =	 Product ID of AromaShooter you want to connect.
	 * @param ports =  		 port numbers to make blow, from 1.
	 * @param durationMilliSec  Blowing Duration in millisecond.		
	 */
	protected static byte[] constructCommand(String productId, float durationMilliSec, int... ports) {
		// RS485 frame, 25 bytes per port: header at 0-5, product ID at 6-15, IDD at 16, AC at 17,
		// duration digits at 18-22, ETX at 23 and the check code at 24.
		byte[] blowerData = new byte[TX_RS_COMMAND_LENGTH * ports.length];
		float duration = 0.0f;
		
		if (durationMilliSec > MAX_DURATION_MILLI_SEC) {
			duration = 100.0f;
		} else {
			duration = (float)Math.floor(durationMilliSec / 100.0f + 0.5f);
		}

		// The 10 ID bytes fill exactly positions 6 to 15; any other length would shift or overrun
		// the fixed layout.
		if (productId.length() != 10) {
			throw new IllegalArgumentException("Please specify productId in 10 characters.");
		}

		for (int i=0; i <ports.length; i++) {
			try {
				final int offset = i * TX_RS_COMMAND_LENGTH;
				//Fill the header
				blowerData[offset + 0] = 0x02;//STX
				blowerData[offset + 1] = 0x30;//Stat0
				blowerData[offset + 2] = 0x30;//Stat1
				blowerData[offset + 3] = 0x32;//ID0
				blowerData[offset + 4] = 0x32;//ID1
				blowerData[offset + 5] = (byte)COMMAND_TYPE_WRITE;	

				/* 
				 * Fill ProductID 
				 */

				byte[] tmp = productId.getBytes("US-ASCII");
				for (int j=0; j < productId.length(); j++) {
					blowerData[offset + j + 6] = tmp[j];
				}

				/* 
				 * Fill Device Number
				 */
				int j;
				tmp = Integer.toString(ports[i] - 1).getBytes("US-ASCII");
				blowerData[offset + 16] = tmp[0]; //IDD
				blowerData[offset + 17] = 0x31;   //AC

				String s = zeroPadNumber((int)duration);

				tmp = s.getBytes("US-ASCII");
				for (j=0; j < s.length(); j++) {
					blowerData[offset + j + 18] = tmp[j]; //Start Blowing
				}

				blowerData[offset + TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 18] = 0x03;//ETX

				// The RS485 check code is the 8-bit sum of bytes 1 to 22, leaving out STX and ETX.
				byte bcc = (byte)0x00;
				// Make Block Check Code
				for (j = 1; j < TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 18; j++) {
					bcc += blowerData[offset + j] & 0xFF;
				}
				blowerData[offset + TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH + 19] = bcc; 

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return blowerData;
	}

	/*
	 * @param ports =  Aroma Shooter Valid Nozze numbers from 1.
	 * @param durationMilliSec  Blowing Duration in millisecond.		
	 */
	protected static byte[] constructUSBCommand(float durationMilliSec, int... ports) {
		return constructCommand(durationMilliSec, ports);
	}

	/*For RS485.
	 * @param productId =	 Product ID of AromaShooter you want to connect.
	 * @param ports =  		 port numbers to make blow, from 1.
	 * @param durationMilliSec  Blowing Duration in millisecond.		
	 */
	protected static byte[] constructRS485Command(String productId, float durationMilliSec, int... ports) {
		return constructCommand(productId, durationMilliSec, ports);
	}

	private static String zeroPadNumber(int duration) {
		String ret = Integer.toString(duration);

		final int strLength = ret.length();
		// Pads to 5 digits, so 13 becomes "00013". Longer strings are not cut, but callers pass at
		// most 100.
		for (int i=0; i < TX_COMMAND_BLOWING_DURATION_BYTE_LENGTH - strLength; i++) {
			ret = '0' + ret;
		}
		return ret;
	}

	/**
	 * Sends a query frame and returns the version followed by the ID. The port's streams are
	 * closed before returning.
	 */
	private static String queryVersionAndId(String productId, SerialPort port) {
		OutputStream out = null;
		InputStream in = null;
		String version = "";
		String id = "";

		try {
			out = port.getOutputStream();
			in = port.getInputStream();

			final int portNum = 0;
			float duration = 0.0f;
			if (productId.isEmpty()) {
				// A zero-duration write for port number 0 serves as the query frame.
				out.write(constructCommand(duration, portNum));
			} else {
				out.write(constructCommand(productId, duration, portNum));
			}

			// After a 100 ms wait, the reply is polled up to 10 times, 100 ms apart.
			Thread.sleep(RCV_WAIT_DURATION_MILLS);
			for (int i=0; i<10; i++) {
				if (in.available() > 0) {
					byte[] recvData = new byte[RX_COMMAND_LENGTH];
					in.read(recvData, 0, recvData.length);

					// A reply counts only if byte 5 is 'W'. When its last byte is 0, the fields
					// are built from the decimal values of the raw bytes: version from 6-8, ID
					// from six bytes at 9. Otherwise they are read as ASCII: version from 6-8, ID
					// from seven bytes at 9.
					if (recvData[RX_COMMAND_TYPE_INDEX] ==  COMMAND_TYPE_WRITE){
						if (recvData[recvData.length - 1] == 0) {
							for(int k=RX_COMMAND_AS_VERSION_FIRST_INDEX; k<RX_COMMAND_AS_VERSION_FIRST_INDEX+RX_COMMAND_AS_VERSION_LENGTH_BYTE; k++) {
								version += recvData[k];
							}
							for(int k=RX_COMMAND_AS_ID_FIRST_INDEX; k<RX_COMMAND_AS_ID_FIRST_INDEX+6; k++) {
								id += recvData[k];
							}
						} else {
							version = new String(recvData,
									RX_COMMAND_AS_VERSION_FIRST_INDEX,
									RX_COMMAND_AS_VERSION_LENGTH_BYTE,
									"US-ASCII");
							id = new String(recvData,
									RX_COMMAND_AS_ID_FIRST_INDEX,
									RX_COMMAND_AS_ID_LENGTH_BYTE,
									"US-ASCII");
						}
						break;
					}
				}
				Thread.sleep(RCV_WAIT_DURATION_MILLS);
			}
		} catch (InterruptedException e){
		}  catch (IOException e) {
		} catch (Throwable e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns an empty string on no valid reply or any error; isAromaShooter treats that as
		// "not an AromaShooter".
		return version + id;
	}
	
	public static boolean isAromaShooterUSB(String portName) {
		return isAromaShooter("", portName);
	}
	
	public static boolean isAromaShooterRS485(String productId, String portName) {	
		return isAromaShooter(productId, portName);
	}
	
	public static boolean isAromaShooter(String productId, String portName) {
		SerialPort port = null;
		String id = "";

		try {
			final CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// Ports already owned are skipped and report false. The port opened here is always
			// closed before returning.
			if (!portIdentifier.isCurrentlyOwned()) {
				port = (SerialPort)portIdentifier.open("Aromashooter", PORT_OPEN_TIME_OUT_MILLS);

				port.setSerialPortParams(BAUD_RATE,
						SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
				port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

				if (!productId.isEmpty()) {
					id = queryVersionAndId(productId, port);
				} else {
					id = queryVersionAndId("", port);
				}
			}
		} catch (PortInUseException e){
		} catch (UnsupportedCommOperationException e) {
		} catch (NoSuchPortException e){
		} catch (Throwable e) {
		}

		if (port != null) {
			port.close();
		}
		return (id.length() != 0);
	}
	
	public void disconnect() {
		// isAvailable has already closed and dropped the port and streams when it reported false.
		if (port == null) {
			return;
		}
		try {
			// Blowing is stopped first, since the stop frame needs the output stream still open.
			stopBlowing();
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			port.close();
		}
	}
		
	/*
	 * @return product ID of connecting AromaShooter
	 */
	public String getId() {
		return productId;
	}
	
	public String getVersion() {
		return version;
	}
	
	/*
	 * @return port name which the object is connecting
	 */
	public String getPortName() {
		return portName;
	}
	
	/* 
	 * Order AromaShooter to blowing ONLY.
	 * 
	 * @param durationMilliSec 		|	blowing term in [ms]
	 * @param ports					|	port numbers to make blow
	 */
	private void blow(String productId, int durationMilliSec, int... ports) {
		// Ports are not filtered here, so the booster port 7 can be sent through this method.
		if (ports == null || durationMilliSec <= 0) {
			return;
		}

		try {
			if (productId.length() > 0) {
				out.write(constructCommand(productId, durationMilliSec, ports));
			} else {
				out.write(constructCommand(durationMilliSec, ports));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * @param durationMilliSec 		|	blowing term in [ms]
	 * @param speed					|	0.0 - 1.0: give speed except 0.0f, booster will be used
	 * 									0.0: not boost.
	 * @param ports					|	port numbers to make blow
	 */
	public void blow(String productId, int durationMilliSec, double speed, int... ports) {
		if (ports == null || durationMilliSec <= 0) {
			return;
		}
		final int[] portsToRun = filterInvalidPort(ports);

		// Any positive speed runs the booster for the full duration alongside the ports.
		if (speed > 0.0f) {
			boost(productId, durationMilliSec);
		}

		try {			
			if (productId.isEmpty()) {
				out.write(constructCommand(durationMilliSec, portsToRun));
			} else {
				out.write(constructCommand(productId, durationMilliSec, portsToRun));
			}
		} catch (IOException e) {
				e.printStackTrace();
		}
	}
	
	/* 
	 * Blow immediately 
	 * @param durationMilliSec 		|	blowing term in [ms]
	 * @param density 				|	blow density
	 * @param speed 				|	if speed (0.0f-1.0f) is 1.0f or more, the density is
	 * 									doubled and the Booster runs for the whole term.
	 * 									Otherwise the Booster runs between the blows.
	 * @param ports 				|	select ports to use
	 */
	public void blow(String productId, final int durationMilliSec, final double density, final double speed, final int... ports) {
		
		if (durationMilliSec <= 0 || density <= 0 || ports == null) {
			return;
		}
		
		final int[] portsToRun = filterInvalidPort(ports);		
		if (portsToRun.length == 0) {
			return;
		}
		
		final Thread blowerControllingThread = new Thread() {
			@Override
			public void run() {
				
				double aromaDensity;
				// At full speed the density is doubled and the booster (port 7) blows for the
				// whole duration. Below full speed the booster only runs during the intervals.
				if (speed >= 1) {
					aromaDensity = 2 * density;
					blow(productId, durationMilliSec, BOOSTER_PORT_NUM);//the one of ports is used as booster
				} else {
					aromaDensity = density;
				}
				
				final double totalBlowingDurationMilliSec = durationMilliSec * aromaDensity;
				//Split the total blowing time into units of at least BASIC_UNIT_BLOWING_DURATION_MILLSEC.
				final int blowingTimes = totalBlowingDurationMilliSec < BASIC_UNIT_BLOWING_DURATION_MILLSEC ? 1 : (int)(totalBlowingDurationMilliSec / BASIC_UNIT_BLOWING_DURATION_MILLSEC);
				// When only one unit fits, the unit is 501 ms. For example, 1000 ms at density 0.3
				// gives a 300 ms total, one 501 ms blow and a 499 ms interval.
				final int unitBlowingDurationMilliSec = (blowingTimes == 1) ? BASIC_UNIT_BLOWING_DURATION_MILLSEC : (int)(totalBlowingDurationMilliSec / blowingTimes);
				//pause between the unit blows
				final int interval = (durationMilliSec / blowingTimes) - unitBlowingDurationMilliSec; 
				// Intervals under 100 ms are not split up; the ports blow once for the full
				// duration instead.
				if (interval >= RCV_WAIT_DURATION_MILLS) {
					for (int i=0; i<blowingTimes; i++) {
						try {
							blow(productId, unitBlowingDurationMilliSec, portsToRun);				
							Thread.sleep(unitBlowingDurationMilliSec);
							if (speed < 1) {
								boost(productId, interval);
							}
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							return;
						}
					}
				} else {
					try {
						blow(productId, durationMilliSec, portsToRun);				
						Thread.sleep(durationMilliSec);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// Tracked so that stopBlowing can interrupt it; an interrupt during a sleep ends the
		// thread.
		blowerControllingThreads.add(blowerControllingThread);
		blowerControllingThread.start();
	}

	/* 
	 * Blow AromaShooter Booster only 
	 * @param durationMilliSec 		|	blowing term in [ms]
	 */
	public void boost(String productId, int durationMilliSec) {
		blow(productId, durationMilliSec, BOOSTER_PORT_NUM);
	}
	
	/*
	 * convert fans status
	 */
	public void changeFanState(boolean status) {

		if(status == FAN_STATE_ON) {
			// The fixed 10-character IDs go through the RS485 frame path, with one 100 ms unit on
			// the booster port.
			blow(DEVICE_ID_FAN_ON, 100, BOOSTER_PORT_NUM);
		} else {
			blow(DEVICE_ID_FAN_OFF, 100, BOOSTER_PORT_NUM);
		}
	}
	
	/*
	 * Order to any blowing instances to stop immediately
	 */
	public void stopBlowing() {
		try {
			// Threads are interrupted before the stop frame is written. The list is then cleared,
			// so each thread is interrupted once.
			for (int i=0; i<blowerControllingThreads.size(); i++) {
				blowerControllingThreads.get(i).interrupt();
			}
			blowerControllingThreads.clear();
			out.write(STOP_ALL_BLOWERS_COMMAND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int[] filterInvalidPort(int[] ports) {

		int validPortNum = 0;
		for (int i=0; i<ports.length; i++) {
			if (ports[i] > 0 && ports[i] < BOOSTER_PORT_NUM) {
				validPortNum++;
			} else {
				// Invalid entries are overwritten with -1 in the caller's own array. Only ports 1
				// to 6 are kept, and the booster port 7 is never returned. The result comes out in
				// reverse order: {3, 9, 1} yields {1, 3}.
				ports[i] = -1;
			}
		}

		int[] portsToBlow = new int[validPortNum];
		for (int i=0;i < ports.length; i++) {
			if (ports[i] != -1) {
				portsToBlow[validPortNum -1] = ports[i];
				validPortNum--;
			}
		}

		return portsToBlow;
	}
	
	//Check disconnections
	public boolean isAvailable() {	
		try{
			if (in != null && out != null) {
				// A single zero byte is written as a probe; a failed write closes and drops the
				// port and streams.
				out.write(0);
			}
		} catch (Exception e) {
			try {
				in.close();
				out.close();	
				in = null;
				out = null;

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			port.close();
			port = null;
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static Set<String> discoverConnectedAromaShooterUSB() {
		final Set<String> asPorts = new HashSet<>();
		final Iterator<String> iter = NRSerialPort.getAvailableSerialPorts().iterator();
		while (iter.hasNext()) {
			final String s = iter.next(); 
			if (AromaShooter.isAromaShooterUSB(s)) {
				System.out.println("AS USB connected at: " + s);
				asPorts.add(s);
			}
		}
		return asPorts;
	}
	
	public static String discoverConnectedAromaShooterRS485(String productId) {
		String portName = "";
		final Iterator<String> iter = NRSerialPort.getAvailableSerialPorts().iterator();
		while (iter.hasNext()) {
			final String port = iter.next(); 
			if (AromaShooter.isAromaShooterRS485(productId, port)) {
				System.out.println("AS RS485 connected at: " + port);
				// Scans every port and returns the last match, or "" if none matches.
				portName = port;
			}
		}
		
		return portName;
	}
	
	public static void testNRJavaSerial() {
		System.out.println("Starting Test..");
        try {
            final CommPortIdentifier port = CommPortIdentifier.getPortIdentifier("/dev/ttyUSB0");
            System.out.println("Port name: " + port.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch(Error er) {
        	er.printStackTrace();
        }
        // Exits the JVM whatever the outcome.
        System.exit(0);
	}
}
