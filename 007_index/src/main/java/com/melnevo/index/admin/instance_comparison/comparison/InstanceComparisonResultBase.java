package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulated the result of comparing two instances.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@IndexValueClass
public abstract sealed class InstanceComparisonResultBase implements Serializable permits ProjectComparisonResult,
        GlobalComparisonResult {

	/**
	 * Subclasses are limited by the sealed clause, and the MINIMAL_CLASS type info lets JSON
	 * deserialization pick the right one.
	 */
	private static final long serialVersionUID = 1L;

	/** Property for {@link #contributor}. */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/** Property for {@link #onlyInLocalInstance}. */
	protected static final String ONLY_IN_LOCAL_INSTANCE_PROPERTY = "onlyInLocalInstance";

	/** Property for diffs of {@link #onlyInRemoteInstance}. */
	protected static final String ONLY_IN_REMOTE_INSTANCE_PROPERTY = "onlyInRemoteInstance";

	/** Property for {@link #diffs}. */
	protected static final String DIFFS_PROPERTY = "diffs";

	/** Class of the contributor. */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	private final String contributor;

	/** Extracted values found only in the local instance. */
	@JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance;

	/** Extracted values found only in the remote instance. */
	@JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance;

	/** Extracted values found in both instances. */
	@JsonProperty(DIFFS_PROPERTY)
	protected final List<InstanceComparisonDiffEntryBase<?>> diffs;

	/** Constructor. */
	protected InstanceComparisonResultBase(String contributor,
										   List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
										   List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
										   List<InstanceComparisonDiffEntryBase<?>> diffs) {
		this.contributor = contributor;
		// The lists are stored and returned without copying, so changes made by the caller are
		// visible through this result.
		this.onlyInLocalInstance = onlyInLocalInstance;
		this.onlyInRemoteInstance = onlyInRemoteInstance;
		this.diffs = diffs;
	}

	/**
	 * Project which was compared.
	 */
	public abstract String getProject();

	/** Contributor of this result. */
	public String getContributor() {
		return contributor;
	}

	/** Local diffs. */
	public List<InstanceComparisonDiffEntryBase<?>> getOnlyInLocalInstance() {
		return onlyInLocalInstance;
	}

	/** Remote diffs. */
	public List<InstanceComparisonDiffEntryBase<?>> getOnlyInRemoteInstance() {
		return onlyInRemoteInstance;
	}

	/** Both instances diffs. */
	public List<InstanceComparisonDiffEntryBase<?>> getDiffs() {
		return diffs;
	}

	/**
	 * Whether this comparison holds any diffs, i.e. is empty.
	 */
	public boolean isEmpty() {
		// True only when all three lists are empty; a diff that is within accepted deviations
		// still makes the result non-empty.
		return onlyInLocalInstance.isEmpty() && onlyInRemoteInstance.isEmpty() && diffs.isEmpty();
	}

	/**
	 * Comparison summary based on {@link EInstanceComparisonSummary} of the contained diffs, i.e. the worst summary of
	 * all contained diffs.
	 */
	public EInstanceComparisonSummary getSummary() {
		// Relies on the declaration order of EInstanceComparisonSummary: the constant declared
		// last among the entries counts as the worst. With no entries at all the result is
		// NO_DIFFERENCES.
		return Stream.of(onlyInLocalInstance, onlyInRemoteInstance, diffs).flatMap(Collection::stream)
				.map(InstanceComparisonDiffEntryBase::getSummary).max(Enum::compareTo)
				.orElse(EInstanceComparisonSummary.NO_DIFFERENCES);
	}
}
