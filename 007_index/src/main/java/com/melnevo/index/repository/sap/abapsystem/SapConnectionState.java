/*
 * Immutable, serializable value holding one SAP connection's config id, exporter and ABAP
 * versions, and its connection-enabled and SNC flags.
 */
package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record SapConnectionState(String sapConnectionConfigId, String melnevoExporterVersion, String abapVersion,
								 boolean connectionEnabled, boolean sncEnabled) implements Serializable {
}
