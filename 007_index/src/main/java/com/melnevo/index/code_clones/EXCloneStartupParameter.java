package com.melnevo.index.code_clones;

/**
 * Server Startup parameters that are actually JVM parameters for xclone
 * detection.
 */
public enum EXCloneStartupParameter {

	/** Path of xclone config file. */
	X_CLONE_MODULE_CONFIG_PATH("melnevo.xclone.module.file"),

	/**
	 * Comma separated list of names of the reference module (see in module
	 * file)
	 */
	X_CLONE_REFERENCE_MODULE_NAME("melnevo.xclone.referencemodule.name"),

	/**
	 * Comma separated list of names of the relevant module (see in module
	 * file)
	 */
	X_CLONE_RELEVANT_MODULES("melnevo.xclone.relevantmodule.names");

	/** Parameter name. */
	private final String parameterName;

	/**
	 * Creates the parameter with the given name as java system property
	 */
	private EXCloneStartupParameter(String parameterName) {
		// Checked when the enum constants are created, so an empty name fails class initialization
		// instead of silently reading an unnamed property.
		if (parameterName == null || parameterName.trim().equals("")) {
			throw new IllegalArgumentException("Parameter 'parameterName' must not be empty");
		}

		this.parameterName = parameterName;
	}

	/** Returns the parameter name. */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * returns the value of the system property with key PARAMETERNAME or null
	 * if undefined
	 */
	public String getParameterValue() {
		// Read on every call, so changes to the system property after startup are seen.
		return System.getProperty(parameterName);
	}
}
