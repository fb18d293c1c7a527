package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.index.resource.path_lookup.PreloadedMatchingPathsLookup;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndPath;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Links added or changed test executions, as well as the executions of deleted
 * test implementations, to their test implementations. Keeps the
 * {@link TestLinksIndex} and the
 * {@link TestImplementationPathToExecutionPathIndex} up to date.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestLinksSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta keyDeltaTestImplementations;
	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta keyDeltaTestExecutions;

	/** Contains all test executions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestPathLookupIndex testPathLookupIndex;

	/** Contains the mapping from test implementation path to test execution paths */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	private PreloadedMatchingPathsLookup testMatchingPathsLookup;

	// Matches a whole segment consisting of an underscore followed by digits, such as "_0" or
	// "_12", but not "_a" or "x_1".
	private static final Pattern BOOST_PARAMETERIZED_TEST_PATTERN = Pattern.compile("^[_]\\d+$");

	@Override
	public void execute() throws StorageException {
		// The lookup is rebuilt on every run so that name resolution sees the test paths as of
		// this delta; resolveTestImplementationPath depends on this field being set first.
		testMatchingPathsLookup = testPathLookupIndex.createPreloadedLookup();
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test execution added/changed keys: " + keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths());
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
			() -> "Test execution deleted keys: " + keyDeltaTestExecutions.getDeletedPartitionsAndPaths());
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
			() -> "Test implementation added/changed keys: " + keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings());
		LOGGER.trace(TestHistorySynchronizer.TS33927_LOG_MARKER,
				() -> "Test implementation deleted keys: " + keyDeltaTestImplementations.getDeletedKeysAsStrings());

		/** Execution paths for deleted test implementations */
		Set<String> executionsForDeletedTestImplementations = testImplementationPathToExecutionPathIndex
			.getExecutionPathsForImplementationPathsFlat(keyDeltaTestImplementations.getDeletedKeysAsStrings());

		/**
		 * Links for all test executions that were changed or added in this commit and for the executions of deleted
		 * test implementations.
		 */
		PairList<UniformPath, TestLinks> testExecutionsWithTestLinks =
			calculateLinksFromTestExecutionsToTestImplementations(executionsForDeletedTestImplementations, keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths());

		/** Maps each linked test implementation to its test execution paths. */
		Map<String, HashSet<String>> testImplementationsToExecutions = buildTestImplementationToExecutionsMapping(testExecutionsWithTestLinks);

		// Added before updateTestLinksIndex so that updateTestsWithoutExecutions sees the new
		// mappings and does not record an implementation as having no executions.
		testImplementationPathToExecutionPathIndex.addTestExecutionPaths(testImplementationsToExecutions);

		updateTestLinksIndex(testExecutionsWithTestLinks);

		/** Delete all deleted test implementations from the index. */
		testImplementationPathToExecutionPathIndex.deleteTestImplementationPaths(keyDeltaTestImplementations.getDeletedKeysAsStrings());
	}

	/**
	 * Builds a mapping from test implementation paths to execution paths based on the given test links.
	 */
	private static @NonNull Map<String, HashSet<String>> buildTestImplementationToExecutionsMapping(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) {
		Map<String, HashSet<String>> testImplementationsToExecutions = new HashMap<>();
		for (Pair<UniformPath, TestLinks> testExecutionWithTestLink : testExecutionsWithTestLinks) {
			UniformPath key = testExecutionWithTestLink.getFirst();
			// Defensive filter: every key is produced by resolveTestImplementationPath, which
			// already rejects non-execution paths.
			if (!key.isTestExecutionPath()){
				// skip everything that is not a test execution
				continue;
			}

			TestLinks testLinks = testExecutionWithTestLink.getSecond();
			String testImplementation = testLinks.getTestImplementation();
			// Unresolved executions get no mapping entry, but they are still written to the links
			// index with a null implementation.
			if (testImplementation == null){
				continue;
			}

			testImplementationsToExecutions
				.computeIfAbsent(testImplementation, k -> new HashSet<>())
				.add(key.toString());
		}
		return testImplementationsToExecutions;
	}

	/**
	 * Updates the {@link TestLinksIndex} by performing the following steps:
	 *
	 * 1. Insert added and changed test executions with their test implementation links.
	 *
	 * 2. Remove the links of the deleted test executions.
	 *
	 * 3. Insert added or changed test implementations without test executions.
	 *
	 * 4. Remove test implementations that were deleted or are linked by the given executions, unless they were added
	 * or changed.
	 */
	private void updateTestLinksIndex(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) throws StorageException {
		testLinksIndex.addTestExecutions(testExecutionsWithTestLinks);
		unlinkDeletedTestExecutions();
		updateTestsWithoutExecutions();
		unlinkDeletedTestImplementations(testExecutionsWithTestLinks);
	}

	/**
	 * Removes the links of deleted test executions from the test links index and the implementation to execution
	 * path index.
	 */
	private void unlinkDeletedTestExecutions() throws StorageException {
		PairList<String, String> removedTestExecutionPathsAndImplementation = testLinksIndex.removeTestExecutions(keyDeltaTestExecutions.getDeletedPartitionsAndPaths());
		testImplementationPathToExecutionPathIndex.deleteTestExecutionPaths(removedTestExecutionPathsAndImplementation);
	}

	private void unlinkDeletedTestImplementations(PairList<UniformPath, TestLinks> testExecutionsWithTestLinks) throws StorageException {
		Set<String> deletedTests =
			CollectionUtils.unionSet(
				keyDeltaTestImplementations.getDeletedKeysAsStrings(),
				CollectionUtils.filterAndMap(testExecutionsWithTestLinks.getSecondList(), links -> links.getTestImplementation() != null, TestLinks::getTestImplementation)
			);

		// do not remove changed and added test implementations
		keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings().forEach(deletedTests::remove);
		testLinksIndex.removeTestImplementations(deletedTests);
	}

	/**
	 * Filters for all added or changed test implementations that don't have any test executions and adds them to the
	 * test links index.
	 */
	private void updateTestsWithoutExecutions() throws StorageException {
		List<String> changedTestImplementations = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();
		List<String> updatedTestImplementationPathsWithoutTestExecutions = new ArrayList<>();
		List<HashSet<String>> executionsForImplementationPaths =
			testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPaths(changedTestImplementations);

		// Pairs each implementation with the result at the same position, so the lookup must
		// return one entry per requested path in request order.
		CollectionUtils.forEach(changedTestImplementations, executionsForImplementationPaths, (changedTestImplementation, executionPaths) -> {
			// A null entry means the implementation has no mapping at all; a present but empty set
			// does not count as "without executions".
			if (executionPaths == null) {
				updatedTestImplementationPathsWithoutTestExecutions.add(changedTestImplementation);
			}
		});
		testLinksIndex.addNewTestImplementationsWithoutExecution(updatedTestImplementationPathsWithoutTestExecutions);
	}

	/**
	 * Returns the test execution paths paired with their {@link TestLinks}, for the updated test executions and for
	 * the executions of deleted test implementations.
	 */
	private @NonNull PairList<UniformPath, TestLinks> calculateLinksFromTestExecutionsToTestImplementations(Set<String> executionsForDeletedTestImplementations, List<PartitionAndPath> testExecutionPathsUpdated) throws StorageException {
		ListMap<UniformPath, TestExecutionWithPartition> testExecutionByUniformPath = getTestExecutionByPathMap(testExecutionPathsUpdated);

		PairList<UniformPath, TestLinks> testExecutionsWithImplementations = new PairList<>();

		for (Map.Entry<UniformPath, List<TestExecutionWithPartition>> testExecution : testExecutionByUniformPath.entrySet()) {
			UniformPath testExecutionPath = testExecution.getKey();
			List<TestExecutionWithPartition> testExecutionsWithPartition = testExecution.getValue();
			// All entries of a group share one uniform path, so the test locations of the first
			// partition stand for the whole group; the group is never empty because ListMap
			// entries are created by add.
			List<String> testLocations = testExecutionsWithPartition.getFirst().getTestExecution().getTestLocations();

			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, testLocations);

			// Partitions are collected into a set so one execution reported by several partitions
			// yields a single link carrying every partition.
			Set<String> partitions = testExecutionsWithPartition.stream().map(TestExecutionWithPartition::getPartition).collect(Collectors.toSet());
			testExecutionsWithImplementations.add(testExecutionPath, new TestLinks(testImplementationPath, partitions));
		}

		for (String executionForDeletedTestImplementation : executionsForDeletedTestImplementations) {
			UniformPath testExecutionPath = UniformPathCompatibilityUtil.convert(executionForDeletedTestImplementation);
			// Passing null locations forces the unique-match rule, because the execution data of a
			// deleted implementation's executions is not read here.
			UniformPath testImplementationPath = resolveTestImplementationPath(testExecutionPath, null);
			// An empty partition set marks these relinked executions, which may now resolve to a
			// different implementation or to null.
			testExecutionsWithImplementations.add(testExecutionPath, new TestLinks(testImplementationPath, Set.of()));
		}

		return testExecutionsWithImplementations;
	}

	private @Nullable UniformPath resolveTestImplementationPath(UniformPath testExecutionPath, @Nullable List<String> testLocations) {
		Preconditions.checkArgument(testExecutionPath.isTestExecutionPath());

		if (isParameterizedPath(testExecutionPath)) {
			String testNameWithoutParameter = StringUtils
				.getFirstPart(testExecutionPath.getLastSegment(), "[");
			testExecutionPath = testExecutionPath.getParent()
				.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		// Runs after the bracket strip, so a name like "t[1]" is reduced first; the size check
		// guarantees a parent and a second-to-last segment exist before getParent is called twice.
		if (isBoostParameterizedPath(testExecutionPath)) {
			List<String> pathSegments = testExecutionPath.getPathSegments();
			// The test name is the second-to-last segment: for a path ending in "myTest/_3", index
			// size-2 yields "myTest", which then replaces both the name and the "_3" segment.
			int testNameIndex = pathSegments.size() - 2;
			String testNameWithoutParameter = pathSegments.get(testNameIndex);
			testExecutionPath = testExecutionPath.getParent().getParent()
				.resolve(RelativeUniformPath.of(testNameWithoutParameter));
		}

		if (containsCallSignature(testExecutionPath)) {
			String testNameWithoutSignature = StringUtils.getFirstPart(testExecutionPath.getLastSegment(), "(");
			testExecutionPath = testExecutionPath.getParent().resolve(RelativeUniformPath.of(testNameWithoutSignature));
		}

		/** Look up all implementation paths matching the test name. */
		String testNameSuffix = testExecutionPath.getSubPath(0).toString();
		Collection<String> bestPath = testMatchingPathsLookup.lookupAllPaths(testNameSuffix, PathLookupOptions.defaults());

		// When the execution carries test locations, they decide the match even if the lookup
		// found several or no candidates; the unique-match fallback is used only when no locations
		// are available, as for executions of deleted implementations.
		if(testLocations != null) {
			return resolveTestImplementationPathWithLocations(testLocations, bestPath);
		}

		// Zero or several candidates give no link, so a test name shared by several implementation
		// files is never linked without location patterns.
		if (bestPath.size() == 1) {
			/** Only a unique match is used. */
			return UniformPathCompatibilityUtil.convert(bestPath.iterator().next());
		}

		return null;
	}

	/** Returns the first of the given paths that is matched by exactly one of the test location patterns. */
	private static @Nullable UniformPath resolveTestImplementationPathWithLocations(@NonNull List<String> testLocations, Collection<String> bestPaths) {
		List<Pattern> testLocationPatterns = testLocations.stream().map(testLocation -> AntPatternUtils.convertPattern(testLocation, true))
			.toList();

		for (String path : bestPaths) {
			long numberOfMatchingPatterns = testLocationPatterns.stream()
				.filter(pattern -> pattern.matcher(path).find())
				.count();
			// A path matched by two or more patterns is skipped as well as one matched by none;
			// only exactly one matching pattern counts, and the first such path in lookup order
			// wins.
			if(numberOfMatchingPatterns == 1) {
				return UniformPathCompatibilityUtil.convert(path);
			}
		}

		return null;
	}

	private ListMap<UniformPath, TestExecutionWithPartition> getTestExecutionByPathMap(
			List<PartitionAndPath> testExecutionPathsUpdated) throws StorageException {
		List<TestExecutionWithPartition> testExecutionsUpdated = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionPathsUpdated);

		ListMap<UniformPath, TestExecutionWithPartition> testExecutionsByUniformPath = new ListMap<>();
		for (int i = 0; i < testExecutionsUpdated.size(); i++) {
			TestExecutionWithPartition executionWithPartition = testExecutionsUpdated.get(i);
			// The execution index returns results positionally, so index i also selects the
			// matching input key for the log message; a missing entry is skipped rather than
			// aborting the whole step.
			if(executionWithPartition == null) {
				LOGGER.error(
					"Encountered added or changed test execution with null value for path and partition '{}'. This is unexpected since all added or changed test executions should exist in the TestExecutionIndex. Skipping the test execution.",
					testExecutionPathsUpdated.get(i)
				);
				continue;
			}
			UniformPath uniformPath = executionWithPartition.getTestExecution().toUniformPath();
			testExecutionsByUniformPath.add(uniformPath, executionWithPartition);
		}
		return testExecutionsByUniformPath;
	}

	/**
	 * Returns true if a test execution path is parameterized. This attribute can be inferred by checking for the
	 * presence of "[" within the last segment of the path.
	 */
	private static boolean isParameterizedPath(UniformPath testExecutionPath) {
		// check the first parameter occurrence
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("[");
		// Requires the bracket after position zero, so a segment that starts with "[" has no name
		// before it and is left unchanged.
		return parameterIndex > 0;
	}

	/** Returns true if the last segment of the path is a Boost parameter index such as "_0". */
	private static boolean isBoostParameterizedPath(UniformPath testExecutionPath) {
		return testExecutionPath.getPathSegments().size() >= 2 &&
			BOOST_PARAMETERIZED_TEST_PATTERN.matcher(testExecutionPath.getLastSegment()).find();
	}

	/** Returns true if a test execution path contains a call signature. */
	private static boolean containsCallSignature(UniformPath testExecutionPath) {
		int parameterIndex = testExecutionPath.getLastSegment().indexOf("(");
		// As with brackets, a "(" at position zero is not treated as a call signature, which keeps
		// the stripped name non-empty.
		return parameterIndex > 0;
	}

}
