package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulates examples of missing local and remote values. For actual examples we only serialize a fixed sized list
 * to keep the size of the results JSON sane.
 */
@IndexValueClass
public class InstanceComparisonDiffEntryExamples implements Serializable {

	private static final long serialVersionUID = 1L;
	// for serialization only!
	private static final int MAX_EXAMPLE_COUNT = 10;
	private static final String MISSING_LOCAL_PROPERTY = "missingLocal";
	private static final String MISSING_REMOTE_PROPERTY = "missingRemote";
	/**
	 * Shared instance with immutable empty lists; calling addMissingLocal or addMissingRemote on
	 * it throws, so callers that add examples must use the no-argument constructor.
	 */
	public static final InstanceComparisonDiffEntryExamples EMPTY = new InstanceComparisonDiffEntryExamples(
			Collections.emptyList(), Collections.emptyList());

	/** Private because this should not be serialized, please add a setter and getter for these properties. */
	private final List<DetailedInstanceComparisonValue> missingLocal;

	private final List<DetailedInstanceComparisonValue> missingRemote;

	/** Creates empty, modifiable examples. */
	public InstanceComparisonDiffEntryExamples() {
		this.missingLocal = new ArrayList<>();
		this.missingRemote = new ArrayList<>();
	}

	@JsonCreator
	InstanceComparisonDiffEntryExamples(@JsonProperty(MISSING_LOCAL_PROPERTY) List<DetailedInstanceComparisonValue> missingLocal,
			@JsonProperty(MISSING_REMOTE_PROPERTY) List<DetailedInstanceComparisonValue> missingRemote) {
		// The lists are kept as given, not copied, so a deserialized instance is modifiable only
		// if the JSON library supplied modifiable lists.
		this.missingLocal = missingLocal;
		this.missingRemote = missingRemote;
	}

	/**
	 * Null values are silently dropped, so callers can pass lookup results without checking them
	 * first.
	 */
	public void addMissingLocal(@Nullable DetailedInstanceComparisonValue local) {
		if (local != null) {
			missingLocal.add(local);
		}
	}

	/** Return the portion of missing local examples. For serialization. Use {#getMissingLocal()} instead. */
	@JsonGetter(MISSING_LOCAL_PROPERTY)
	List<DetailedInstanceComparisonValue> getMissingLocalPortion() {
		// Caps output at MAX_EXAMPLE_COUNT, e.g. 25 stored examples serialize as the first 10. The
		// sublist is a view, so the full list stays in memory and a deserialized instance holds at
		// most 10.
		return missingLocal.subList(0, Math.min(missingLocal.size(), MAX_EXAMPLE_COUNT));
	}

	/**
	 * Returns every collected example, not only the serialized portion.
	 */
	public UnmodifiableList<DetailedInstanceComparisonValue> getMissingLocal() {
		return CollectionUtils.asUnmodifiable(missingLocal);
	}

	public void addMissingRemote(@Nullable DetailedInstanceComparisonValue remote) {
		if (remote != null) {
			missingRemote.add(remote);
		}
	}

	/**
	 * Return the portion of missing remote examples. For serialization. Use {#getMissingRemote()} instead.
	 */
	@JsonGetter(MISSING_REMOTE_PROPERTY)
	List<DetailedInstanceComparisonValue> getMissingRemotePortion() {
		return missingRemote.subList(0, Math.min(missingRemote.size(), MAX_EXAMPLE_COUNT));
	}

	public UnmodifiableList<DetailedInstanceComparisonValue> getMissingRemote() {
		return CollectionUtils.asUnmodifiable(missingRemote);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}

		InstanceComparisonDiffEntryExamples that = (InstanceComparisonDiffEntryExamples) o;
		// Compares the full lists, so two instances that serialize identically but differ beyond
		// the first 10 examples are not equal.
		return missingLocal.equals(that.missingLocal) && missingRemote.equals(that.missingRemote);
	}

	@Override
	public int hashCode() {
		return Objects.hash(missingLocal, missingRemote);
	}
}
