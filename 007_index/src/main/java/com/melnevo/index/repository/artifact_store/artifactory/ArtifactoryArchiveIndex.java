/*
 * Provides an Artifactory archive content index: a compressed store index with String values whose
 * name is built per connection. It gives the base class a download retry limit that is read once
 * from a system property.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED, valueClasses = { String.class })
public class ArtifactoryArchiveIndex extends ArchiveIndexBase {

	/**
	 * Maximum number of retries when downloading a file from Artifactory.
	 */
	private static final int MAX_RETRY_COUNT = Integer
			.parseInt(System.getProperty("com.melnevo.artifactory.max-download-retry-count", "3"));
	
	public static final String BASE_NAME = "artifactory-archive-content";

	public ArtifactoryArchiveIndex(IStore store) {
		super(store);
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	// For example, connection identifier "conn1" gives "conn1-artifactory-archive-content".
	public static @NonNull String createIndexName(String connectionIdentifier) {
		return connectionIdentifier + "-" + BASE_NAME;
	}
}
