/*
 * Holds the findings sent for a revision, plus findings marked for deletion, as private copies
 * that are serialized by Jackson under the two property names below. Both constructors end in the
 * JSON creator, which copies each incoming list and sorts it with the stable finding comparator,
 * so equality and hashing do not depend on the order the caller supplied. getData and
 * getDeletedFindings return unmodifiable wrappers, while removeIf shrinks the held findings in
 * place.
 */
package com.melnevo.index.external.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Identifies findings sent for this revision. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Serial UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Shared by the field annotations and the creator parameters, so a serialized object reads
	 * back into the same slots.
	 */
	private static final String FINDINGS_PROPERTY = "findings";
	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/** The list of findings */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<IndexFinding> findings;

	/** The list of findings that should be deleted in melnevo */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	private final @Nullable List<IndexFinding> deletedFindings;

	/**
	 * Convenience form with nothing to delete, which equals an instance built with an empty
	 * deleted list.
	 */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		this(findings, Collections.emptyList());
	}

	@JsonCreator
	public ExternalAnalysisResultFindings(@JsonProperty(FINDINGS_PROPERTY) List<IndexFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) @Nullable List<IndexFinding> deletedFindings) {
		// Copying keeps the caller's list untouched by the sort here and by later removeIf calls.
		this.findings = new ArrayList<>(findings);
		// Sorting gives a canonical order: findings [B, A] and [A, B] produce equal objects with
		// the same hash.
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);

		if (deletedFindings != null) {
			this.deletedFindings = new ArrayList<>(deletedFindings);
			this.deletedFindings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		} else {
			// A missing or null deleted list becomes empty, so JSON without that property equals
			// JSON with an empty array.
			this.deletedFindings = new ArrayList<>();
		}
	}

	@Override
	public List<IndexFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Remove all findings that match the given filter predicate */
	public void removeIf(Predicate<? super IndexFinding> filter) {
		// Removes from the sorted copy; the remaining findings keep their sorted order.
		findings.removeIf(filter);
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof ExternalAnalysisResultFindings that) {
			// List equality is element by element, which relies on both sides having been sorted
			// in the constructor.
			return Objects.equals(findings, that.findings) &&
					Objects.equals(deletedFindings, that.deletedFindings);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(findings, deletedFindings);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	public UnmodifiableList<IndexFinding> getDeletedFindings() {
		if (deletedFindings == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(deletedFindings);
	}
}
