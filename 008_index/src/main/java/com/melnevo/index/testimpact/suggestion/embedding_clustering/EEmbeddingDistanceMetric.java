package com.melnevo.index.testimpact.suggestion.embedding_clustering;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Distance metrics supported for embedding clustering.
 */
@IndexValueClass
@ExportToTypeScript
public enum EEmbeddingDistanceMetric {

    /**
     * Cosine distance, i.e. one minus the cosine of the angle between two non-zero vectors.
     */
    COSINE,

    /**
     * The Euclidean distance is the straight-line distance between two points in a multi-dimensional space.
     */
    EUCLIDEAN;

    /**
     * Computes the distance between two embedding vectors based on this metric.
     */
    public double computeDistance(float[] u, float[] v) {
        // Both metrics pair components by index, so vectors of different lengths cannot be
        // compared.
        if (u.length != v.length) {
            throw new IllegalArgumentException(
                    "Embedding vectors must have the same length, but got " + u.length + " and " + v.length);
        }
        return switch (this) {
            case COSINE -> computeCosineDistance(u, v);
            case EUCLIDEAN -> computeEuclideanDistance(u, v);
        };
    }

    private static double computeCosineDistance(float[] u, float[] v) {
        double dotProduct = 0.0;
        double magnitudeU = 0.0;
        double magnitudeV = 0.0;
        for (int i = 0; i < u.length; i++) {
            // The float products are widened to double only when they are added, so each product
            // keeps float precision.
            dotProduct += u[i] * v[i];
            magnitudeU += u[i] * u[i];
            magnitudeV += v[i] * v[i];
        }
        // Dividing by a zero norm would give NaN, so zero vectors are rejected instead.
        if (magnitudeU == 0.0 || magnitudeV == 0.0) {
            throw new IllegalArgumentException("Cosine distance is undefined for zero-magnitude vectors. " +
                    "A zero embedding vector indicates a broken embedding provider response.");
        }
        // The result ranges from 0 for the same direction to 2 for opposite directions; for
        // example, (1,0) and (0,1) give 1.
        return 1.0 - dotProduct / (Math.sqrt(magnitudeU) * Math.sqrt(magnitudeV));
    }

    private static double computeEuclideanDistance(float[] u, float[] v) {
        double sumOfSquaredDifferences = 0.0;
        for (int i = 0; i < u.length; i++) {
            double difference = u[i] - v[i];
            sumOfSquaredDifferences += difference * difference;
        }
        // For example, (0,0) and (3,4) give a distance of 5.
        return Math.sqrt(sumOfSquaredDifferences);
    }
}
