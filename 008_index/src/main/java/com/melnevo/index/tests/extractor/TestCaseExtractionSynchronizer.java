package com.melnevo.index.tests.extractor;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;

import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;

/**
 * Extracts all test cases from all changed files and updates the test case indices ({@link TestImplementationIndex},
 * {@link CodeToTestPathsMapIndex}, {@link TestPathLookupIndex}) accordingly.
 */
public class TestCaseExtractionSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	protected KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TestImplementationIndex testImplementationIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TestPathLookupIndex testPathLookupIndex;

	/** Type index, accessed through the {@link TypeIndexCache}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TypeIndex typeIndex;

	private TypeIndexCache typeIndexCache;

	public static final String CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS = "custom-framework-test-detection-patterns";

	@StepParameter(value = CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS, optional = true)
	protected PairList<String, String> testDetectionPatterns;

	private static final Logger LOGGER = LogManager.getLogger();

	public TestCaseExtractionSynchronizer() {
		// Default empty patterns because the step parameter is optional; without this the custom
		// strategy would receive null when it is not configured.
		this.testDetectionPatterns = new PairList<>();
	}

	/**
	 * Does not throw any exception but does nothing if the feature is toggled off. This means there are no test
	 * cases in Melnevo.
	 */
	@Override
	public void execute() throws StorageException {
		// When the toggle is on, no index is touched at all, so stale test entries stay as they
		// were.
		if (EFeatureToggle.DISABLE_TEST_CASE_EXTRACTION.isEnabled()) {
			return;
		}

		// Rebuilt on every run so cached type lookups never carry over from a previous delta.
		typeIndexCache = new TypeIndexCache(typeIndex);

		PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = processAddedOrChangedCodeFiles();

		// Must run before the mappings are overwritten below, because deleted tests are computed
		// from the old code-to-test mappings still in the index.
		processDeletedTests(codePathsToDiscoveredTestPaths);

		// Every added or changed file gets a mapping, even with an empty set, which replaces its
		// previous test paths.
		codeToTestPathsMapIndex.setCodeToTestPathMappings(codePathsToDiscoveredTestPaths);
	}

	/**
	 * Finds all test cases in added and changed files, inserts them into the {@link TestImplementationIndex} and the
	 * {@link TestPathLookupIndex} and returns the test case uniform paths found in each added or modified file.
	 */
	private PairList<String, HashSet<String>> processAddedOrChangedCodeFiles() throws StorageException {
		PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = new PairList<>();
		PairList<String, TestImplementation> discoveredTests = new PairList<>();

		List<TokenElementInfo> addedOrChangedFiles = tokenElementIndex
				.getTokenElements(this.contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo addedOrChangedFile : addedOrChangedFiles) {
			PairList<String, TestImplementation> testsInFile = extractTestsInFile(addedOrChangedFile);

			// Files without tests are recorded too, with an empty set, so their old tests count as
			// deleted later.
			codePathsToDiscoveredTestPaths.add(addedOrChangedFile.getUniformPath(), new HashSet<>(testsInFile.getFirstList()));
			discoveredTests.addAll(testsInFile);
		}

		// Must run before setTestImplementation, since it compares against the stored
		// implementations that this call overwrites.
		removeRenamedTestNamesFromTestPathLookup(discoveredTests);
		testImplementationIndex.setTestImplementation(getSchedulingCommit(),
				PairList.zip(UniformPathCompatibilityUtil.convertCollection(discoveredTests.getFirstList()),
						discoveredTests.getSecondList()));
		testPathLookupIndex.addPaths(discoveredTests.mapSecond(TestImplementation::getName));
		return codePathsToDiscoveredTestPaths;
	}

	/**
	 * Tests which have been renamed keep their uniform path, so their previous names are removed from the test path
	 * lookup.
	 */
	private void removeRenamedTestNamesFromTestPathLookup(PairList<String, TestImplementation> discoveredTests) throws StorageException {
		// Assumed to return one entry per requested path in the same order, null where none
		// exists; the pairing below depends on that.
		List<TestImplementation> previousTestImplementations = testImplementationIndex
				.getTestImplementations(discoveredTests.getFirstList());
		PairList<String, String> renamedTestImplementations = new PairList<>();
		CollectionUtils.forEach(discoveredTests, previousTestImplementations,
				(discoveredTest, previousTestImplementation) -> {
					// A test with no previous implementation is new, not renamed, and has no old
					// name to remove.
					if (previousTestImplementation == null) {
						return;
					}

					String testUniformPath = discoveredTest.getFirst();
					TestImplementation testImplementation = discoveredTest.getSecond();

					// Same uniform path but a different name, so the old name's lookup entry would
					// otherwise stay behind.
					if (!previousTestImplementation.getName().equals(testImplementation.getName())) {
						renamedTestImplementations.add(testUniformPath, previousTestImplementation.getName());
					}
				});
		testPathLookupIndex.removePaths(renamedTestImplementations);
	}

	/** Runs all registered {@link ITestCaseExtractionStrategy}s to extract all test cases in the given file. */
	private @NonNull PairList<String, TestImplementation> extractTestsInFile(TokenElementInfo addedOrChangedFile) {
		List<ITestCaseExtractionStrategy> extractionStrategies = TestCaseExtractionStrategyFactory
				.getStrategies(addedOrChangedFile.getLanguage(), testDetectionPatterns);
		PairList<String, TestImplementation> testsInFile = new PairList<>();

		for (ITestCaseExtractionStrategy strategy : extractionStrategies) {
			String uniformPath = addedOrChangedFile.getUniformPath();
			// Architecture files yield no tests; the check does not depend on the strategy and
			// could sit outside the loop.
			if (UniformPathUtils.isArchitectureFile(uniformPath)) {
				continue;
			}

			try {
				PairList<String, TestImplementation> testsByName = strategy.extractTestCases(
						new TokenElementTransformContext(addedOrChangedFile), typeIndexCache);
				testsInFile.addAll(testsByName);
			} catch (StorageException e) {
				LOGGER.error("Failed to extract test cases for file: " + addedOrChangedFile.getUniformPath(), e);
			}
		}

		return testsInFile;
	}

	/**
	 * Removes test implementations and test names which are now deleted (the entire file was deleted or all test
	 * implementations were removed from the respective file) from the test path lookup.
	 */
	private void processDeletedTests(PairList<String, HashSet<String>> discoveredTestImplementationPaths) throws StorageException {
		List<String> deletedTestPaths = computeDeletedTestPaths(discoveredTestImplementationPaths);

		if (!deletedTestPaths.isEmpty()) {
			// Read before removal, because the names are needed for the lookup cleanup after the
			// implementations are gone.
			List<TestImplementation> deletedTestImplementations = testImplementationIndex.getTestImplementations(deletedTestPaths);
			// The test cases of deleted test implementation files no longer exist
			testImplementationIndex.removeTestImplementations(UniformPathCompatibilityUtil.convertCollection(deletedTestPaths));
			PairList<String, String> testPathsAndNamesToDelete = PairList
					.zip(deletedTestPaths, deletedTestImplementations)
					.filter((path, implementation) -> implementation != null)
					.mapSecond(TestImplementation::getName);
			testPathLookupIndex.removePaths(testPathsAndNamesToDelete);
		}

		// Finally remove the entries for all deleted files
		codeToTestPathsMapIndex.removeCodeToTestPathsMappings(contentDelta.getDeletedKeysAsStrings());
	}

	/** Returns test paths for all previously existing tests which are now no longer present in Melnevo. */
	private @NonNull List<String> computeDeletedTestPaths(PairList<String, HashSet<String>> discoveredTestImplementationPaths) throws StorageException {
		// Covers all keys of the delta, including deleted files, so tests of removed files are
		// included as deleted.
		List<String> previouslyExistingTestImplementationPaths = codeToTestPathsMapIndex
				.getFlatListOfContainedTestPaths(contentDelta.getAllKeysAsStrings());
		for (Pair<String, HashSet<String>> discovered : discoveredTestImplementationPaths) {
			// Removing every rediscovered path leaves only tests that disappeared. Example:
			// previous [a, b, c], discovered {a, c} gives [b]. List.remove drops only one
			// occurrence per call.
			discovered.getSecond().forEach(previouslyExistingTestImplementationPaths::remove);
		}
		return previouslyExistingTestImplementationPaths;
	}

}
