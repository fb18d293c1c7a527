package com.melnevo.core.dashboard;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Placeholders that can be used when defining custom dashboard templates. */
public final class DashboardTemplatePlaceholders {

	/** The project ID. */
	public static final String PROJECT_ID_PLACEHOLDER = "<PROJECT>";

	/** An element's path. */
	public static final String PATH_PLACEHOLDER = "<PATH>";

	/** The project's name. */
	public static final String PROJECT_NAME_PLACEHOLDER = "<PROJECT_NAME>";

	/** Private constructor to prevent instantiation */
	private DashboardTemplatePlaceholders() {
		// Callers use only the static constants, so construction always fails; the placeholder
		// strings are matched literally, including their angle brackets.
		throw new UtilsInstantiationNotSupportedException();
	}
}
