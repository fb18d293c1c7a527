/*
 * Reduces the embedded tests to at most targetClusterCount representatives and then orders them.
 * The cluster list starts as one singleton per test and stays sorted by each cluster's smallest
 * path, so every run makes the same merges. Each merge pass scores all cluster pairs from scratch,
 * with no distances cached between passes.
 */
package com.melnevo.service.testimpact.test_suggestion.embedding_clustering;

import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingDistanceMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Clusters test embeddings into {@code targetClusterCount} clusters via deterministic agglomerative
 * hierarchical clustering with average linkage, picks the alphabetically smallest test of each
 * cluster as its representative, and then hands off to {@link GreedyDiverseTestRanker}, which
 * ranks the representatives with a farthest-first pass to produce the final ranking.
 */
public class HierarchicalClusterTestSelector {

	private final Map<UniformPath, float[]> embeddingsByPath;
	private final Map<UniformPath, Long> executionTimesByPath;
	private final EEmbeddingDistanceMetric distanceMetric;
	private final boolean useExecutionTimeNormalization;
	private final int targetClusterCount;

	public HierarchicalClusterTestSelector(Map<UniformPath, float[]> embeddingsByPath,
			Map<UniformPath, Long> executionTimesByPath, EEmbeddingDistanceMetric distanceMetric,
			boolean useExecutionTimeNormalization, int targetClusterCount) {
		// With a target of 0, merging would go on down to one cluster, find no pair left and fail
		// there.
		if (targetClusterCount < 1) {
			throw new IllegalArgumentException("targetClusterCount must be at least 1");
		}
		this.embeddingsByPath = embeddingsByPath;
		this.executionTimesByPath = executionTimesByPath;
		this.distanceMetric = distanceMetric;
		this.useExecutionTimeNormalization = useExecutionTimeNormalization;
		this.targetClusterCount = targetClusterCount;
	}

	/**
	 * Produces a cluster-based ranking of the tests: one representative per cluster, ordered
	 * farthest-first.
	 *
	 * @return ordered list of test paths
	 */
	public List<UniformPath> rank() {
		if (embeddingsByPath.isEmpty()) {
			return List.of();
		}
		List<List<UniformPath>> clusters = clusterTests();
		Map<UniformPath, float[]> representativeEmbeddings = pickClusterRepresentatives(clusters);
		return new GreedyDiverseTestRanker(representativeEmbeddings, executionTimesByPath, distanceMetric,
				useExecutionTimeNormalization).rank();
	}

	private List<List<UniformPath>> clusterTests() {
		List<List<UniformPath>> clusters = new ArrayList<>();
		// The TreeSet puts the first clusters in ascending path order, which the sorted
		// reinsertion after each merge relies on. With no more tests than the target, no merge
		// happens.
		for (UniformPath path : new TreeSet<>(embeddingsByPath.keySet())) {
			clusters.add(Collections.singletonList(path));
		}
		while (clusters.size() > targetClusterCount) {
			mergeClosestClusterPair(clusters);
		}
		return clusters;
	}

	private void mergeClosestClusterPair(List<List<UniformPath>> clusters) {
		int bestI = -1;
		int bestJ = -1;
		double bestDistance = Double.POSITIVE_INFINITY;
		// The strict < keeps the first pair on ties: smallest i, then smallest j. NaN distances
		// compare false, and infinite ones never beat the starting +infinity, so bestI stays -1.
		for (int i = 0; i < clusters.size(); i++) {
			for (int j = i + 1; j < clusters.size(); j++) {
				double distance = computeAverageLinkageDistance(clusters.get(i), clusters.get(j));
				if (distance < bestDistance) {
					bestDistance = distance;
					bestI = i;
					bestJ = j;
				}
			}
		}
		if (bestI < 0) {
			throw new IllegalStateException(
					"All pairwise cluster distances are non-finite. At least one embedding vector contains NaN or infinity; check the embedding provider response.");
		}

		List<UniformPath> merged = new ArrayList<>(clusters.get(bestI));
		merged.addAll(clusters.get(bestJ));
		// bestJ is removed first because bestJ > bestI; removing bestI first would shift bestJ
		// down by one and drop the wrong cluster.
		clusters.remove(bestJ);
		clusters.remove(bestI);

		// Reinserts the merged cluster by its smallest path, so the list stays ordered by cluster
		// minimum. Paths are unique map keys, so the search returns -(insertion point) - 1, which
		// is decoded below.
		int insertionIndex = Collections.binarySearch(clusters, merged,
				(a, b) -> Collections.min(a).compareTo(Collections.min(b)));
		if (insertionIndex < 0) {
			insertionIndex = -insertionIndex - 1;
		}
		clusters.add(insertionIndex, merged);
	}

	private double computeAverageLinkageDistance(List<UniformPath> clusterA, List<UniformPath> clusterB) {
		double sumOfDistances = 0;
		for (UniformPath a : clusterA) {
			float[] embeddingA = embeddingsByPath.get(a);
			for (UniformPath b : clusterB) {
				sumOfDistances += distanceMetric.computeDistance(embeddingA, embeddingsByPath.get(b));
			}
		}
		// Mean over all cross pairs. Example: {a} vs {b, c} with d(a,b)=1 and d(a,c)=3 gives
		// (1+3)/(1*2)=2.
		return sumOfDistances / (clusterA.size() * clusterB.size());
	}

	private Map<UniformPath, float[]> pickClusterRepresentatives(List<List<UniformPath>> clusters) {
		Map<UniformPath, float[]> representativeEmbeddings = new HashMap<>(clusters.size());
		for (List<UniformPath> cluster : clusters) {
			// The representative's own embedding is used, not a cluster centroid.
			UniformPath representative = Collections.min(cluster);
			representativeEmbeddings.put(representative, embeddingsByPath.get(representative));
		}
		return representativeEmbeddings;
	}
}
