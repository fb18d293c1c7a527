/*
 * Immutable, serializable options for one instance comparison run: optional credentials for the
 * remote instance, the local and remote snapshot ids, a flag for an externally uploaded snapshot,
 * and the requesting username. Jackson builds instances through the annotated constructor. When
 * writing JSON, the remoteInstanceCredentials property is taken from getRedactedCredentials, so
 * the written form holds the redacted credentials. getRemoteInstanceCredentials still returns the
 * unredacted object held in memory.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds options required to compute instance comparison results
 */
@IndexValueClass
public class InstanceComparisonComputationOptions implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * These property names are shared by the field annotations, the constructor parameters and the
	 * JsonGetter, so reading and writing use the same keys.
	 */
	private static final String REMOTE_INSTANCE_CREDENTIALS_PROPERTY = "remoteInstanceCredentials";
	private static final String LOCAL_SNAPSHOT_ID_PROPERTY = "localSnapshotId";
	private static final String REMOTE_SNAPSHOT_ID_PROPERTY = "remoteSnapshotId";
	private static final String USERNAME_PROPERTY = "username";
	private static final String EXTERNALLY_UPLOADED_SNAPSHOT_PROPERTY = "externallyUploadedSnapshot";

	/**
	 * This field annotation names the property, but when writing, Jackson takes the value from the
	 * JsonGetter method below rather than from this field.
	 */
	@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY)
	private final @Nullable InstanceCredentials remoteInstanceCredentials;

	@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY)
	private final String localSnapshotId;

	@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY)
	private final String remoteSnapshotId;

	@JsonProperty(EXTERNALLY_UPLOADED_SNAPSHOT_PROPERTY)
	private final boolean externallyUploadedSnapshot;

	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	/**
	 * Values are stored exactly as given, with no checks; only the credentials are declared
	 * nullable.
	 */
	@JsonCreator
	public InstanceComparisonComputationOptions(@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY) @Nullable InstanceCredentials remoteInstanceCredentials,
												@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY) String localSnapshotId,
												@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY) String remoteSnapshotId,
												@JsonProperty(EXTERNALLY_UPLOADED_SNAPSHOT_PROPERTY) boolean externallyUploadedSnapshot,
												@JsonProperty(USERNAME_PROPERTY) String username) {
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.externallyUploadedSnapshot = externallyUploadedSnapshot;
		this.username = username;
	}

	/**
	 * The nullable field is wrapped so callers must handle the case with no credentials; a present
	 * value is the unredacted object.
	 */
	public Optional<InstanceCredentials> getRemoteInstanceCredentials() {
		return Optional.ofNullable(remoteInstanceCredentials);
	}

	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	public String getUsername() {
		return username;
	}

	public boolean isExternallyUploadedSnapshot() {
		return externallyUploadedSnapshot;
	}

	/**
	 * @return the redacted remote instance credentials used for serialization, or null if there are none
	 */
	@JsonGetter(REMOTE_INSTANCE_CREDENTIALS_PROPERTY)
	@Nullable InstanceCredentials getRedactedCredentials() {
		// Null credentials yield null without calling asRedacted, so options without remote
		// credentials still serialize.
		return remoteInstanceCredentials != null ? remoteInstanceCredentials.asRedacted() : null;
	}

}
