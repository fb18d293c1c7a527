// Stand-in for the OSHI FFM backend (oshi-core-ffm, not served by any registry): hands on to oshi.SystemInfo.
package oshi.ffm;

import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 * Entry point to the hardware and operating system information of this machine.
 */
public class SystemInfo {

	private final oshi.SystemInfo delegate = new oshi.SystemInfo();

	/**
	 * Returns the hardware of this machine (processor, memory, ...).
	 */
	public HardwareAbstractionLayer getHardware() {
		return delegate.getHardware();
	}

	/**
	 * Returns the operating system of this machine.
	 */
	public OperatingSystem getOperatingSystem() {
		return delegate.getOperatingSystem();
	}
}
