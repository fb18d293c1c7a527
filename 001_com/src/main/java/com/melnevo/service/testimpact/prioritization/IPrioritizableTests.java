package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testimpact.MethodId;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

/**
 * Base interface for prioritizable tests and test clusters.
 */
public interface IPrioritizableTests {

	/** A comparator to sort the tests by their current score. */
	Comparator<IPrioritizableTests> COMPARATOR_BY_SCORE = Comparator.comparingDouble(
			IPrioritizableTests::getCurrentScore);

	/** Obtains the reasons why this test (or a test from this cluster) was selected for testing. */
	Set<ETestSelectionReason> getSelectionReasons();

	/** Obtains the test duration in millis for running the whole test (or the whole cluster). */
	Optional<Long> getDurationInMs();

	/**
	 * Obtains the test duration in millis for running the whole test (or the whole cluster).
	 *
	 * @see #getDurationInMs()
	 */
	default long getDurationInMs(long noDurationValue) {
		// A test without a known duration yields the fallback given here, so callers pick the
		// value that unknown durations count as.
		return getDurationInMs().orElse(noDurationValue);
	}

	/** Updates the currently calculated score. */
	void setCurrentScore(double currentScore);

	/** Updates the position in the sorted list of prioritized tests. */
	void setRank(int rank);

	/**
	 * Returns the test's currently calculated score based on the changedMethods that it covers that were not
	 * yet covered by any of the previously prioritized tests.
	 */
	double getCurrentScore();

	/** The methods covered by the test (or the test cluster). */
	Set<MethodId> getCoveredMethods();

	/**
	 * Build an intersection with the set of changed Methods and the methods covered by the test
	 * and stores the result temporarily.
	 */
	void initAdditionallyCoveredMethods(Set<MethodId> methodsToTest);

	/** Initializes the value of newly covered methods to be equal to previously covered methods. */
	void resetCurrentAdditionallyCoveredMethods();

	/**
	 * Takes the set of methods and removes them from the temporary set of currently newly covered methods.
	 * The element count of the temporary set is stored as currentAdditionallyCoveredMethodsCount,
	 * thereby updating the score of that test.
	 */
	void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> coveredChangedMethods);

	/** Returns the number of methods covered by the test (or the test cluster). */
	long getNumberOfCoveredMethods();

	/** The number of changed methods newly covered by the test after the tests were already sorted. */
	long getNumberOfCurrentAdditionallyCoveredMethods();

	/** Returns the changed methods covered by this test. */
	Set<MethodId> getCoveredChangedMethods();

	/** Returns the set of all methods changed in this Melnevo commit of selection. */
	Set<MethodId> getChangedMethodLocations();

	/** Increment the number of Locations this test newly covers if this test is selected. */
	void incrementNumberOfAdditionallyCoveredMethods();

	/** Returns an identifier of the test or this test cluster. */
	String getIdentifier();

	/**
	 * Returns true iff the test (or the test cluster) does not contain any tests.
	 */
	boolean isEmpty();
}
