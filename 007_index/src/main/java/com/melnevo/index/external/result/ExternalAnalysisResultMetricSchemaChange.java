/*
 * Holds metric schema changes, copied and sorted by their string form so that the stored order
 * does not depend on the order given.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.project.MetricSchemaChangeEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Holds metric schema changes. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultMetricSchemaChange
		extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	private final List<MetricSchemaChangeEntry> metricChanges;

	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> metricChanges) {
		// The copy keeps the sort below from reordering the caller's list.
		this.metricChanges = new ArrayList<>(metricChanges);
		// List.sort is stable, so entries with equal toString output keep their relative input
		// order. The order therefore only matches for distinct strings.
		this.metricChanges.sort(Comparator.comparing(MetricSchemaChangeEntry::toString));
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

}
