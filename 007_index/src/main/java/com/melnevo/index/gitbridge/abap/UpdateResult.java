package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.repository.sap.abapsystem.SapVersion;

import java.time.Instant;
import java.util.Optional;

/**
 * Result of an update operation.
 */
public class UpdateResult {

	/** Whether the coverage data is outdated or missing. */
	private final boolean isCoverageDataOutdatedOrMissing;

	/**
	 * Commit time of transport, i.e. most recent modification time. {@code null}
	 * if no commit was executed.
	 */
	private final Instant commitTime;

	/** SAP version of SAP system that was used to retrieve coverage data. */
	private final SapVersion sapVersion;

	/**
	 * Returns SAP version of SAP system that was used to retrieve coverage data,
	 * if set.
	 */
	public Optional<SapVersion> getSapVersion() {
		return Optional.ofNullable(sapVersion);
	}

	/** Result of an update without any changes. In particular no commit was executed. */
	public static UpdateResult nothingUpdated() {
		// No commit time means isAnyCommitPerformed returns false and getCommitTime is empty.
		return new UpdateResult(false, null, null);
	}

	/** Create a new {@link UpdateResult} instance with the given sap version */
	public UpdateResult withSapVersion(SapVersion sapVersion) {
		// Instances are immutable; this returns a copy with the version replaced and other fields
		// kept.
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime, sapVersion);
	}

	/**
	 * Create a new {@link UpdateResult} instance with the given commit time
	 * for an executed commit.
	 */
	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing, Instant commitTime) {
		// Passing null as commit time yields the same result as the variant without commit time.
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime, null);
	}

	/**
	 * Create a new {@link UpdateResult} instance without an executed commit.
	 */
	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, null, null);
	}

	/**
	 * Returns {@code true} if a commit was executed.
	 */
	public boolean isAnyCommitPerformed() {
		// A commit counts as performed exactly when a commit time was given.
		return commitTime != null;
	}

	/**
	 * Checks if coverage data is outdated or missing.
	 */
	public boolean isCoverageDataOutdatedOrMissing() {
		return isCoverageDataOutdatedOrMissing;
	}

	/** Returns the commit time, if a commit was executed. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	/**
	 * All instances go through the factories; commit time and SAP version may be null, surfaced as
	 * empty optionals.
	 */
	private UpdateResult(boolean isCoverageDataOutdatedOrMissing, Instant commitTime, SapVersion sapVersion) {
		this.isCoverageDataOutdatedOrMissing = isCoverageDataOutdatedOrMissing;
		this.commitTime = commitTime;
		this.sapVersion = sapVersion;
	}

}
