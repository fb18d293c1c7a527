package com.melnevo.core.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/** Utility methods for reading and interpreting RAM policies like heap size. */
public class RamUtils {

	/** How many RAM should at least be given to a single Melnevo job worker in megabytes. */
	public static final int MELNEVO_WORKER_REQUIRED_RAM = 2048;

	/**
	 * This method checks for the given instance if the workers has enough RAM available. It returns false, if there is
	 * not enough RAM for a certain amount of workers and true otherwise.
	 */
	public static boolean hasSufficientRam(int numWorkers, long availableRam) {
		// With no workers there is nothing to supply, so any amount of RAM is enough.
		if (numWorkers <= 0) {
			return true;
		}
		// Both values are in megabytes; for example 8192 MB for 4 workers gives 2048 each, which
		// is just enough.
		return availableRam / numWorkers >= MELNEVO_WORKER_REQUIRED_RAM;
	}

	/** Converts a given RAM string in the Java format (xyzX) to megabytes. */
	public static long getRamSizeMB(String xmxArgument) {
		String lowerCased = xmxArgument.toLowerCase();
		String withoutUnit = lowerCased;
		if (lowerCased.endsWith("m") || lowerCased.endsWith("g") || lowerCased.endsWith("k")) {
			withoutUnit = lowerCased.substring(0, lowerCased.length() - 1);
		}
		// Input that is not a number after the unit is removed throws NumberFormatException.
		long toBeConverted = Long.parseLong(withoutUnit);
		if (lowerCased.endsWith("m")) {
			return toBeConverted;
		} else if (lowerCased.endsWith("g")) {
			return toBeConverted * 1024;
		} else if (lowerCased.endsWith("k")) {
			return toBeConverted / 1024;
		}
		return toBeConverted / 1024 / 1024;
	}

	/**
	 * Provides the Xmx argument that was passed to this Java VM.
	 *
	 * @return the value of the max heap size Java argument without the "-Xmx" prefix, e.g. 3G for -Xmx3G, or the
	 * maximum memory in bytes if no such argument was passed.
	 */
	public static String getXmxArgument() {
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		for (String argument : arguments) {
			if (argument.startsWith("-Xmx")) {
				return argument.substring(4);
			}
		}

		// Without an -Xmx argument this returns a unitless byte count, which getRamSizeMB also
		// treats as bytes.
		return String.valueOf(Runtime.getRuntime().maxMemory());
	}

	private static final int ONE_KILO_BYTE_VALUE = 1024;
	public static final int BYTES_PER_MEGABYTE = ONE_KILO_BYTE_VALUE * ONE_KILO_BYTE_VALUE;
	/**
	 * 1024 cubed still fits in an int.
	 */
	public static final int BYTES_PER_GIGABYTE = BYTES_PER_MEGABYTE * ONE_KILO_BYTE_VALUE;

}
