package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builder which interacts with metrics from Melnevo to build treemaps displaying the set of related issues present
 * in the scope of the files under a prefix.
 */
public interface IRelatedIssuesMetricTreemapBuilder {

	/**
	 * Build a treemap over the metrics of the given uniform path.
	 */
	RelatedIssuesTreeMapNode buildTreemap(UniformPath path)
            throws TreeMapBuilderException, StorageException;

    /**
     * Metric value computed over all files in scope.
     */
    Object getMetricOverAll();

    /**
     * Metric value computed over the files referenced by issues.
     */
    Object getMetricOverIssueReferenced();
}
