package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.Objects;

/**
 * Represents version information of the SAP system
 */
public class SapVersion {

	/**
	 * Each field is never null; missing values are stored as UNKNOWN.
	 */
	private final String applicationServerVersion;

	private final String basisVersion;

	private final String connectorVersion;

	public static final String UNKNOWN = "unknown";

	public SapVersion(String applicationServerVersion, String basisVersion, String connectorVersion) {
		// Replaces a null argument with UNKNOWN so getters never return null.
		this.applicationServerVersion = Objects.requireNonNullElse(applicationServerVersion, UNKNOWN);
		this.basisVersion = Objects.requireNonNullElse(basisVersion, UNKNOWN);
		this.connectorVersion = Objects.requireNonNullElse(connectorVersion, UNKNOWN);
	}

	/** Returns the application server version */
	public String getApplicationServerVersion() {
		return applicationServerVersion;
	}

	/** Returns the basis version */
	public String getBasisVersion() {
		return basisVersion;
	}

	/** Returns the connector version */
	public String getConnectorVersion() {
		return connectorVersion;
	}

	/** Returns the SAP server version containing default values for every field */
	public static SapVersion getDefaultVersion() {
		// Same result as passing three nulls to the constructor.
		return new SapVersion(UNKNOWN, UNKNOWN, UNKNOWN);
	}

}
