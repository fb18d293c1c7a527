/*
 * Wraps annotations in a JSON object whose single field, annotations, holds the array.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerCodeInsightAnnotations(
	@JsonProperty("annotations") BitbucketServerCodeInsightAnnotation[] annotations) {

	public BitbucketServerCodeInsightAnnotations(BitbucketServerCodeInsightAnnotation annotation) {
		// Builds a one-element array so a single annotation is sent in the same shape as many.
		this(new BitbucketServerCodeInsightAnnotation[]{annotation});
	}

	@Override
	@JsonProperty("annotations")
	public BitbucketServerCodeInsightAnnotation[] annotations() {
		return this.annotations;
	}
}
