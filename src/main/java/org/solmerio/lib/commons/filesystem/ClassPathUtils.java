package org.solmerio.lib.commons.filesystem;

import java.net.URL;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for locating classes on the class path. */
public class ClassPathUtils {

	private ClassPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the URL of the class file of the given class, e.g. a {@code jar:} URL if the class is loaded from
	 * a jar.
	 */
	public static URL obtainClassFileURL(Class<?> clazz) {
		String name = clazz.getName();
		return clazz.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
	}
}
