package com.melnevo.index.commit_alert.clone;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.ICommitAlertContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Context for {@link InconsistentCloneChangeAlerter}.
 */
@IndexValueClass
public class InconsistentCloneChangeContext implements ICommitAlertContext {

	/**
	 * The class is serializable and stored in the commit alert index; changing its fields affects
	 * stored entries.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the clone that was removed. */
	@JsonProperty("removedCloneId")
	private final @NonNull String removedCloneId;

	/** The location of the clone in the previous version. */
	@JsonProperty("oldCloneLocation")
	private final @NonNull TextRegionLocation oldCloneLocation;

	/** The new location of the old clone that was expected. */
	@JsonProperty("expectedCloneLocation")
	private final @NonNull TextRegionLocation expectedCloneLocation;

	/** The new location of the old sibling that was expected. */
	@JsonProperty("expectedSiblingLocation")
	private final @NonNull TextRegionLocation expectedSiblingLocation;

	/** Constructor. */
	public InconsistentCloneChangeContext(@NonNull String removedCloneId,
			@NonNull TextRegionLocation oldCloneLocation, @NonNull TextRegionLocation expectedCloneLocation,
			@NonNull TextRegionLocation expectedSiblingLocation) {
		// All four values are required as non-null; the alerter only builds this context after the
		// expected and sibling locations are known.
		this.removedCloneId = removedCloneId;
		this.oldCloneLocation = oldCloneLocation;
		this.expectedCloneLocation = expectedCloneLocation;
		this.expectedSiblingLocation = expectedSiblingLocation;
	}

	/** Getter. */
	public String getRemovedCloneId() {
		return removedCloneId;
	}

	/** Getter. */
	public TextRegionLocation getOldCloneLocation() {
		return oldCloneLocation;
	}

	/** Getter. */
	public TextRegionLocation getExpectedCloneLocation() {
		return expectedCloneLocation;
	}

	/** Getter. */
	public TextRegionLocation getExpectedSiblingLocation() {
		return expectedSiblingLocation;
	}
}
