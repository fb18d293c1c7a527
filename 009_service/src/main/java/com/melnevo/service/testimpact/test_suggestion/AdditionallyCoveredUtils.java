package com.melnevo.service.testimpact.test_suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.SelectedTest;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for computing and working with the additional coverage gained by selected tests.
 */
public final class AdditionallyCoveredUtils {

	private AdditionallyCoveredUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Wraps input stream such that each new test carries information that describes what new coverage has been
	 * reached.
	 *
	 * @param riskLocations The locations for the risks (method granularity) used to determine which covered methods
	 *                      are risks
	 */
	@NonNull
	public static IStreamWithException<TestWithAdditionalCoverage, StorageException> buildAdditionallyCoveredStream(
			HistoryAccessOption historyAccessOption,
			IStreamWithException<SelectedTest, StorageException> testsStream, UniformPath coveringPath,
			ProjectStorageSystem projectStorageSystem, Set<MethodLocation> riskLocations) throws StorageException {

		// Both indexes and the path filter are opened once, outside the stream, and reused for
		// every test.
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(
				CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		MethodIdIndex methodIdIndex = projectStorageSystem.openProjectIndex(MethodIdIndex.class,
				historyAccessOption);
		Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(coveringPath,
				projectStorageSystem, historyAccessOption);

		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();

		// These sets are shared by the whole stream and mutated as it is consumed, so the result
		// depends on test order and the stream should be traversed only once.
		Set<MethodId> methodsAlreadyCovered = new HashSet<>();
		Set<MethodId> riskMethodsAlreadyCovered = new HashSet<>();
		return testsStream.map(test -> {
			SelectedTest prioritizableTest = test;

			Set<MethodLocation> testCoversAdditionally = new HashSet<>();
			Set<MethodLocation> risksCoveredAdditionally = new HashSet<>();

			// Only covered methods whose paths lie inside the covering path's resolved tree are
			// counted.
			Set<MethodId> methodsCoveredBy = testsToMethodsMapIndex
					.getMethodsCoveredBy(Collections.singletonList(prioritizableTest.toPartitionAndPath())).getFirst()
					.stream().filter(methodId -> pathContainmentChecker.test(UniformPath.parse(methodId.getUniformPath())))
					.collect(Collectors.toSet());
			for (MethodId method : methodsCoveredBy) {
				MethodLocation methodLocation = allMappings.getMethodLocation(method);
				// Set.add returns true only on first insertion, so each method counts as
				// additional coverage for exactly one test, the earliest in the stream.
				if (methodsAlreadyCovered.add(method)) {
					// This method was not already in covered methods
					testCoversAdditionally.add(methodLocation);
				}
				// Risk coverage is deduplicated independently of general coverage, so a method can
				// be new as a risk even though it was already counted as covered.
				if (riskLocations.contains(methodLocation) && riskMethodsAlreadyCovered.add(method)) {
					risksCoveredAdditionally.add(methodLocation);
				}
			}

			// The selected test records only the count of newly covered methods; the sets
			// themselves travel in the wrapper.
			return new TestWithAdditionalCoverage(SelectedTest.withAdditionallyCoveredMethods(prioritizableTest,
					testCoversAdditionally.size()), testCoversAdditionally, risksCoveredAdditionally);
		});
	}

	/**
	 * Wraps each test with its execution at rank information, including the accumulated numbers of covered methods
	 * and covered risk methods.
	 */
	public static IStreamWithException<TestExecutionAtRank, StorageException> toTestExecutionAtRankStream(
			IStreamWithException<SelectedTest, StorageException> inputStream) throws StorageException {
		// Converting to an iterator makes the running totals follow consumption order; traversing
		// twice would need a new stream.
		IIteratorWithException<SelectedTest, StorageException> inputIterator = inputStream.toIterator();
		IIteratorWithException<TestExecutionAtRank, StorageException> intermediateIterator = new IIteratorWithException<TestExecutionAtRank, StorageException>() {
			// Running totals over all tests returned so far
			private int coveredMethodsAfter = 0;
			private int coveredRiskMethodsAfter = 0;

			@Override
			public boolean hasNext() throws StorageException {
				return inputIterator.hasNext();
			}

			@Override
			public TestExecutionAtRank next() throws StorageException {
				SelectedTest nextElement = inputIterator.next();

				// Missing counts are treated as zero, so a test without coverage data keeps the
				// running totals unchanged instead of failing.
				int additionallyCoveredMethods = Optional.ofNullable(nextElement.additionallyCoveredMethods())
						.orElse(0);
				int additionallyCoveredRiskMethods = Optional.ofNullable(nextElement.additionallyCoveredRiskMethods())
						.orElse(0);
				coveredMethodsAfter += additionallyCoveredMethods;
				coveredRiskMethodsAfter += additionallyCoveredRiskMethods;
				// Example: tests adding 3 and then 2 methods yield coveredMethodsAfter values of 3
				// and 5.
				return new TestExecutionAtRank(nextElement.rank(), nextElement.durationInMs(),
						nextElement.suiteDurationInMsUntilAfter(), coveredMethodsAfter, additionallyCoveredMethods,
						coveredRiskMethodsAfter, additionallyCoveredRiskMethods);
			}

			@Override
			public void close() throws StorageException {
				inputIterator.close();
			}
		};
		// Closing the derived stream closes the input iterator through the close method above.
		return IStreamWithException.of(IStreamSource.ofIterator(intermediateIterator, intermediateIterator::close,
				StorageException.class));
	}

	/**
	 * Bundles a selected test with the methods and risk methods it covers additionally.
	 */
	public record TestWithAdditionalCoverage(SelectedTest test, Set<MethodLocation> additionallyCoveredMethods,
											 Set<MethodLocation> additionallyCoveredRiskMethods) {
	}

	/**
	 * Represents a test execution at a given rank. The coveredMethodsAfter provides information about how many methods
	 * are covered until and including the current rank.
	 */
	public record TestExecutionAtRank(@JsonProperty("rank") int rank,
									  @JsonProperty("durationInMs") long durationInMs,
									  @JsonProperty("suiteDurationInMsUntilAfter") Long suiteDurationInMsUntilAfter,
									  @JsonProperty("coveredMethodsAfter") @Nullable Integer coveredMethodsAfter,
									  @JsonProperty("additionallyCoveredMethods") @Nullable Integer additionallyCoveredMethods,
									  @JsonProperty("coveredRiskMethodsAfter") @Nullable Integer coveredRiskMethodsAfter,
									  @JsonProperty("additionallyCoveredRiskMethods") @Nullable Integer additionallyCoveredRiskMethods)
			implements Serializable {

		/**
		 * Returns the rank.
		 */
		@Override
		@JsonProperty("rank")
		public int rank() {
			return rank;
		}

		/**
		 * Returns the duration of the test in ms.
		 */
		@Override
		@JsonProperty("durationInMs")
		public long durationInMs() {
			return durationInMs;
		}

		/**
		 * Returns the summed duration of all tests until and including this one in ms.
		 */
		@Override
		@JsonProperty("suiteDurationInMsUntilAfter")
		public Long suiteDurationInMsUntilAfter() {
			return suiteDurationInMsUntilAfter;
		}

		/**
		 * Returns the number of methods covered until and including this test.
		 */
		@Nullable
		@Override
		@JsonProperty("coveredMethodsAfter")
		public Integer coveredMethodsAfter() {
			return coveredMethodsAfter;
		}

		@Nullable
		@Override
		@JsonProperty("additionallyCoveredMethods")
		public Integer additionallyCoveredMethods() {
			return additionallyCoveredMethods;
		}

		@Nullable
		@Override
		@JsonProperty("coveredRiskMethodsAfter")
		public Integer coveredRiskMethodsAfter() {
			return coveredRiskMethodsAfter;
		}

		@Nullable
		@Override
		@JsonProperty("additionallyCoveredRiskMethods")
		public Integer additionallyCoveredRiskMethods() {
			return additionallyCoveredRiskMethods;
		}
	}
}
