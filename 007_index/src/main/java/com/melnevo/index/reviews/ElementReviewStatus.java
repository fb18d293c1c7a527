/*
 * The current review state of one element, stored per uniform path in ElementReviewStatusIndex and
 * serialized under the JSON names given. The persister fills it from a review commit's status,
 * user and timestamp.
 */
package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass
public class ElementReviewStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("status")
	private final ElementReviewCommit.EReviewStatus status;

	/**
	 * Marked nullable; the constructor stores whatever it is given without checks.
	 */
	@JsonProperty("lastChangeUser")
	private final @Nullable String lastChangeUser;

	@JsonProperty("timestamp")
	private final long timestamp;

	public ElementReviewStatus(ElementReviewCommit.EReviewStatus status, String lastChangeUser, long timestamp) {
		this.status = status;
		this.lastChangeUser = lastChangeUser;
		this.timestamp = timestamp;
	}

	public ElementReviewCommit.EReviewStatus getStatus() {
		return status;
	}

	public String getLastChangeUser() {
		return lastChangeUser;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
