package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class gathering SAP versions.
 */
public class SapVersion {

	/** The abap version. */
	private final String abapVersion;

	/** The connector version. */
	private final String connectorVersion;

	/** The unknown replacement. */
	public static final String UNKNOWN = "unknown";

	/** Constructor */
	public SapVersion(String abapVersion, String connectorVersion) {
		// A null version is stored as UNKNOWN, so getters never return null and the index never
		// receives a null value.
		this.abapVersion = StringUtils.defaultIfNull(abapVersion, UNKNOWN);
		// Same default as the ABAP version, so the two are independent: either may be unknown
		// while the other is set.
		this.connectorVersion = StringUtils.defaultIfNull(connectorVersion, UNKNOWN);
	}

	/** Returns the ABAP version */
	public String getAbapVersion() {
		return abapVersion;
	}

	/** Returns the JCo version */
	public String getConnectorVersion() {
		return connectorVersion;
	}

	/** Returns a version with {@link #UNKNOWN} for every field. */
	public static SapVersion getDefaultVersion() {
		return new SapVersion(UNKNOWN, UNKNOWN);
	}

}
