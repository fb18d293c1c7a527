package com.melnevo.index.repository.artifact_store;

import java.io.Serializable;

import org.jspecify.annotations.NullMarked;

/**
 * Represents an artifact that was seen in the current scan but has to be processed later. This is the case if the commit
 * it belongs to could not yet be processed.
 */
@NullMarked
public record DeferredArtifact(
		/** The artifact that is deferred. */
		ArtifactStoreItemData item,
		/** Representative first revision (technical) */
		String revision,
		/** Counts how often we have seen an artifacts during scans. */
		int warningCount) implements Serializable {

	/**
	 * Part of the serialized form; changing fields without care breaks reading stored instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @return Returns the full path of the artifact.
	 */
	public String artifactPath() {
		// Delegates to the item, so the path always matches the deferred item.
		return item.getFullPath();
	}

}
