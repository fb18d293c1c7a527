package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;

import java.time.Instant;
import java.util.Optional;

/**
 * Holds the results of a single processing run.
 */
public class UpdateResult {

	/**
	 * Immutable; the with methods return changed copies instead of modifying this instance.
	 */
	private final boolean isCoverageDataOutdatedOrMissing;
	private final Instant commitTime;
	/**
	 * Null when no SAP version was set; getSapVersion then returns an empty Optional.
	 */
	private final SapVersion sapVersion;
	private final boolean wasFullExportProcessed;

	/**
	 * Returns the SAP version associated with this update result (if any).
	 */
	public Optional<SapVersion> getSapVersion() {
		// Empty unless withSapVersion was called with a non-null version.
		return Optional.ofNullable(sapVersion);
	}

	/** Returns a result denoting that no update happened. */
	public static UpdateResult nothingUpdated() {
		// Nothing updated means no commit time, so isAnyCommitPerformed returns false.
		return new UpdateResult(false, null, null, false);
	}

	/** Returns a copy of this update result with the set SAP version. */
	public UpdateResult withSapVersion(SapVersion sapVersion) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime, sapVersion, wasFullExportProcessed);
	}

	/** Returns a copy of this update result with the flag that a full export was processed */
	public UpdateResult withFullExportProcessed() {
		// Every other field is carried over, so this can be chained with withSapVersion in either
		// order.
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime, sapVersion, true);
	}

	/**
	 * Creates a new UpdateResult.
	 * 
	 * @param isCoverageDataOutdatedOrMissing Indicates whether the latest coverage version within Melnevo is not
	 *                                        available or outdated compared to the version in the ABAP system.
	 * @param commitTime                      commitTime of the latest commit (or {@code null})
	 */
	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing, Instant commitTime) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, commitTime, null, false);
	}

	/**
	 * Creates a new UpdateResult.
	 * 
	 * @param isCoverageDataOutdatedOrMissing Indicates whether the latest coverage version within Melnevo is not
	 *                                        available or outdated compared to the version in the ABAP system.
	 */
	public static UpdateResult create(boolean isCoverageDataOutdatedOrMissing) {
		return new UpdateResult(isCoverageDataOutdatedOrMissing, null, null, false);
	}

	/**
	 * Returns whether any commit was performed, i.e. whether a commit time is set.
	 */
	public boolean isAnyCommitPerformed() {
		// Commit time doubles as the flag for whether any commit was performed; create without a
		// time always reports false.
		return commitTime != null;
	}

	/**
	 * Returns whether a full export was processed.
	 */
	public boolean isFullExportProcessed() {
		return wasFullExportProcessed;
	}

	/**
	 * Indicates whether the latest coverage version within Melnevo is not available or outdated compared to the
	 * version in the ABAP system. Hence the coverage data has to be stored in Melnevo.
	 */
	public boolean isCoverageDataOutdatedOrMissing() {
		return isCoverageDataOutdatedOrMissing;
	}

	/**
	 * @return commitTime of the latest commit.
	 */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	private UpdateResult(boolean isCoverageDataOutdatedOrMissing, Instant commitTime, SapVersion sapVersion,
			boolean wasFullExportProcessed) {
		this.isCoverageDataOutdatedOrMissing = isCoverageDataOutdatedOrMissing;
		this.commitTime = commitTime;
		this.sapVersion = sapVersion;
		this.wasFullExportProcessed = wasFullExportProcessed;
	}
}
