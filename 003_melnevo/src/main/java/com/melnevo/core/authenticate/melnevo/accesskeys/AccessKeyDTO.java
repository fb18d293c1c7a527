package com.melnevo.core.authenticate.melnevo.accesskeys;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

/**
 * A data transfer object for access keys that does not contain the secret (which is only needed for authenticating,
 * but not for other operations such as allowing to order and delete access keys).
 */
public class AccessKeyDTO implements Serializable {

	/**
	 * The fields are final, so the class is read-only after construction.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique identifier for the access key. */
	@JsonProperty
	private final UUID id;

	/** The creation date of the access key in unix millis. */
	@JsonProperty
	private final long creationTimestamp;

	/**
	 * Copies only the id and the timestamp, so the secret never enters the serialized or JSON
	 * form.
	 */
	public AccessKeyDTO(AccessKey accessKey) {
		this.id = accessKey.id();
		this.creationTimestamp = accessKey.creationTimestamp();
	}

	/** Getter */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}
}
