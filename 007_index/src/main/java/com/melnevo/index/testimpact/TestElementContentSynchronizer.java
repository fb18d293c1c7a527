/*
 * Keeps the test content index in step with one analysis run's deltas: paths of added or changed
 * tests and of updated test executions are stored as plain-text token elements, and paths of
 * deleted ones are removed. Test executions are picked out of the test-links delta by their path
 * prefix. Test paths come straight from the test implementation delta.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Analysis step to store tests and test executions as test elements in the test content index.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestElementContentSynchronizer extends ChangeProcessorAnalysisStep {
	
	@DeltaSource(TestLinksIndex.class)
	private KeyDelta keyDeltaTestLinks;

	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta keyDeltaTests;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "test-executions-content")
	private TokenElementIndex testContentIndex;

	private List<String> testExecutionsUpdated;
	private List<String> deletedTestExecutions;

	// Both execution lists must be filled here before updateContentIndex runs, because that method
	// reads them from these fields.
	@Override
	public void execute() throws StorageException {
		testExecutionsUpdated = getTestExecutions(keyDeltaTestLinks.getAddedOrChangedKeysAsStrings());
		deletedTestExecutions = getTestExecutions(keyDeltaTestLinks.getDeletedKeysAsStrings());

		// Update the content index
		updateContentIndex();
	}

	// Keeps only keys that begin with the test-execution type prefix followed by the path
	// separator, so other kinds of linked paths never reach the content index. An empty input
	// gives an empty list.
	private static @NonNull List<String> getTestExecutions(List<String> keys) {
		return CollectionUtils
				.filter(keys, path -> path.startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR));
	}

	private void updateContentIndex() throws StorageException {
		PairList<String, TokenElementInfo> tokenElementInfos = new PairList<>();
		for(String test : keyDeltaTests.getAddedOrChangedKeysAsStrings()) {
			// Each element holds only its path, with the TEXT language and empty content; the path
			// is used both as key and as element name.
			tokenElementInfos.add(test, TokenElementInfo.createWithLocalPreprocessing(test, ELanguage.TEXT, ""));
		}
		
		for(String testExecutionPath : testExecutionsUpdated) {
			tokenElementInfos.add(testExecutionPath, TokenElementInfo.createWithLocalPreprocessing(testExecutionPath, ELanguage.TEXT, ""));
		}
		// Writes happen before removals. A key that shows up in both the added and the deleted
		// lists therefore ends up removed.
		testContentIndex.setTokenElements(tokenElementInfos);
		testContentIndex
				.removeTokenElements(CollectionUtils.unionList(keyDeltaTests.getDeletedKeysAsStrings(), deletedTestExecutions));
	}
}
