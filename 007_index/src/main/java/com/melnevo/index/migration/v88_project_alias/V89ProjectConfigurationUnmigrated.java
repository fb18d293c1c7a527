/*
 * Project configuration in the legacy shape, with one string id, an optional single alias and an
 * optional alias list, plus the same analysis settings as V89ProjectConfigurationMigrated. It is
 * either read from JSON or built back from a migrated configuration. The migrated class reads its
 * package-visible fields directly, and may replace aliases in place while converting.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * V88 version of model class.
 */
public class V89ProjectConfigurationUnmigrated implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";

	private static final String ID_PROPERTY = "id";

	private static final String ALIAS_PROPERTY = "alias";

	private static final String ALIASES_PROPERTY = "aliases";

	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String PROFILE_PROPERTY = "profile";

	private static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	private static final String METRIC_THRESHOLD_CONFIGURATION_PROPERTY = "metricThresholdConfiguration";

	private static final String ANALYSIS_GRANULARITY_PROPERTY = "analysisGranularity";

	private static final String CONNECTORS_PROPERTY = "connectors";

	/** Descriptive name. */
	@JsonProperty(NAME_PROPERTY)
	/* package */ String name;

	/** Generated id. */
	@JsonProperty(ID_PROPERTY)
	public String id;

	/** Optional descriptive alias. */
	@JsonProperty(ALIAS_PROPERTY)
	/* package */ @Nullable String alias;

	/** Optional descriptive aliases. */
	@JsonProperty(ALIASES_PROPERTY)
	/* package */ @Nullable List<String> aliases;

	/** ID of parent project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	/* package */ @Nullable String parentProjectId;

	/** Optional descriptive text. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	/* package */ @Nullable String description;

	/** The profile used when scanning the project. */
	@JsonProperty(PROFILE_PROPERTY)
	/* package */ String profile;

	/** The embedded configuration or {@code null} if none. */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	/* package */ @Nullable AnalysisProfile embeddedProfile;

	@JsonProperty(METRIC_THRESHOLD_CONFIGURATION_PROPERTY)
	/* package */ @Nullable MetricThresholdConfiguration metricThresholdConfiguration;

	/** Config to specify the analysed granularity of events, like commits. */
	@JsonProperty(ANALYSIS_GRANULARITY_PROPERTY)
	/* package */ @Nullable V89CommitGranularityConfiguration analysisGranularity;

	@JsonProperty(CONNECTORS_PROPERTY)
	/* package */ List<ConnectorConfiguration> connectors = new ArrayList<>();

	/**
	 * Jackson supplies name, id and profile here and sets the other annotated fields afterwards;
	 * alias and aliases stay null when absent.
	 */
	@JsonCreator
	public V89ProjectConfigurationUnmigrated(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(PROFILE_PROPERTY) String profile) {
		this.name = name;
		this.id = id;
		this.profile = profile;
	}

	/**
	 * Reverse conversion: the public ids become alias and aliases, and the internal id becomes the
	 * legacy id string.
	 */
	public V89ProjectConfigurationUnmigrated(V89ProjectConfigurationMigrated migrated) {
		this.name = migrated.name;
		// The legacy id receives the internal id's string form, so the public ids show up only in
		// alias and aliases.
		this.id = migrated.internalId.toString();
		// get(0) needs at least one public id. The migrated constructors ensure this, through
		// setPublicIds or by appending the legacy id. The first public id acts as the single
		// alias.
		this.alias = migrated.publicIds.get(0).toString();
		this.aliases = CollectionUtils.map(migrated.publicIds, ProjectIdBase::toString);
		// A null parent stays null; otherwise its string form is stored.
		this.parentProjectId = Optional.ofNullable(migrated.parentProjectId).map(ProjectIdBase::toString).orElse(null);
		this.description = migrated.description;
		this.profile = migrated.profile;
		this.embeddedProfile = migrated.embeddedProfile;
		this.metricThresholdConfiguration = migrated.metricThresholdConfiguration;
		this.analysisGranularity = migrated.analysisGranularity;
		// Connector elements are shared, but the list is this object's own.
		this.connectors.addAll(migrated.connectors);
	}

}
