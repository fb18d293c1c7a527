package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EFindingCreationType;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores information on an architecture in Melnevo.
 */
public class ArchitectureOverviewInfo {

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CHANGE_TYPE_PROPERTY = "changeType";
	private static final String IS_REPOSITORY_ARCHITECTURE_PROPERTY = "isRepositoryArchitecture";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String VIOLATIONS_PROPERTY = "violations";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";
	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";
	private static final String MODIFICATION_TIMESTAMP_PROPERTY = "modificationTimestamp";
	/** Uniform path of the architecture. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Type of change to the pending architecture. */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EArchitecturePendingChangeType changeType;

	/**
	 * Flag whether the architecture was stored in the repository, as compared
	 * to being stored somewhere else in the file system and then uploaded to
	 * Melnevo.
	 */
	@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY)
	private final boolean isRepositoryArchitecture;

	/** Amount of orphans in the architecture. */
	@JsonProperty(ORPHANS_PROPERTY)
	private final int orphans;

	/** Amount of defined dependency violations in the architecture. */
	@JsonProperty(VIOLATIONS_PROPERTY)
	private final int violations;

	/** Defines when to create findings for the upload. */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	private final String findingCreation;

	/** The creation timestamp of the architecture. */
	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	private final long creationTimestamp;

	/** The modification timestamp of the architecture. */
	@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY)
	private final long modificationTimestamp;

	/** Constructor. */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans, EFindingCreationType findingCreation,
			long creationTimestamp, long modificationTimestamp) {
		// findingCreation must not be null; it is stored as its readable name so the JSON carries
		// the display string.
		this(uniformPath, changeType, isRepositoryArchitecture, violations, orphans, findingCreation.getReadableName(),
				creationTimestamp, modificationTimestamp);
	}

	/** Constructor. */
	@JsonCreator
	public ArchitectureOverviewInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EArchitecturePendingChangeType changeType,
			@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY) boolean isRepositoryArchitecture,
			@JsonProperty(VIOLATIONS_PROPERTY) int violations,
			@JsonProperty(ORPHANS_PROPERTY) int orphans,
			@JsonProperty(FINDING_CREATION_PROPERTY) String findingCreation,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp,
			@JsonProperty(MODIFICATION_TIMESTAMP_PROPERTY) long modificationTimestamp) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		this.findingCreation = findingCreation;
		this.creationTimestamp = creationTimestamp;
		this.modificationTimestamp = modificationTimestamp;
	}

	/**
	 * Getter for {@link #uniformPath}
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Getter for {@link #changeType}
	 */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		// Throws a NullPointerException if changeType is null.
		return uniformPath + ": " + changeType.name();
	}

	/**
	 * Equality uses only uniform path and change type; counts, flags and timestamps are ignored,
	 * so two infos for the same path and change compare equal even when their numbers differ.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;
			return uniformPath.equals(otherChangeInfo.uniformPath)
					&& changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals because it is built from the same two fields; both must be
		// non-null.
		return uniformPath.hashCode() + changeType.hashCode();
	}

	/**
	 * Type of change to an architecture that was uploaded via external upload.
	 */
	@ExportToTypeScript
	public enum EArchitecturePendingChangeType {
		/** An architecture was added. */
		ADD,
		/** An existing architecture was modified. */
		MODIFY,
		/** An architecture was deleted. */
		DELETE,
		/** No (pending) change. */
		NONE;
	}
}
