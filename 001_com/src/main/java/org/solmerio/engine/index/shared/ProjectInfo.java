package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Data class holding all relevant project information.
 */
@IndexValueClass
public class ProjectInfo implements Serializable, Comparable<ProjectInfo> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	private static final String INTERNAL_ID_PROPERTY = "internalId";
	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";
	private static final String PRESELECTED_UI_BRANCH = "preselectedUIBranch";
	private static final String DEFAULT_BRANCH_PROPERTY = "defaultBranch";
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";
	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";
	private static final String ANALYSIS_TIMESTAMP_PROPERTY = "analysisTimestamp";

	/** The internal project name of the maintenance project. */
	public static final String MAINTENANCE_PROJECT_INTERNAL_NAME = "##maintenance##";

	/** Unique and stable internal id used for maintaining the project. */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	private final @Nullable InternalProjectId internalId;

	/** The branch that should be preselected in the UI. */
	@JsonProperty(PRESELECTED_UI_BRANCH)
	private @Nullable String preselectedUIBranch;

	/** Default branch for this project. */
	@JsonProperty(DEFAULT_BRANCH_PROPERTY)
	private @Nullable String defaultBranch;

	/**
	 * Unique and stable id used for combining data from external storage and
	 * the project. A new id is created if none is given.
	 */
	@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY)
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/**
	 * Unique and type-safe project ids, in order of precedence (i.e. first is
	 * most important).
	 */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	private List<PublicProjectId> publicIds;

	/** The internal id of the parent project, if any. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	private @Nullable InternalProjectId parentProjectId;

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** The description of the project. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/**
	 * Time of creation of the project.
	 * 
	 * @see System#currentTimeMillis()
	 */
	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	private long creationTimestamp;

	/** The time of the last project analysis in milliseconds since epoch. */
	@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY)
	private long analysisTimestamp;

	/** Whether this project is currently being deleted. */
	@JsonProperty("deleting")
	private boolean deleting = false;

	/** Whether this project is currently being reanalyzed. */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing = false;

	/**
	 * True if we are currently copying data from another project and therefore
	 * blocking usage of the project.
	 */
	@JsonProperty("copyingData")
	private boolean copyingData = false;

	/** Whether this project's setup was completed. */
	@JsonProperty("configurationCompleted")
	private boolean configurationCompleted = true;

	/** Creates a new object with the given properties. */
	@TestOnly
	public ProjectInfo(PublicProjectId... publicProjectIds) {
		// The primary public id's string form becomes the name; an empty argument list throws
		// ArrayIndexOutOfBoundsException before any check runs.
		this(publicProjectIds[0].toString(), Arrays.asList(publicProjectIds));
	}

	/**
	 * Creates a new, empty object with the given default information.
	 */
	@TestOnly
	public ProjectInfo(String name, List<PublicProjectId> publicProjectIds) {
		// Test defaults: fresh ids, no parent, no description, creation timestamp 1, no
		// preselected UI branch and default branch "default".
		this(
				InternalProjectId.create(),
				ExternalStorageProjectMappingId.create(),
				name,
				publicProjectIds,
				null,
				null,
				1L,
				null,
				"default"
		);
	}

	/**
	 * Creates a new object with the given properties. This constructor is meant
	 * to be used in scenarios, in which the instance will be constructed from a
	 * JSON.
	 */
	@JsonCreator
	public ProjectInfo(
			@JsonProperty(INTERNAL_ID_PROPERTY) @Nullable InternalProjectId internalId,
			@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY) @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<PublicProjectId> publicIds,
			@JsonProperty(PARENT_PROJECT_ID_PROPERTY) @Nullable InternalProjectId parentProjectId,
			@JsonProperty(DESCRIPTION_PROPERTY) @Nullable String description,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp,
			@JsonProperty(PRESELECTED_UI_BRANCH) @Nullable String preselectedUIBranch,
			@JsonProperty(DEFAULT_BRANCH_PROPERTY) @Nullable String defaultBranch
	) {
		// A missing id, for example from older JSON, gets a freshly created one, so the non-null
		// getters below do not throw for instances built here.
		this.internalId = Objects.requireNonNullElseGet(internalId, InternalProjectId::create);
		this.externalStorageProjectMappingId = Objects.requireNonNullElseGet(externalStorageProjectMappingId,
				ExternalStorageProjectMappingId::create);
		// Runs while deleting is still false, so a null or empty list is always rejected at
		// construction time.
		this.setPublicIds(publicIds);
		this.name = name;
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
		// The analysis timestamp starts out equal to the creation timestamp, for example 1 for the
		// test constructors.
		this.analysisTimestamp = creationTimestamp;
		this.preselectedUIBranch = preselectedUIBranch;
		this.defaultBranch = defaultBranch;
	}

	/**
	 * Returns the internal project id, which is set in the constructor.
	 */
	public @NonNull InternalProjectId getInternalId() {
		return Objects.requireNonNull(internalId, "Internal ID was expected to be set in the constructor!");
	}

	/**
	 * Returns the external-storage project mapping id, which is set in the
	 * constructor.
	 */
	public @NonNull ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		return Objects.requireNonNull(
				externalStorageProjectMappingId,
				"externalStorageProjectMappingId was expected to be set in the constructor!"
		);
	}

	/**
	 * Throws if the list is empty, which setPublicIds allows only while the project is being
	 * deleted.
	 */
	public PublicProjectId getPrimaryPublicId() {
		return publicIds.getFirst();
	}

	public UnmodifiableList<PublicProjectId> getPublicIds() {
		// Wraps the stored list for callers; the class itself keeps the list it was given.
		return CollectionUtils.asUnmodifiable(publicIds);
	}

	/**
	 * Sets the public ids, which need to contain at least one element unless
	 * isDeleting is true.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		// An empty or null list is accepted only when deleting is already true, so
		// setDeleting(true) must come first.
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds) || isDeleting(),
				"At least one public ID needs to be provided.");
		// The list is stored as given, so later changes by the caller are visible here.
		this.publicIds = publicIds;
	}

	public Optional<InternalProjectId> getParentProjectId() {
		return Optional.ofNullable(parentProjectId);
	}

	public void setParentProjectId(@Nullable InternalProjectId parentProjectId) {
		this.parentProjectId = parentProjectId;
	}

	public String getName() {
		return name;
	}

	public @Nullable String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	public @Nullable String getDefaultBranch() {
		return defaultBranch;
	}

	public void setDefaultBranch(@Nullable String defaultBranch) {
		this.defaultBranch = defaultBranch;
	}

	public void setName(String name) {
		this.name = name;
	}

	public @Nullable String getDescription() {
		return description;
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	public boolean isDeleting() {
		return deleting;
	}

	public boolean isReanalyzing() {
		return reanalyzing;
	}

	public boolean isDeletingOrReanalyzing() {
		return isDeleting() || isReanalyzing();
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	public void setConfigurationCompleted(boolean configurationCompleted) {
		this.configurationCompleted = configurationCompleted;
	}

	public boolean isConfigurationCompleted() {
		return configurationCompleted;
	}

	public void setCopyingData(boolean copyingData) {
		this.copyingData = copyingData;
	}

	public boolean isCopyingData() {
		return copyingData;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProjectInfo that = (ProjectInfo) o;
		// Identity uses only the internal id, public ids and name; flags, description, branches
		// and timestamps are ignored. hashCode uses the same three fields.
		return Objects.equals(internalId, that.internalId)
				&& Objects.equals(publicIds, that.publicIds)
				&& Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(internalId, publicIds, name);
	}

	@Override
	public int compareTo(ProjectInfo other) {
		// A null argument sorts after this instance.
		if (other == null) {
			return -1;
		}

		// The maintenance project, recognised by its primary public id, sorts before every other
		// project.
		if (getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME) &&
				!other.getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)) {
			return -1;
		}
		if (other.getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME) &&
				!getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)) {
			return 1;
		}

		// Otherwise the order is by name, then by primary public id, with nulls last in both.
		return Comparator.comparing(ProjectInfo::getName, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(ProjectInfo::getPrimaryPublicId, Comparator.nullsLast(Comparator.naturalOrder()))
				.compare(this, other);
	}
}
