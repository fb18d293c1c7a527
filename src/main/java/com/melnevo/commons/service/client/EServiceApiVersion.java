package com.melnevo.commons.service.client;

/**
 * The versions of the legacy (unversioned) service API, numbered from 1 in declaration order. The legacy API is no
 * longer extended: newer clients ask the versioned {@code api/version} service, which reports Melnevo versions
 * instead. Its oldest version still answered is {@link #MIN_SUPPORTED_VERSION}, its newest {@link #CURRENT_VERSION}.
 */
public enum EServiceApiVersion {

	/** The version of the legacy service API that the server implements. */
	VERSION_1;

	/** The newest version, i.e. the last declared one. */
	public static final EServiceApiVersion CURRENT_VERSION = values()[values().length - 1];

	/** The oldest version that the server still supports, i.e. the first declared one. */
	public static final EServiceApiVersion MIN_SUPPORTED_VERSION = values()[0];

	/** Returns the number of the version, as sent to clients. */
	public int getVersionNumber() {
		return ordinal() + 1;
	}
}
