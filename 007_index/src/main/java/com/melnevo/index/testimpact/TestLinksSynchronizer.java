/*
 * Keeps the links between test executions and the test implementations they run current for each
 * delta of added, changed and deleted keys. execute resolves an implementation path for every
 * added or changed execution and for every execution that pointed at a deleted implementation. It
 * finds that path by stripping parameter and signature suffixes from the execution path and
 * matching the result against known test paths. The resolved links are grouped into the
 * implementation-to-execution path index, and the test links index receives the links, removals
 * and implementations without executions. The lookup field is set at the start of execute, and the
 * resolving methods rely on that.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.path_lookup.PreloadedMatchingPathsLookup;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Analysis step that links test executions with test implementations. This step does not add test execution details, as
 * they can be retrieved via {@link TestExecutionIndex}.
 * <p>
 * This step resolves which executions belong to which test and stores that information in the
 * {@link TestLinksIndex}.
 */

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestLinksSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Delta of implementation keys; its deleted keys drive both re-linking of their executions and
	 * the final cleanup of the path index.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTestImplementations;

	/**
	 * Delta of execution keys; added or changed keys are re-linked, deleted keys are unlinked.
	 */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta keyDeltaTestExecutions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	/**
	 * Assigned at the start of each execute call and read by resolveTestImplementationPath, so it
	 * is only meaningful during execute.
	 */
	private PreloadedMatchingPathsLookup testMatchingPathsLookup;

	/**
	 * Matches a whole segment of one underscore followed by one or more digits, such as "_0" or
	 * "_12", but not "_" or "a_1".
	 */
	private static final Pattern BOOST_PARAMETERIZED_TEST_PATTERN = Pattern.compile("^[_]\\d+$");

	@Override
	public void execute() throws StorageException {
		// Must be built before any resolution below, because resolveTestImplementationPath reads
		// it.
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();

		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test execution added/changed keys: " + keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test execution deleted keys: " + keyDeltaTestExecutions.getDeletedKeysAsStrings());

		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test implementation added/changed keys: " +
						keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test implementation deleted keys: " +
						keyDeltaTestImplementations.getDeletedKeysAsStrings());

		// Read before the implementation paths are deleted at the end of execute, so that
		// executions of removed implementations can still be found and re-resolved.
		Set<String> executionsForDeletedTestImplementations =
				testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(
						keyDeltaTestImplementations.getDeletedKeysAsStrings());

		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks =
				calculateLinksFromTestExecutionsToTestImplementations(executionsForDeletedTestImplementations,
						keyDeltaTestExecutions.getAddedOrChangedKeysAsStrings());

		Map<String, HashSet<String>> testImplementationsToExecutions =
				buildTestImplementationToExecutionsMapping(testExecutionsWithTestLinks);

		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		updateTestLinksIndex(testExecutionsWithTestLinks);

		// Runs last because earlier steps read this index for executions that belong to these
		// implementations.
		testImplementationPathToExecutionPathIndex.deleteTestImplementationPaths(
				keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	/**
	 * Inverts the links into implementation path to set of execution path strings, skipping keys
	 * that are not execution paths and links without an implementation. For example, links (x/t1,
	 * impl T), (x/t2, impl T) and (x/t3, no impl) yield {T: {x/t1, x/t2}}, and a repeated
	 * execution path collapses in the set.
	 */
	private static @NonNull Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();

		for (Iterator<Pair<UniformPath, TestLinks>> iterator = testExecutionsWithTestLinks.iterator(); iterator.hasNext(); ) {
			Pair<UniformPath, TestLinks> testExecutionWithTestLink = iterator.next();
			UniformPath key = testExecutionWithTestLink.getFirst();
			if (!key.isTestExecutionPath()) {
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();
			String testImplementation = testLinks.getTestImplementation();
			if (testImplementation == null) {
				continue;
			}

			testImplementationsToExecutions.computeIfAbsent(testImplementation, k -> new HashSet<>()).add(key.toString());
		}
		return testImplementationsToExecutions;
	}


	/**
	 * Updates the link index between test executions and test implementations with the given links.
	 */
	private void updateTestLinksIndex(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) throws StorageException {

		// Order is: store the new links, unlink deleted executions, record implementations without
		// executions, then remove stale implementations.
		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks);
		unlinkDeletedTestExecutions();
		updateTestsWithoutExecutions();
		unlinkDeletedTestImplementations(testExecutionsWithTestLinks);
	}

	/**
	 * Removes links for the delta's deleted execution keys, then passes the returned execution and
	 * implementation pairs to the path index so each execution also leaves its implementation's
	 * set.
	 */
	private void unlinkDeletedTestExecutions() throws StorageException {
		List<PartitionAndPath> deletedTestExecutionPartitionAndPaths =
				PartitionIndexBase.getPartitionAndPaths(keyDeltaTestExecutions.getDeletedKeysAsStrings());
		PairList<String, String> removedTestExecutionPathsAndImplementation =
				testLinksIndex.removeTestExecutions(deletedTestExecutionPartitionAndPaths);

		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);
	}

	/**
	 * Unions the deleted implementation keys with every implementation that a recalculated link
	 * points to, then drops added or changed keys and removes the rest. Example: deleted {A},
	 * linked {B, C}, changed {C} removes {A, B}.
	 */
	private void unlinkDeletedTestImplementations(
			PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) throws StorageException {
		Set<String> deletedTests = CollectionUtils.unionSet(keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.extractSecondList(),
						links -> links.getTestImplementation() != null, TestLinks::getTestImplementation));
		// Test implementations that were added or changed in this delta must not be removed
		keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings().forEach(deletedTests::remove);

		testLinksIndex.removeTestImplementations(deletedTests);
	}

	/**
	 * Stores all newly found tests without an execution in the index.
	 */
	private void updateTestsWithoutExecutions() throws StorageException {
		// An implementation counts as having no executions when the path index returns null for
		// it. The returned list is paired position by position with the input list.
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();

		List<HashSet<String>> executionsForImplementationPaths =
				testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPaths(
						changedTestImplementations
				);

		CollectionUtils.forEach(changedTestImplementations, executionsForImplementationPaths,
				(changedTestImplementation, executionPaths) -> {
					if (executionPaths == null) {
						updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
					}
				});

		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	/**
	 * Matches each test execution with the respective test implementation and stores a {@link TestLinks} object for
	 * each
	 * test execution.
	 *
	 * @param addedOrChangedTestExecutions Test execution IDs to be linked with a test.
	 * @return TestLinks for given test execution IDs.
	 */
	@Nonnull
	private PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(
			Set<String> executionsForDeletedTestImplementations,
			List<String> addedOrChangedTestExecutions
	) throws StorageException {
		// Loads the changed executions from the index, grouped by uniform path across partitions.
		List<PartitionAndPath> testExecutionPathsUpdated =
				PartitionIndexBase.getPartitionAndPaths(addedOrChangedTestExecutions);
		ListMap<UniformPath, TestExecutionWithPartition> testExecutionByUniformPath =
				getTestExecutionByPathMap(testExecutionPathsUpdated);

		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();

		// Executions of the same test in several partitions become one link. The test locations
		// come from the first execution only, and the link records the set of all their
		// partitions.
		for (Map.Entry<UniformPath, List<TestExecutionWithPartition>> testExecution : testExecutionByUniformPath.entrySet()) {
			UniformPath testExecutionPath = testExecution.getKey();
			List<TestExecutionWithPartition> testExecutionsWithPartition = testExecution.getValue();
			List<String> testLocations = testExecutionsWithPartition.getFirst().getTestExecution().getTestLocations();
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, testLocations);
			Set<String> partitions =
					testExecutionsWithPartition.stream().map(TestExecutionWithPartition::getPartition)
							.collect(Collectors.toSet());
			testExecutionsWithImplementations.add(testExecutionPath,
					new TestLinks(testImplementationPath, partitions));
		}

		// Executions of deleted implementations are re-resolved without test locations and with no
		// partitions, so they only get an implementation when the lookup has exactly one
		// candidate.
		for (String executionForDeletedTestImplementation : executionsForDeletedTestImplementations) {
			UniformPath testExecutionPath = UniformPathCompatibilityUtil.convert(executionForDeletedTestImplementation);
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, null);

			testExecutionsWithImplementations.add(testExecutionPath,
					new TestLinks(testImplementationPath, Set.<String>of()));
		}

		return testExecutionsWithImplementations;
	}

	/**
	 * Normalises the execution path to a plain test path, one rule after another, each working on
	 * the path the previous one left. For example, x/T/test[1] becomes x/T/test, x/T/test/_0
	 * becomes x/T/test, and x/T/test(int) becomes x/T/test. The result is then matched against
	 * known test paths.
	 */
	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath,
																@Nullable List<String> testLocations) {
		// Guava's checkArgument throws IllegalArgumentException when the path is not an execution
		// path.
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		// If the last segment contains a [ after the name, this is a parameterized test; strip the parameter to find the implementation.
		if (isParameterizedPath(testExecutionPath)) {
			String testNameWithoutParameter = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		// Boost parameterized tests have the parameter index (e.g. _0) as their own last segment.
		if (isBoostParameterizedPath(testExecutionPath)) {
			List<String> pathSegments = testExecutionPath.getPathSegments();
			// The test name is the segment before the parameter index segment
			int testNameIndex = pathSegments.size() - 2;
			String testNameWithoutParameter = pathSegments.get(testNameIndex);
			// The two getParent calls drop both the index segment and the test name segment, and
			// the name is then appended again.
			testExecutionPath = testExecutionPath.getParent().getParent().resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		if (containsCallSignature(testExecutionPath)) {
			String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent()
					.resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}

		// Search the test name in the list of known tests.
		String testNameSuffix = testExecutionPath.getSubPath(0).toString();
		// Yields every known implementation path that matches the normalised test path; there may
		// be none or several.
		Collection<String> bestPath = testMatchingPathsLookup.lookupAllPaths(testNameSuffix);
		// When locations are given they alone decide, so a single candidate outside every location
		// still yields null.
		if (testLocations != null) {
			return resolveTestImplementationPathWithLocations(testLocations, bestPath);
		}

		// Without locations only an unambiguous match is accepted; zero or several candidates give
		// null.
		if (bestPath.size() == 1) {
			return UniformPathCompatibilityUtil.convert(bestPath.iterator().next());
		}
		return null;
	}

	private static @Nullable UniformPath resolveTestImplementationPathWithLocations(
			@NonNull List<String> testLocations, Collection<String> bestPaths) {
		List<Pattern> testLocationPatterns = testLocations.stream().map(testLocation -> AntPatternUtils.convertPattern(testLocation, true)).toList();

		for (String path : bestPaths) {
			long numberOfMatchingPatterns =
					testLocationPatterns.stream().filter(pattern -> pattern.matcher(path).find()).count();

			if (numberOfMatchingPatterns == 1) {
				return UniformPathCompatibilityUtil.convert(path);
			}
		}

		return null;
	}

	/**
	 * Groups the loaded executions by the uniform path each produces, keeping one list entry per
	 * partition.
	 */
	private ListMap<UniformPath, TestExecutionWithPartition> getTestExecutionByPathMap(List<PartitionAndPath> testExecutionPathsUpdated) throws StorageException {
		List<TestExecutionWithPartition> testExecutionsUpdated =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(testExecutionPathsUpdated);

		ListMap<UniformPath, TestExecutionWithPartition> testExecutionsByUniformPath = new ListMap<>();
		for (TestExecutionWithPartition executionWithPartition : testExecutionsUpdated) {
			UniformPath uniformPath = executionWithPartition.getTestExecution().toUniformPath();
			testExecutionsByUniformPath.add(uniformPath, executionWithPartition);

		}
		return testExecutionsByUniformPath;
	}

	/**
	 * Requires text before '[' (index above zero), so a last segment that starts with '[' or
	 * contains none is not treated as parameterized.
	 */
	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("[");
		return parameterIndex > 0;
	}

	/**
	 * At least two segments are required because the rewrite uses the segment before the index as
	 * the test name.
	 */
	private static boolean isBoostParameterizedPath(UniformPath testExecutionPath) {
		return testExecutionPath.getPathSegments().size() >= 2
				&& BOOST_PARAMETERIZED_TEST_PATTERN.matcher(testExecutionPath.getLastSegment()).find();
	}

	/**
	 * As with '[', a '(' at position zero or a missing '(' means no call signature is stripped.
	 */
	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("(");
		return parameterIndex > 0;
	}
}
