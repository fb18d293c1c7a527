package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** State that is computed by the ABAP repository from the SAP Connection Options. */
@IndexValueClass
public record SapConnectionState(
	/** The id of the sap option */
	String sapConnectionConfigId,
	/** the melnevo exporter version of the last successful full import */
	String melnevoExporterVersion,
	/** The highest abap supported by the SAP system */
	String abapVersion,
	/** whether the configuration is enabled */
	boolean connectionEnabled,
	/** whether SNC encryption is enabled for the connection */
	boolean sncEnabled,
	/** whether asynchronous export is enabled */
	boolean asyncExportEnabled,
	/** the time when the job is scheduled to execute the asynchronous export */
	@Nullable
	Instant asyncExportScheduleTime,
	/** The time when the last full import finished */
	@Nullable
	Instant lastFullSyncCompletionTime
) implements Serializable {
}
