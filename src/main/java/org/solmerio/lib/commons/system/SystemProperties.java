package org.solmerio.lib.commons.system;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads and writes Java system properties. Values are read anew on every call, so changes take effect immediately
 * for all readers in the JVM.
 */
public class SystemProperties {

	private SystemProperties() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the value of the system property with the given name, or {@code null} if it is not set. */
	public static @Nullable String get(String name) {
		return System.getProperty(name);
	}

	/** Sets the system property with the given name; a {@code null} value removes the property. */
	public static void set(String name, @Nullable String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}
}
