/*
 * Contract for one test framework's extractor: it returns each test found in a context, as a test
 * uniform path paired with its implementation.
 */
package com.melnevo.index.tests.extractor;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

public interface ITestCaseExtractionStrategy {

	PairList<String, TestImplementation> extractTestCases(
			TokenElementTransformContext context,
			TypeIndexCache typeIndex) throws StorageException;
}
