/*
 * Project index entry in the migrated shape: an InternalProjectId, a non-empty list of
 * PublicProjectId values and a parent given by internal id. It is built from JSON or from a
 * V89ProjectInfoUnmigrated. In that case a new internal id is created, the alias, aliases and
 * legacy id are merged into public ids, and the parent's public id is resolved through the
 * ProjectIndex. setPublicIds holds the rule that the public id list is never null or empty.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.index.ProjectIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * V88 version of model class.
 */
public class V89ProjectInfoMigrated implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String INTERNAL_ID_PROPERTY = "internalId";

	private static final String NAME_PROPERTY = "name";

	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";

	/** The project internal id. */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	/* package */ InternalProjectId internalId;

	@JsonProperty(PUBLIC_IDS_PROPERTY)
	/* package */ List<PublicProjectId> publicIds;

	/** ID of parent project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	/* package */ @Nullable InternalProjectId parentProjectId;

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
	 * Jackson creator; the public ids pass through setPublicIds, so a document without any fails
	 * with IllegalStateException. The status flags are set from their annotated fields.
	 */
	@JsonCreator
	public V89ProjectInfoMigrated(@JsonProperty(INTERNAL_ID_PROPERTY) InternalProjectId internalId,
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<PublicProjectId> publicIds,
			@JsonProperty(PARENT_PROJECT_ID_PROPERTY) InternalProjectId parentProjectId,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp) {
		this.internalId = internalId;
		setPublicIds(publicIds);
		this.name = name;
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Resolving the parent through projectIndex can throw StorageException, which propagates out
	 * of the constructor. The deleting, reanalyzing and copyingData flags are not copied and keep
	 * false.
	 */
	public V89ProjectInfoMigrated(V89ProjectInfoUnmigrated unmigrated, ProjectIndex projectIndex) throws StorageException {
		this.internalId = InternalProjectId.create();
		// As in the configuration migration, a lone alias is written back into the unmigrated
		// object's aliases as a one-element list.
		if (CollectionUtils.isNullOrEmpty(unmigrated.aliases) && !StringUtils.isEmpty(unmigrated.alias)) {
			unmigrated.aliases = List.of(unmigrated.alias);
		}
		// Copies aliases into a new ArrayList, or starts an empty one when null. Adding the legacy
		// id then changes neither the source nor the immutable List.of list created just above.
		var projectIds = Optional.ofNullable(unmigrated.aliases).map(ArrayList::new).orElseGet(ArrayList::new);

		// Example: aliases web with id p7 gives web, p7; aliases p7 with id p7 stays p7. The list
		// is therefore never empty when it reaches setPublicIds.
		if (!projectIds.contains(unmigrated.id)) {
			projectIds.add(unmigrated.id);
		}
		setPublicIds(PublicProjectId.of(projectIds));

		this.name = unmigrated.name;

		if (StringUtils.isEmpty(unmigrated.parentProjectId)) {
			this.parentProjectId = null;
		} else {
			// A non-empty parent is looked up as a public id and stored as the internal id that
			// the index returns.
			this.parentProjectId = projectIndex.resolveToInternalId(new PublicProjectId(unmigrated.parentProjectId));
		}
		this.description = unmigrated.description;
		this.creationTimestamp = unmigrated.creationTimestamp;
	}

	/**
	 * Throws IllegalStateException for a null or empty list; the given list is stored without
	 * copying.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds), "At least one public ID needs to be " +
				"provided.");
		this.publicIds = publicIds;
	}

}
