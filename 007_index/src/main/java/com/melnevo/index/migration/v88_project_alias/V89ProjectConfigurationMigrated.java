/*
 * Project configuration in the migrated shape, where the project has an InternalProjectId and a
 * non-empty list of PublicProjectId values instead of a legacy id and aliases. An instance comes
 * either from JSON through the creator, or from a V89ProjectConfigurationUnmigrated, whose alias,
 * aliases and id are merged into the public ids. All other settings are handed over by reference.
 * setPublicIds holds the rule that the public id list is never null or empty, and
 * V89ProjectConfigurationUnmigrated relies on it when converting back.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V88 version of model class.
 */
public class V89ProjectConfigurationMigrated implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";

	private static final String INTERNAL_ID_PROPERTY = "internalId";

	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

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
	@JsonProperty(INTERNAL_ID_PROPERTY)
	/* package */ InternalProjectId internalId;

	@JsonProperty(PUBLIC_IDS_PROPERTY)
	/* package */ List<PublicProjectId> publicIds;

	/** ID of parent project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	/* package */ @Nullable PublicProjectId parentProjectId;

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
	 * Jackson passes only these four properties to the constructor; the remaining annotated fields
	 * are set afterwards, and connectors keeps its empty list when the document has none.
	 */
	@JsonCreator
	public V89ProjectConfigurationMigrated(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(INTERNAL_ID_PROPERTY) String internalId,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<String> publicIds,
			@JsonProperty(PROFILE_PROPERTY) String profile) {
		this.name = name;
		// A missing, empty or placeholder internal id is replaced by a random UUID string, so
		// every deserialized configuration gets some internal id.
		if (StringUtils.isEmpty(internalId) || internalId.equals("Not yet assigned")) {
			internalId = UUID.randomUUID().toString();
		}
		this.internalId = new InternalProjectId(internalId);
		setPublicIds(PublicProjectId.of(publicIds));
		this.profile = profile;
	}

	/**
	 * Delegates to the two-argument constructor with a fresh id from InternalProjectId.create().
	 */
	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated) {
		this(unmigrated, InternalProjectId.create());
	}

	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated,
			InternalProjectId internalProjectId) {
		this.name = unmigrated.name;
		this.internalId = internalProjectId;
		this.publicIds = new ArrayList<>();
		// If aliases is null or empty but the single alias is set, the unmigrated object's own
		// aliases field is overwritten with a one-element list of that alias, so older records
		// with only alias still carry it over.
		if (CollectionUtils.isNullOrEmpty(unmigrated.aliases) && !StringUtils.isEmpty(unmigrated.alias)) {
			unmigrated.aliases = List.of(unmigrated.alias);
		}
		if (unmigrated.aliases != null) {
			this.publicIds.addAll(PublicProjectId.of(unmigrated.aliases));
		}
		// The legacy id is added as a public id unless aliases already holds the same string.
		// Example: aliases web, api with id api gives web, api; with id p7 it gives web, api, p7.
		// Either way the list ends up non-empty.
		if (unmigrated.aliases == null || !unmigrated.aliases.contains(unmigrated.id)) {
			this.publicIds.add(new PublicProjectId(unmigrated.id));
		}
		// A null or empty parent id becomes null; otherwise the string is wrapped as a
		// PublicProjectId without any lookup.
		if (StringUtils.isEmpty(unmigrated.parentProjectId)) {
			this.parentProjectId = null;
		} else {
			this.parentProjectId = new PublicProjectId(unmigrated.parentProjectId);
		}
		this.description = unmigrated.description;
		this.profile = unmigrated.profile;
		this.embeddedProfile = unmigrated.embeddedProfile;
		this.metricThresholdConfiguration = unmigrated.metricThresholdConfiguration;
		this.analysisGranularity = unmigrated.analysisGranularity;
		// The connector elements are shared, but they go into this object's own list, not the
		// unmigrated one.
		this.connectors.addAll(unmigrated.connectors);
	}

	/**
	 * Throws IllegalStateException for a null or empty list; the list is stored as given, not
	 * copied.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds), "At least one public ID needs to be " +
				"provided.");
		this.publicIds = publicIds;
	}

}
