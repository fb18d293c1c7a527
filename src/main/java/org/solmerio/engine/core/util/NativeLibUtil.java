package org.solmerio.engine.core.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Locates the bundled native libraries and tools. They are shipped as resources below {@value #NATIVES_PATH} on the
 * class path, one file or directory per library.
 */
public class NativeLibUtil {

	/** The resource path below which the native libraries lie. */
	private static final String NATIVES_PATH = "META-INF/natives/";

	private NativeLibUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the file or directory of the native library with the given (slash separated) name, e.g. "eslint" or
	 * "phpstan/phpstan.phar". If the library is not on the class path as a file, the returned file is the library's
	 * path below {@value #NATIVES_PATH} relative to the working directory, which callers can test for existence.
	 */
	public static File getNativeLib(String name) {
		URL url = NativeLibUtil.class.getClassLoader().getResource(NATIVES_PATH + name);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new IllegalStateException("Invalid location of native library " + name + ": " + url, e);
			}
		}
		return new File(NATIVES_PATH + name);
	}
}
