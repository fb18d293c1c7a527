package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;
import com.melnevo.index.testimpact.MethodId;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Implementation of service methods related in prioritization/selection.
 */
abstract public class PrioritizableTestBase implements IPrioritizableTests, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The set of all methods changed in the Melnevo commit of selection.
	 */
	@JsonIgnore
	private Set<MethodId> changedMethodLocations = Collections.emptySet();

	/** The subset of changed methods the test (or test cluster) covers. */
	@JsonIgnore
	protected final Set<MethodId> coveredChangedMethods = new HashSet<>();

	/**
	 * The number of covered changed methods that are not yet covered by previously prioritized tests.
	 */
	@JsonIgnore
	private int currentAdditionallyCoveredMethodsCount = 0;

	/**
	 * All methods covered by this test (or test cluster).
	 */
	@JsonIgnore
	protected Set<MethodId> coveredMethods = null;

	/** The amount of time this test took in the previous test run. */
	@JsonProperty("durationInMs")
	protected @Nullable Long durationInMs = null;

	/**
	 * The score this test received in the latest iteration.
	 */
	@JsonProperty("currentScore")
	private double currentScore;

	/**
	 * The value of newly covered methods of the single test (cluster) at the time this test was added to the
	 * sorted list of prioritized tests.
	 */
	@JsonProperty("numberOfAdditionallyCoveredMethods")
	private int numberOfAdditionallyCoveredMethods = 0;

	/**
	 * The position in the ordered list of prioritized tests.
	 */
	@JsonProperty("rank")
	private Integer rank;

	/** Default constructor for JSON deserialization. */
	public PrioritizableTestBase() { /* data will be filled in from JSON */ }

	/** Creates a PrioritizableTest. */
	protected PrioritizableTestBase(Set<MethodId> changedMethodLocations) {
		this.changedMethodLocations = changedMethodLocations;
	}

	@Override
	public void initAdditionallyCoveredMethods(Set<MethodId> methodsToTest) {
		// A view of the intersection, copied into the field by the next line so later changes to
		// either input do not affect it.
		Set<MethodId> coveredChangedMethods = Sets.intersection(getCoveredMethods(), methodsToTest);
		// Adds to whatever is already there; callers that recompute must clear
		// coveredChangedMethods first, as the cluster update does.
		this.coveredChangedMethods.addAll(coveredChangedMethods);
		this.currentAdditionallyCoveredMethodsCount = this.coveredChangedMethods.size();
	}

	@Override
	public void resetCurrentAdditionallyCoveredMethods() {
		// Restores the count before a new prioritization round, as all removals of the previous
		// round are undone.
		this.currentAdditionallyCoveredMethodsCount = coveredChangedMethods.size();
	}

	@Override
	public void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> coveredChangedMethods) {
		// Each given method found in this test's covered changed methods lowers the count by one;
		// passing the same method twice lowers it twice, so callers pass each method once per
		// round.
		for (MethodId coveredChangedMethod : coveredChangedMethods) {
			if (this.coveredChangedMethods.contains(coveredChangedMethod)) {
				this.currentAdditionallyCoveredMethodsCount--;
			}
		}
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return getCoveredMethods().size();
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		return currentAdditionallyCoveredMethodsCount;
	}

	@Override
	public Set<MethodId> getCoveredChangedMethods() {
		return coveredChangedMethods;
	}

	@Override
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	public Integer getRank() {
		return rank;
	}

	@Override
	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public Set<MethodId> getChangedMethodLocations() {
		return changedMethodLocations;
	}

	@Override
	public void incrementNumberOfAdditionallyCoveredMethods() {
		numberOfAdditionallyCoveredMethods++;
	}

	public int getNumberOfAdditionallyCoveredMethods() {
		return numberOfAdditionallyCoveredMethods;
	}

}
