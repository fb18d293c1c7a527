/*
 * Carries the inputs of an embedding and clustering suggestion job: the test query, the coverage
 * restriction, which partitions supply test durations, and the ranking algorithm, distance metric
 * and tuning values. Fields are bound from REST query parameters with the stated defaults and
 * serialized under their JSON names. Setters let callers adjust the query, partitions and
 * algorithm after binding. resolvePartitionFilter folds allPartitions and partitions into one
 * nullable set.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Options used for computing and storing the suggested tests for the embedding + clustering
 * algorithm on the backend side.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here should be backwards compatible!</p>
 */
@IndexValueClass
public final class EmbeddingClusteringSuggestionJobOptions extends TestSuggestionJobBase {

	private static final long serialVersionUID = 1;

	@QueryParam("test-query")
	@JsonProperty("testQuery")
	@Parameter(description = "Test-implementation query defining the eligible test set. Empty = all tests.",
			required = true, allowEmptyValue = true)
	private String testQuery;

	@QueryParam("only-with-coverage")
	@JsonProperty("onlyWithCoverage")
	@Parameter(description = "If true, only consider tests for which testwise coverage exists.")
	private boolean onlyWithCoverage;

	/**
	 * Read only when allPartitions is false; a null list and an empty list both resolve to an
	 * empty filter.
	 */
	@QueryParam("partitions")
	@JsonProperty("partitions")
	@Parameter(description = "Upload partitions whose execution data contributes test durations. Ignored when "
			+ "all-partitions is true. When all-partitions is false and no partition is given, no durations "
			+ "are considered and every test duration is treated as 0.")
	private @Nullable List<String> partitions;

	/**
	 * The field initializer mirrors the DefaultValue, so an instance made with the implicit
	 * no-argument constructor outside query binding also uses all partitions.
	 */
	@QueryParam("all-partitions")
	@DefaultValue("true")
	@JsonProperty("allPartitions")
	@Parameter(description = "If true (default), all partitions' execution data contributes test durations. "
			+ "If false, only the explicitly listed partitions are considered.")
	private boolean allPartitions = true;

	/**
	 * Unlike allPartitions, algorithm and distanceMetric have no field initializer, so they stay
	 * null unless query binding or deserialization sets them, or setAlgorithm for the algorithm.
	 */
	@QueryParam("algorithm")
	@DefaultValue("GREEDY_DIVERSE")
	@JsonProperty("algorithm")
	@Parameter(description = "Ranking algorithm.")
	private EEmbeddingTestSelectionAlgorithm algorithm;

	@QueryParam("distance-metric")
	@DefaultValue("COSINE")
	@JsonProperty("distanceMetric")
	@Parameter(description = "Distance metric between embedding vectors.")
	private EEmbeddingDistanceMetric distanceMetric;

	@QueryParam("use-execution-time-normalization")
	@DefaultValue("false")
	@JsonProperty("useExecutionTimeNormalization")
	@Parameter(description = "If true, divide the diversity score by (executionTime + 1).")
	private boolean useExecutionTimeNormalization = false;

	@QueryParam("hac-target-cluster-count")
	@DefaultValue("-1")
	@JsonProperty("hacTargetClusterCount")
	@Parameter(description = "Target cluster count for the hierarchical algorithm. -1 = auto.")
	private int hacTargetClusterCount = -1;

	/**
	 * Boxed so that an omitted parameter stays null and can be told apart from an explicit seed of
	 * 0.
	 */
	@QueryParam("random-seed")
	@JsonProperty("randomSeed")
	@Parameter(description = "Seed for the experimental RANDOM_BASELINE algorithm. If omitted, no "
			+ "seed is set and the ordering is non-deterministic (runs may differ). Set it to make a "
			+ "run reproducible or to average over multiple fixed draws. Ignored by other algorithms.")
	private @Nullable Long randomSeed;

	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}

	public @Nullable List<String> getPartitions() {
		return partitions;
	}

	public void setPartitions(@Nullable List<String> partitions) {
		this.partitions = partitions;
	}

	public boolean isAllPartitions() {
		return allPartitions;
	}

	public void setAllPartitions(boolean allPartitions) {
		this.allPartitions = allPartitions;
	}

	/**
	 * Resolves the execution-data partition filter. Returns {@code null} (all partitions) when
	 * {@link #allPartitions} is true; otherwise the explicitly listed partitions (an empty set when
	 * none are listed, meaning no partition contributes durations).
	 */
	public @Nullable Set<String> resolvePartitionFilter() {
		// Example: allPartitions true with partitions [a] still yields null, so the list is
		// ignored.
		if (allPartitions) {
			return null;
		}
		// With allPartitions false, a null list gives the immutable Set.of(), while [a, a, b]
		// gives a new mutable set {a, b} with the duplicate dropped; because the set is a fresh
		// copy, later changes to partitions do not reach it.
		return partitions == null ? Set.of() : new HashSet<>(partitions);
	}

	public EEmbeddingTestSelectionAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(EEmbeddingTestSelectionAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public EEmbeddingDistanceMetric getDistanceMetric() {
		return distanceMetric;
	}

	public boolean isUseExecutionTimeNormalization() {
		return useExecutionTimeNormalization;
	}

	public int getHacTargetClusterCount() {
		return hacTargetClusterCount;
	}

	public @Nullable Long getRandomSeed() {
		return randomSeed;
	}
}
