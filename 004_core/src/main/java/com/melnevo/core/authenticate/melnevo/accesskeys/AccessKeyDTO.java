/*
 * Copies only the ID and creation timestamp of an AccessKey and exposes them to JSON as id and
 * creationTimestamp, so the hash is not carried along.
 */
package com.melnevo.core.authenticate.melnevo.accesskeys;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

/** Wrapper for the {@link AccessKey} without hash. */
public class AccessKeyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ID = "id";
	private static final String CREATION_TIMESTAMP = "creationTimestamp";

	@JsonProperty(ID)
	private final UUID id;

	@JsonProperty(CREATION_TIMESTAMP)
	private final long creationTimestamp;

	/**
	 * Passing null throws a NullPointerException at the first getter call.
	 */
	public AccessKeyDTO(AccessKey accessKey) {
		this.id = accessKey.getId();
		this.creationTimestamp = accessKey.getCreationTimestamp();
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}
}
