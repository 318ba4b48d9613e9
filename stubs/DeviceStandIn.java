/*
 * Stand-in for the AromaShooter device, which can't be had here; it is not the device's firmware.
 * Run it behind a pseudo-terminal made by socat (see README.md):
 *     java stubs/DeviceStandIn.java PRODUCT_ID
 * PRODUCT_ID is the 10 characters it answers to: 3 of version, then 7 of ID (for one 100AS00123).
 * It reads the frames that AromaShooter writes on standard input, answers the version and ID
 * query on standard output, and prints on standard error one line for what each other frame
 * makes the device do.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	public static void main(String[] args) throws IOException {
		if (args.length != 1 || args[0].length() != 10) {
			System.err.println("usage: java stubs/DeviceStandIn.java PRODUCT_ID (10 characters)");
			System.exit(2);
		}
		final String productId = args[0];
		final DataInputStream in = new DataInputStream(System.in);
		final OutputStream out = System.out;
		System.err.println("stand-in " + productId + " reading");

		int b;
		while ((b = in.read()) != -1) {
			if (b != STX) {
				continue; // outside a frame, like the single 0 that isAvailable writes
			}
			final byte[] frame = new byte[25];
			frame[0] = STX;
			in.readFully(frame, 1, 4);
			// ID0 and ID1 tell the frame: "12" USB (15 bytes), "22" RS485 (25 bytes), "07" stop all (10 bytes).
			final String type = new String(frame, 3, 2, StandardCharsets.US_ASCII);
			final int length = type.equals("12") ? 15 : type.equals("22") ? 25 : type.equals("07") ? 10 : 0;
			if (length == 0) {
				System.err.println("unknown frame type " + type);
				continue;
			}
			in.readFully(frame, 5, length - 5);

			if (frame[length - 2] != ETX || checkCode(frame, length) != frame[length - 1]) {
				System.err.println("bad frame: " + hex(frame, length));
				continue;
			}
			if (length == 10) {
				System.err.println("stop all");
				continue;
			}

			final String frameId = length == 25 ? new String(frame, 6, 10, StandardCharsets.US_ASCII) : "";
			// IDD is the first character of the zero-based port number: '-' for port 0, the query.
			final int port = frame[length - 9] == '-' ? 0 : frame[length - 9] - '0' + 1;
			final int durationMilliSec = 100 * Integer.parseInt(new String(frame, length - 7, 5, StandardCharsets.US_ASCII));

			if (frameId.equals("FAN1000000") || frameId.equals("FAN0000000")) {
				System.err.println(frameId.charAt(3) == '1' ? "fan on" : "fan off");
			} else if (length == 25 && !frameId.equals(productId)) {
				continue; // an RS485 frame for another device
			} else if (port == 0 && durationMilliSec == 0) {
				out.write(reply(productId));
				out.flush();
			} else {
				System.err.println("port " + port + " blows " + durationMilliSec + " ms");
			}
		}
	}

	/** The check code as AromaShooter computes it: USB frames 0x6A plus (byte - 0x30) over bytes 6-12, other frames the sum of the bytes from 1 up to ETX. */
	private static byte checkCode(byte[] frame, int length) {
		final boolean usb = length == 15;
		int code = usb ? 0x6A : 0;
		for (int i = usb ? 6 : 1; i < length - 2; i++) {
			code += usb ? (frame[i] - 0x30) & 0xFF : frame[i] & 0xFF;
		}
		return (byte)code;
	}

	/** The 18-byte reply: 'W' at 5, version at 6-8, ID at 9-15, ETX, then a non-zero check code. */
	private static byte[] reply(String productId) {
		final byte[] reply = ("\u000200" + "12W" + productId + "\u0003 ").getBytes(StandardCharsets.US_ASCII);
		reply[17] = (byte)Math.max(1, checkCode(reply, 18) & 0xFF);
		return reply;
	}

	private static String hex(byte[] frame, int length) {
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			s.append(String.format("%02X ", frame[i]));
		}
		return s.toString().trim();
	}
}
