/*
 * Immutable, serializable record of one access key, holding its stored hash, a creation time in
 * epoch milliseconds and a random UUID assigned at construction.
 */
package com.melnevo.core.authenticate.melnevo.accesskeys;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class AccessKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UUID id;

	private final String hash;

	private final long creationTimestamp;

	public AccessKey(String hash) {
		this(hash, System.currentTimeMillis());
	}

	public AccessKey(String hash, long creationTimestamp) {
		this.hash = hash;
		this.creationTimestamp = creationTimestamp;
		// A new random ID is drawn on each construction, so two keys built from the same hash and
		// timestamp still differ.
		this.id = generateId();
	}

	private UUID generateId() {
		return UUID.randomUUID();
	}

	public String getHash() {
		return hash;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public UUID getId() {
		return id;
	}
}
