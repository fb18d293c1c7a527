package org.solmerio.lib.commons.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Information about the operating system and host the JVM runs on.
 */
public class SystemUtils {

	/** Host name reported if the local host name cannot be resolved. */
	private static final String UNKNOWN_HOST_NAME = "unknown-host";

	private SystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the JVM runs on Windows. */
	public static boolean isWindows() {
		return org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
	}

	/** Returns whether the JVM runs on Linux. */
	public static boolean isLinux() {
		return org.apache.commons.lang3.SystemUtils.IS_OS_LINUX;
	}

	/** Returns the name of the local host, or "unknown-host" if it cannot be resolved. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return UNKNOWN_HOST_NAME;
		}
	}
}
