/*
 * Project index entry in the legacy shape, with a string id, an optional alias and an alias list.
 * It is read from JSON or built back from a V89ProjectInfoMigrated, and V89ProjectInfoMigrated
 * reads its package-visible fields during migration. The JSON constructor normalizes the two alias
 * fields so that aliases is never null and alias equals its first element when there is one.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V88 version of model class.
 */
public class V89ProjectInfoUnmigrated implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";

	private static final String NAME_PROPERTY = "name";

	private static final String ALIAS_PROPERTY = "alias";

	private static final String ALIASES_PROPERTY = "aliases";

	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";

	/** Id. */
	@JsonProperty(ID_PROPERTY)
	/* package */ String id;

	/** Optional descriptive alias. */
	@JsonProperty(ALIAS_PROPERTY)
	/* package */ @Nullable String alias;

	/** Optional descriptive aliases. */
	@JsonProperty(ALIASES_PROPERTY)
	/* package */ @Nullable List<String> aliases;

	/** ID of parent project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	/* package */ @Nullable String parentProjectId;

	/** Descriptive name. */
	@JsonProperty(NAME_PROPERTY)
	/* package */ String name;

	/** Optional descriptive text. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	/* package */ @Nullable String description;

	/** The unix time when the project was created. */
	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	/* package */ long creationTimestamp;

	/** Whether this project is currently being deleted. */
	@JsonProperty("deleting")
	/* package */ boolean deleting = false;

	/** Whether this project is currently being reanalyzed. */
	@JsonProperty("reanalyzing")
	/* package */ boolean reanalyzing = false;

	/** Whether this project is currently being copied. */
	@JsonProperty("copyingData")
	/* package */ boolean copyingData = false;

	/**
	 * Jackson creator; the status flags are set from their annotated fields afterwards.
	 */
	@JsonCreator
	public V89ProjectInfoUnmigrated(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(ALIAS_PROPERTY) String alias, @JsonProperty(ALIASES_PROPERTY) List<String> aliases,
			@JsonProperty(PARENT_PROJECT_ID_PROPERTY) String parentProjectId,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp) {
		this.id = id;
		this.name = name;
		// Builds a fresh alias list with the single alias first, then the given aliases, without
		// removing duplicates. Example: alias a and aliases b, a gives a, b, a with alias a. An
		// empty alias and null aliases give an empty list and leave alias null.
		this.aliases = new ArrayList<>();
		if (!StringUtils.isEmpty(alias)) {
			this.aliases.add(alias);
		}
		if (!CollectionUtils.isNullOrEmpty(aliases)) {
			this.aliases.addAll(aliases);
		}
		if (!this.aliases.isEmpty()) {
			this.alias = this.aliases.get(0);
		}
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;

		// A null parent is allowed, but an empty string throws IllegalStateException.
		if (parentProjectId != null) {
			Preconditions.checkState(!StringUtils.isEmpty(parentProjectId), "Can't have an empty parent project id. " +
					"Must be either null or a non-empty string.");
		}
	}

	public V89ProjectInfoUnmigrated(V89ProjectInfoMigrated migrated) {
		// The legacy id becomes the internal id's string form, and the parent is also written as
		// an internal id string.
		this.id = migrated.internalId.toString();
		this.name = migrated.name;
		this.aliases = CollectionUtils.map(migrated.publicIds, ProjectIdBase::toString);
		// get(0) relies on the migrated object's non-empty public id list.
		this.alias = this.aliases.get(0);
		this.parentProjectId = Optional.ofNullable(migrated.parentProjectId).map(ProjectIdBase::toString).orElse(null);
		this.description = migrated.description;
		this.creationTimestamp = migrated.creationTimestamp;
	}

}
