/*
 * Holds metric key/value pairs, copied and sorted by key at construction.
 */
package com.melnevo.index.external.result;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a set of metrics as pairs of keys and their values, sorted by key.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	private PairList<String, Serializable> metrics;

	public ExternalAnalysisResultMetrics(PairList<String, Serializable> metrics) {
		// Copying keeps sortByFirst from reordering the caller's pair list.
		this.metrics = new PairList<>(metrics);
		CollectionUtils.sortByFirst(this.metrics);
	}

	@Override
	public PairList<String, Serializable> getData() {
		// The internal list itself is returned, so callers that change it change this result and
		// can break the key order.
		return metrics;
	}
}
