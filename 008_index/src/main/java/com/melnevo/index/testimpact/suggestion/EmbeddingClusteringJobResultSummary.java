package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Embedding-clustering specific summary stats that are computed at the end of a
 * suggestion job and are returned to the frontend.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here must be backwards compatible
 * (only optional/nullable additions; never rename, retype or reorder an existing field).</p>
 */
@IndexValueClass
public record EmbeddingClusteringJobResultSummary(@JsonProperty("testCount") int testCount,
												  @JsonProperty("embeddingModelName") String embeddingModelName,
												  @JsonProperty("algorithm") EEmbeddingTestSelectionAlgorithm algorithm,
												  @JsonProperty("distanceMetric") EEmbeddingDistanceMetric distanceMetric,
												  @JsonProperty("cacheHits") int cacheHits,
												  @JsonProperty("cacheMisses") int cacheMisses,
												  @JsonProperty("failedEmbeddings") int failedEmbeddings,
												  @JsonProperty("runtimeMillis") long runtimeMillis) implements ITestSuggestionJobResultSummary {

	public EmbeddingClusteringJobResultSummary {
		if (runtimeMillis < 0) {
			throw new IllegalArgumentException("Runtime must not be negative!");
		}
	}

	@JsonProperty("testCount")
	@Override
	public int testCount() {
		return testCount;
	}

	@JsonProperty("embeddingModelName")
	@Override
	public String embeddingModelName() {
		return embeddingModelName;
	}

	@JsonProperty("algorithm")
	@Override
	public EEmbeddingTestSelectionAlgorithm algorithm() {
		return algorithm;
	}

	@JsonProperty("distanceMetric")
	@Override
	public EEmbeddingDistanceMetric distanceMetric() {
		return distanceMetric;
	}

	@JsonProperty("cacheHits")
	@Override
	public int cacheHits() {
		return cacheHits;
	}

	@JsonProperty("cacheMisses")
	@Override
	public int cacheMisses() {
		return cacheMisses;
	}

	@JsonProperty("failedEmbeddings")
	@Override
	public int failedEmbeddings() {
		return failedEmbeddings;
	}

	@JsonProperty("runtimeMillis")
	@Override
	public long runtimeMillis() {
		return runtimeMillis;
	}
}
