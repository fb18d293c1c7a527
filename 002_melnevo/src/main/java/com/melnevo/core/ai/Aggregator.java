package com.melnevo.core.ai;

import java.util.List;
import java.util.function.Function;

/** Aggregates elements of type T. */
public interface Aggregator<T> extends Function<List<T>, T> {
	/**
	 * Mean pooling to aggregate this embedding
	 *
	 * Example: Two embedding vectors with dimension size 2:
	 *   [1, 2],
	 *   [2, 4]
	 *
	 *  Would be aggregated to:
	 *  [1.5, 3]
	 */
	Aggregator<float[]> FLOAT_MEAN_POOLING = embeddings -> {

		// Requires a non-empty list whose vectors all share the first vector's length; an empty
		// list fails here, and a shorter vector fails with an index error.
		int dimension = embeddings.getFirst().length;
		float[] meanEmbedding = new float[dimension];

		for (int i = 0; i < dimension; i++) {
			// Summing in double limits rounding error over many embeddings before the final cast
			// back to float.
			double sum = 0;
			for (float[] emb : embeddings) {
				sum += emb[i];
			}
			meanEmbedding[i] = (float) (sum / embeddings.size());
		}

		return meanEmbedding;
	};
}
