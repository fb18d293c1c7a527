package org.solmerio.engine.abap.jco;

import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Finds out by reflection whether the SAP Java Connector (JCo) is available. JCo is not shipped with the program:
 * the administrator adds its jar and native library, so code that may run without it asks here first and touches the
 * JCo classes only if the library is loaded.
 */
public class JcoReflectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The class that holds JCo's global settings and its version. */
	private static final String JCO_CLASS_NAME = "com.sap.conn.jco.JCo";

	/** The static method of {@link #JCO_CLASS_NAME} that returns the version of the library. */
	private static final String GET_VERSION_METHOD_NAME = "getVersion";

	private JcoReflectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the JCo library is loaded, i.e. its classes are on the class path and it tells its version
	 * (which needs its native library).
	 */
	public static boolean isJCoLibraryLoaded() {
		return getJcoVersion().isPresent();
	}

	/** Returns the version of the JCo library, or empty if the library is not loaded. */
	/* package */ static Optional<String> getJcoVersion() {
		try {
			Class<?> jcoClass = Class.forName(JCO_CLASS_NAME);
			Method getVersion = jcoClass.getMethod(GET_VERSION_METHOD_NAME);
			return Optional.ofNullable((String) getVersion.invoke(null));
		} catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
			LOGGER.debug("SAP JCo library not loaded: {}", e.toString());
			return Optional.empty();
		}
	}
}
