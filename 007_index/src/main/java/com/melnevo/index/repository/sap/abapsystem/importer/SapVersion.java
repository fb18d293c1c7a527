/*
 * Holds the application server, basis and connector version strings of an SAP connection,
 * replacing any null argument with UNKNOWN so the getters never return null.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.Objects;

/**
 * Describes which version's (basis, ABAP (server), connector) the SAP server has.
 */
@SuppressWarnings("WeakerAccess")
public class SapVersion {
	private final String applicationServerVersion;
	private final String basisVersion;
	private final String connectorVersion;

    /**
     * Stands for a missing version. SapVersionIndex also uses it for versions that are absent from
     * storage.
     */
    public final static String UNKNOWN = "unknown";

	public SapVersion(String applicationServerVersion, String basisVersion, String connectorVersion) {
        this.applicationServerVersion = Objects.requireNonNullElse(applicationServerVersion, UNKNOWN);
        this.basisVersion = Objects.requireNonNullElse(basisVersion, UNKNOWN);
        this.connectorVersion = Objects.requireNonNullElse(connectorVersion, UNKNOWN);
	}

	public String getApplicationServerVersion() {
		return applicationServerVersion;
	}

	public String getBasisVersion() {
		return basisVersion;
	}

	public String getConnectorVersion() {
		return connectorVersion;
	}
}
