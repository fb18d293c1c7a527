/*
 * Holds the findings and the deleted findings read from an external format. Both lists are copied
 * and sorted with the stable finding comparator, so their order does not depend on input order.
 * getData exposes the findings through an unmodifiable wrapper, while removeIf filters the held
 * list directly.
 */
package com.melnevo.index.external.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Lists of {@link IndexFinding}s read from external formats.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	private static final long serialVersionUID = 1L;

	/** The index findings. */
	private final List<IndexFinding> findings;

	/** The removed findings. */
	@Nullable
	private final List<IndexFinding> deletedFindings;

	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		// Without deleted findings, an empty list is used, so getDeletedFindings returns an empty
		// list for such instances.
		this(findings, Collections.emptyList());
	}

	public ExternalAnalysisResultFindings(List<IndexFinding> findings, List<IndexFinding> deletedFindings) {
		// Copying first keeps the sort and later removeIf calls from changing the caller's lists.
		this.findings = new ArrayList<>(findings);
		this.deletedFindings = new ArrayList<>(deletedFindings);
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		this.deletedFindings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public List<IndexFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Removes all findings satisfying the given filter
	 */
	public void removeIf(Predicate<? super IndexFinding> filter) {
		// Affects only the findings list; deleted findings are never filtered here.
		findings.removeIf(filter);
	}

	/**
	 * @see #deletedFindings
	 */
	public List<IndexFinding> getDeletedFindings() {
		// The field is marked nullable, so a null value is turned into an empty list. Otherwise
		// the held list itself is returned, not a copy.
		if (deletedFindings == null) {
			return Collections.emptyList();
		}
		return deletedFindings;
	}
}
