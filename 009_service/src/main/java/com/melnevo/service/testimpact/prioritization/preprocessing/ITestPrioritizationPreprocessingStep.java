package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A specific step within a test preprocessing pipeline.
 */
public interface ITestPrioritizationPreprocessingStep {

	/**
	 * Execute this step.
	 */
	void execute(Set<PrioritizableTest> testsToPrioritize) throws StorageException;

}
