package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * {@link AnalysisStep} that keeps the token elements of test elements and test executions in the test content index
 * up to date.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class TestElementContentSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(TestLinksIndex.class)
	private TestLinksIndexDelta keyDeltaTestLinks;

	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta keyDeltaTests;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "test-executions-content")
	private TokenElementIndex testContentIndex;

	private List<String> testExecutionsUpdated;
	private List<String> deletedTestExecutions;

	@Override
	public void execute() throws StorageException {
		// Only keys under the test execution prefix are kept; other test link keys have no entry
		// of their own in the content index.
		testExecutionsUpdated = getTestExecutions(keyDeltaTestLinks.getAddedOrChangedKeysAsStrings());
		deletedTestExecutions = getTestExecutions(keyDeltaTestLinks.getDeletedKeysAsStrings());
		updateContentIndex();
	}

	@NonNull
	private static List<String> getTestExecutions(List<String> keys) {
		// The separator is part of the prefix, so a key that merely begins with the same letters
		// as the type name is not matched.
		return CollectionUtils.filter(keys, path -> path
				.startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR));
	}

	/**
	 * Updates the index to contain a {@link com.melnevo.index.resource.TokenElement} for each test element and each
	 * test execution. Test executions are taken from the test links delta.
	 */
	private void updateContentIndex() throws StorageException {
		PairList<String, TokenElementInfo> tokenElementInfos = new PairList<>();
		// Added or changed test keys are used as both key and content, with an empty string as the
		// body, so the path itself is what gets tokenized.
		for (String test : keyDeltaTests.getAddedOrChangedKeysAsStrings()) {
			// must use createWithLocalPreprocessing
			// since we want to use the path itself as there is no real "content"
			tokenElementInfos.add(test, TokenElementInfo
					.createWithLocalPreprocessing(test, ELanguage.TEXT, ""));
		}
		for (String testExecutionPath : testExecutionsUpdated) {
			tokenElementInfos.add(testExecutionPath, TokenElementInfo
					.createWithLocalPreprocessing(testExecutionPath, ELanguage.TEXT, ""));
		}

		// Writes happen before removals; a key found in both the added and deleted deltas
		// therefore ends up removed.
		testContentIndex.setTokenElements(tokenElementInfos);
		// Deleted test keys and deleted test executions are removed in one call; an empty union
		// removes nothing.
		testContentIndex.removeTokenElements(CollectionUtils.unionList(
				keyDeltaTests.getDeletedKeysAsStrings(), deletedTestExecutions));
	}

}
