package com.melnevo.index.repository.sap.abapsystem.importer;

import java.io.Serializable;
import java.time.Instant;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a single ABAP export that is executed in the SAP system as background job.
 */
@IndexValueClass
public class AsynchronousAbapExport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the batch job (in general called function unit id in this context) that was stored by SAP itself. */
	public String jobUnitId;

	/** The configuration id of the ABAP connector that this export is for. */
	public String configurationId;

	/** The time when the export was scheduled in the SAP system. */
	public Instant scheduleTime;

	/**
	 * @param jobUnitId the id of the batch job (in general called function unit id in this context) that was stored by
	 *                  SAP itself.
	 */
	public AsynchronousAbapExport(String jobUnitId, String configurationId, Instant scheduleTime) {
		this.jobUnitId = jobUnitId;
		this.configurationId = configurationId;
		this.scheduleTime = scheduleTime;
	}

	/**
	 * Sets the schedule time to now, which is the base the update trigger uses to drop jobs that
	 * have waited too long.
	 */
	public AsynchronousAbapExport(String jobUnitId, String configurationId) {
		this(jobUnitId, configurationId, Instant.now());
	}

	/**
	 * The index key is the connector id, not the job id, because the job id differs between async
	 * and sync exports.
	 */
	public String getKey() {
		return configurationId;
	}

	@Override
	public String toString() {
		return "AsynchronousAbapExport{" +
				"jobUnitId='" + jobUnitId + '\'' +
				", configurationId='" + configurationId + '\'' +
				", scheduleTime=" + scheduleTime +
				'}';
	}
}
