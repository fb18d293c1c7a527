package com.melnevo.index.testimpact.suggestion.embedding_clustering;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Algorithm the embedding-based test selection should use.
 */
@IndexValueClass
@ExportToTypeScript
public enum EEmbeddingTestSelectionAlgorithm {

    /**
     * A greedy algorithm that favors a diverse selection of tests.
     */
    GREEDY_DIVERSE,

    /**
     * Selection based on a hierarchical clustering of embeddings.
     */
    HIERARCHICAL_CLUSTERING,

    /**
     * Random selection as a baseline.
     */
    RANDOM_BASELINE
}
