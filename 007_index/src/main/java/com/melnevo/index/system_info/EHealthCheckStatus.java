package com.melnevo.index.system_info;

import org.solmerio.lib.commons.string.StringUtils;

/** Possible results of a health check */
public enum EHealthCheckStatus {

	/**
	 * Declaration order is significant: SAML_CERTIFICATES merges results with compareTo, so a
	 * constant placed later counts as more severe. CRITICAL must stay last.
	 */
	OK,
	WARNING,
	CRITICAL;

	/**
	 * Converts the constant name to a display name, for example "WARNING" to "Warning".
	 */
	public String getReadableName() {
		return StringUtils.toFirstUpper(name());
	}
}
