/*
 * Keeps the test implementation, code-to-test mapping and test path lookup indexes in step with
 * changed code files. Each run extracts tests from every added or changed token element, using the
 * strategies chosen for its language, and stores the implementations and their names. Test paths
 * that were stored for a changed or deleted file but are not found again are removed from the
 * implementation and lookup indexes. The stored mappings are read to find those deletions before
 * the new mappings are written at the end of execute, so that order matters.
 */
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class TestCaseExtractionSynchronizer extends ChangeProcessorAnalysisStep {

    /**
     * This is the step parameter key for the (pattern, pattern) pairs passed on to the custom
     * extraction strategy.
     */
    public static final String CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS = "custom-framework-test-detection-patterns";

    /**
     * This delta of the content index decides which files are re-extracted (added or changed keys)
     * and which mappings are dropped (deleted keys).
     */
    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    protected KeyDelta contentDelta;

    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    protected TokenElementIndex tokenElementIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected TestImplementationIndex testImplementationIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected CodeToTestPathsMapIndex codeToTestPathsMapIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected TestPathLookupIndex testPathLookupIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    protected TypeIndex typeIndex;

    /**
     * It is rebuilt from typeIndex at the start of each execute and shared by every strategy call
     * in that run.
     */
    private TypeIndexCache typeIndexCache;

    /**
     * The default is empty, so when the parameter is absent the custom strategy still gets a list
     * with no patterns.
     */
    @StepParameter(value = CUSTOM_FRAMEWORK_TEST_DETECTION_PATTERNS, optional = true)
    protected PairList<String, String> testDetectionPatterns = new PairList<>();

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void execute() throws StorageException {

        // When the toggle is on, no index is read or written.
        if (EFeatureToggle.DISABLE_TEST_CASE_EXTRACTION.isEnabled()) {
            return;
        }
        typeIndexCache = new TypeIndexCache(typeIndex);

        // This Pair List contains a mapping between the added or changed code
        // files (each token element is a code file) and the paths of the test
        // implementations that they contain.
        PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = processAddedOrChangedCodeFiles();

        // This has to run before setCodeToTestPathMappings below, because computeDeletedTestPaths
        // compares the found tests against the mappings stored before this call.
        processDeletedTests(codePathsToDiscoveredTestPaths);

        // update the code-to-test-paths mappings
        codeToTestPathsMapIndex
                .setCodeToTestPathMappings(codePathsToDiscoveredTestPaths);
    }

    /**
     * Returns, for each added or changed file, the set of test uniform paths found in it. It also
     * writes the found implementations and their (path, name) lookup entries.
     */
    private PairList<String, HashSet<String>> processAddedOrChangedCodeFiles()
            throws StorageException {
        PairList<String, HashSet<String>> codePathsToDiscoveredTestPaths = new PairList<>();
        PairList<String, TestImplementation> discoveredTests = new PairList<>();

        List<TokenElementInfo> addedOrChangedFiles = tokenElementIndex.getTokenElements(
                contentDelta.getAddedOrChangedKeysAsStrings()
        );

        for (TokenElementInfo addedOrChangedFile : addedOrChangedFiles) {
            PairList<String, TestImplementation> testsInFile = extractTestsInFile(addedOrChangedFile);
            // A HashSet is used, so a path reported twice for one file is kept once in the
            // mapping.
            codePathsToDiscoveredTestPaths.add(addedOrChangedFile.getUniformPath(),
                    new HashSet<>(testsInFile.getFirstList()));
            discoveredTests.addAll(testsInFile);
        }

        // This runs before setTestImplementation because it reads the implementations stored under
        // the same paths to compare their names.
        removeRenamedTestNamesFromTestPathLookup(discoveredTests);

        // The converted paths and the implementations are zipped by index, so both lists must keep
        // the order of discoveredTests.
        testImplementationIndex.setTestImplementation(getSchedulingCommit(),
                PairList.zip(UniformPathCompatibilityUtil.convertCollection(discoveredTests.getFirstList()),
                        discoveredTests.extractSecondList()));

        testPathLookupIndex.addPaths(discoveredTests.mapSecond(TestImplementation::getName));

        return codePathsToDiscoveredTestPaths;
    }

    /**
     * Removes the lookup entry for the old name of any test whose path is unchanged but whose name
     * differs. For example, path X was stored as "Suite/a" and is now found as "Suite/b": the pair
     * (X, "Suite/a") is removed here, and (X, "Suite/b") is added afterwards by addPaths.
     */
    private void removeRenamedTestNamesFromTestPathLookup(
            PairList<String, TestImplementation> discoveredTests) throws StorageException {
        List<TestImplementation> previousTestImplementations = testImplementationIndex.getTestImplementations(
                discoveredTests.getFirstList());

        PairList<String, String> renamedTestImplementations = new PairList<>();
        // The previous implementations are walked in step with discoveredTests, pairing the two by
        // position.
        CollectionUtils.forEach(discoveredTests, previousTestImplementations, (discoveredTest, previousTestImplementation) -> {
            // A null here means nothing was stored under this path, so the test is new and has no
            // old name to remove.
            if (previousTestImplementation == null) {
                return;
            }

            String testUniformPath = discoveredTest.getFirst();
            TestImplementation testImplementation = discoveredTest.getSecond();
            if (!previousTestImplementation.getName().equals(testImplementation.getName())) {
                renamedTestImplementations.add(testUniformPath, previousTestImplementation.getName());
            }
        });

        testPathLookupIndex.removePaths(renamedTestImplementations);
    }

    private @NonNull PairList<String, TestImplementation> extractTestsInFile(TokenElementInfo addedOrChangedFile) {
        List<ITestCaseExtractionStrategy> extractionStrategies = TestCaseExtractionStrategyFactory
                .getStrategies(addedOrChangedFile.getLanguage(), testDetectionPatterns);

        PairList<String, TestImplementation> testsInFile = new PairList<>();
        for (ITestCaseExtractionStrategy strategy : extractionStrategies) {
            String uniformPath = addedOrChangedFile.getUniformPath();
            // The check does not depend on the strategy, so an architecture file yields no tests
            // from any strategy.
            if (UniformPathUtils.isArchitectureFile(uniformPath)) {
                continue;
            }

            try {
                // A fresh context is built for each strategy, so no strategy sees state that
                // another one left in its context.
                PairList<String, TestImplementation> testsByName = strategy.extractTestCases(
                        new TokenElementTransformContext(addedOrChangedFile), typeIndexCache
                );
                testsInFile.addAll(testsByName);
            } catch (StorageException e) {
                LOGGER.error("Failed to extract test cases for file: " + addedOrChangedFile.getUniformPath(), e);
            }
        }
        return testsInFile;
    }

    /**
     * Removes tests that disappeared from their files, together with their lookup entries, and
     * then drops the mappings of deleted files.
     */
    private void processDeletedTests(
            PairList<String, HashSet<String>> discoveredTestImplementationPaths) throws StorageException {
        List<String> deletedTestPaths = computeDeletedTestPaths(discoveredTestImplementationPaths);

        if (!deletedTestPaths.isEmpty()) {
            // The implementations are read before they are removed, because their names are needed
            // afterwards to build the lookup entries.
            List<TestImplementation> deletedTestImplementations = testImplementationIndex
                    .getTestImplementations(deletedTestPaths);
            testImplementationIndex.removeTestImplementations(
                    deletedTestPaths);

            // Remove the lookup entries of deleted test implementations that
            // were present in the index.
            PairList<String, String> testPathsAndNamesToDelete = PairList.zip(deletedTestPaths,
                            deletedTestImplementations)
                    .filter((path, implementation) -> implementation != null)
                    .mapSecond(TestImplementation::getName);

            // Only paths that had a stored implementation get a lookup removal, since null entries
            // are filtered out before their names are taken.
            testPathLookupIndex.removePaths(testPathsAndNamesToDelete);
        }

        // This runs even when no test path was deleted, so a deleted file without tests still
        // loses its mapping.
        codeToTestPathsMapIndex.removeCodeToTestPathsMappings(
                contentDelta.getDeletedKeysAsStrings()
        );
    }

    /**
     * Starts from every test path stored for any key in the delta, then removes each path found
     * again. For example, if file F had tests A and B and now yields only A, the result is [B]. A
     * deleted file is never re-extracted, so all of its stored paths remain in the result.
     */
    private @NonNull List<String> computeDeletedTestPaths(
            PairList<String, HashSet<String>> discoveredTestImplementationPaths) throws StorageException {
        List<String> previouslyExistingTestImplementationPaths = codeToTestPathsMapIndex
                .getFlatListOfContainedTestPaths(contentDelta.getAllKeysAsStrings());
        for (Pair<String, HashSet<String>> discovered : discoveredTestImplementationPaths) {
            // List.remove(Object) takes out only the first equal element, so a path stored twice
            // is removed once per time it is found.
            discovered.getSecond().forEach(previouslyExistingTestImplementationPaths::remove);
        }
        return previouslyExistingTestImplementationPaths;
    }
}
