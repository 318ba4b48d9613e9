/*
 * A caller of the library: finds a USB AromaShooter (or takes a port name as its argument),
 * connects, blows ports 1 and 2 for a second with the booster, then stops all blowing and disconnects.
 * Run it as README.md shows.
 */
import com.brivotro.www.aromashooter.AromaShooter;

import java.util.Set;

public class AromaShooterExample {
	public static void main(String[] args) throws InterruptedException {
		final String portName;
		if (args.length > 0) {
			portName = args[0];
		} else {
			final Set<String> ports = AromaShooter.discoverConnectedAromaShooterUSB();
			if (ports.isEmpty()) {
				System.out.println("No AromaShooter found.");
				return;
			}
			portName = ports.iterator().next();
		}

		final AromaShooter shooter = new AromaShooter(portName);
		System.out.println("Connected at " + shooter.getPortName()
				+ ": version " + shooter.getVersion() + ", ID " + shooter.getId());

		// "" as product ID: a USB AromaShooter. Any speed above 0 runs the booster too.
		shooter.blow("", 1000, 0.5, 1, 2);
		Thread.sleep(1500);
		shooter.disconnect(); // stops all blowing first
	}
}
