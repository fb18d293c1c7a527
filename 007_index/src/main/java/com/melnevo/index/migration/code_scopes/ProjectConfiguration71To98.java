package com.melnevo.index.migration.code_scopes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Project configuration in the format used for the migration of old project configuration files.
 */
public class ProjectConfiguration71To98 {

	private static final String NAME_PROPERTY = "name";

	/** Name of the internal ID property. */
	public static final String INTERNAL_ID_PROPERTY = "internalId";

	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String PROFILE_PROPERTY = "profile";

	/** Name of the embedded profile property. */
	public static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	private static final String METRIC_THRESHOLD_CONFIGURATION_PROPERTY = "metricThresholdConfiguration";

	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";

	/** Name of the connectors property. */
	public static final String CONNECTORS_PROPERTY = "connectors";

	private static final String EXTERNAL_STORAGE_BACKEND_PROPERTY = "externalStorageBackend";

	private static final String PRESELECTED_UI_BRANCH = "preselectedUIBranch";

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/**
	 * The system-internal unique identifier of the project.
	 */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	private InternalProjectId internalId;

	/**
	 * The system-internal identifier that maps the project to an external storage key.
	 */
	@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY)
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	@JsonProperty(PUBLIC_IDS_PROPERTY)
	private List<PublicProjectId> publicIds;

	/** parent project ID. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	private @Nullable IProjectId parentProjectId;

	/** Description of the project (optional) */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/**
	 * The ID of the analysis profile used by the project.
	 */
	@JsonProperty(PROFILE_PROPERTY)
	private @Nullable String profile;

	/** The embedded analysis profile in case the project uses an embedded profile. */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	private @Nullable AnalysisProfile embeddedProfile;

	/** Metric threshold configuration of the project (optional) */
	@JsonProperty(METRIC_THRESHOLD_CONFIGURATION_PROPERTY)
	private @Nullable MetricThresholdConfiguration metricThresholdConfiguration;

	/** Branching configuration of the project (optional) */
	@JsonProperty(BRANCHING_CONFIGURATION_PROPERTY)
	private @Nullable ProjectBranchingConfiguration branchingConfiguration;

	/** External storage backend id */
	@JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY)
	private @Nullable String externalStorageBackend;

	/**
	 * Configurations for all connectors that are declared in this project.
	 */
	@JsonProperty(CONNECTORS_PROPERTY)
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/**
	 * The preselected branch in the web UI for this project (optional).
	 */
	@JsonProperty(PRESELECTED_UI_BRANCH)
	private @Nullable String preselectedUIBranch;

	/** Returns the branch to preselect in the web UI, by default null. */
	public @Nullable String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	/** Sets the preselected branch in the web UI */
	public void setPreselectedUIBranch(@Nullable String preselectedUIBranch) {
		this.preselectedUIBranch = preselectedUIBranch;
	}

	/**
	 * Constructor. Creates new internal and external storage mapping IDs if none are given.
	 */
	@JsonCreator
	public ProjectConfiguration71To98(@JsonProperty(NAME_PROPERTY) String name,
									  @JsonProperty(INTERNAL_ID_PROPERTY) @Nullable InternalProjectId internalId,
									  @JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY) @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
									  @JsonProperty(PUBLIC_IDS_PROPERTY) List<PublicProjectId> publicIds,
									  @JsonProperty(PROFILE_PROPERTY) @Nullable String profile,
									  @JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY) @Nullable String externalStorageBackend) {
		this.name = name;

		// A missing internal ID is generated freshly, so deserializing the same JSON twice without
		// this field yields two different IDs; the migrated configuration must be written back to
		// keep one.
		this.internalId = Objects.requireNonNullElseGet(internalId, InternalProjectId::create);
		// The same holds for the external storage mapping ID: a new one is created on every read
		// where it is absent.
		this.externalStorageProjectMappingId = Objects.requireNonNullElseGet(externalStorageProjectMappingId,
				ExternalStorageProjectMappingId::create);
		// Goes through the setter so that deserialization of JSON with no or an empty public ID
		// list fails with an IllegalStateException.
		setPublicIds(publicIds);

		this.profile = profile;
		this.externalStorageBackend = externalStorageBackend;
	}

	/**
	 * Constructor. Only used for tests.
	 */
	@VisibleForTesting
	public ProjectConfiguration71To98(String name, PublicProjectId publicId, @Nullable String profile) {
		this.name = name;
		this.internalId = InternalProjectId.create();
		this.externalStorageProjectMappingId = ExternalStorageProjectMappingId.create();
		this.externalStorageBackend = null;

		this.profile = profile;
		// The single public ID is wrapped in an immutable list, so later changes to it are
		// impossible.
		setPublicIds(List.of(publicId));
	}

	/** Checks and sets the public IDs for this config. */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		// Rejects both null and empty lists; the list itself is stored without copying.
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds),
				"At least one public ID needs to be provided.");
		this.publicIds = publicIds;
	}

	/** Sets the branching configuration for the project. */
	public void setBranchingConfiguration(@Nullable ProjectBranchingConfiguration branchingConfiguration) {
		this.branchingConfiguration = branchingConfiguration;
	}

	/**
	 * Sets the default branching configuration: `main|master|trunk|release.*` for 1 year and all other branches
	 * `.*` for 3 months.
	 */
	public void setDefaultBranchingConfiguration() {
		setBranchingConfiguration(createDefaultBranchingConfiguration());
	}

	/**
	 * Order matters if the first matching pattern wins: the specific main, master, trunk and
	 * release pattern is added before the catch-all ".*", which would otherwise match every
	 * branch.
	 */
	private static @NonNull ProjectBranchingConfiguration createDefaultBranchingConfiguration() {
		ProjectBranchingConfiguration branchingConfiguration = new ProjectBranchingConfiguration();
		branchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration("main|master|trunk|release.*", "1 year"));
		branchingConfiguration.addBranchConfiguration(
				new ProjectBranchingConfiguration.BranchConfiguration(".*", "3 months"));
		return branchingConfiguration;
	}

	/** Sets an embedded {@link AnalysisProfile}. */
	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/**
	 * Returns the embedded {@link AnalysisProfile}, if any.
	 */
	public @Nullable AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the name of the config. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the name of the config. */
	public String getName() {
		return name;
	}

	/** Set the profile ID. */
	public void setProfile(@Nullable String profile) {
		this.profile = profile;
	}

}
