package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a single asynchronous ABAP export job that can be fetched from an SAP system at a
 * later point in time.
 */
@IndexValueClass
public class AsynchronousAbapExport implements Serializable {

	/**
	 * Instances are Java-serialized into the index, so any change to the fields must keep this id
	 * compatible with the stored entries.
	 */
	private static final long serialVersionUID = 1L;

	public String jobUnitId;

	public String configurationId;

	public Instant scheduleTime;

	/** Constructor. */
	public AsynchronousAbapExport(String jubUnitId, String configurationId, Instant scheduleTime) {
		this.jobUnitId = jubUnitId;
		this.configurationId = configurationId;
		this.scheduleTime = scheduleTime;
	}

	/** Constructor. */
	public AsynchronousAbapExport(String jubUnitId, String configurationId) {
		// The schedule time defaults to now; the update trigger measures the wait timeout from it.
		this(jubUnitId, configurationId, Instant.now());
	}

	/** Returns the key of the object (the index key). */
	public String getKey() {
		// The index key combines configuration and job unit, so the same job unit id may be
		// pending under several configurations.
		return configurationId + ":" + jobUnitId;
	}

	@Override
	public String toString() {
		return "AsynchronousAbapExport{" + "jobUnitId='" + jobUnitId + '\'' + ", configurationId='" + configurationId
				+ '\'' + ", scheduleTime=" + scheduleTime + '}';
	}
}
