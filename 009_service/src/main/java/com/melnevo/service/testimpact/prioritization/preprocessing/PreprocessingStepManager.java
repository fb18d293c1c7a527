/*
 * Holds at most one step per concrete class, so steps are found only by the exact class they were
 * registered under.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Simple container class to store and pass preprocessing steps.
 */
public class PreprocessingStepManager {
	private final Map<Class<? extends ITestPrioritizationPreprocessingStep>, ITestPrioritizationPreprocessingStep> registeredStepsByClass =
			new HashMap<>();

	public void registerStep(ITestPrioritizationPreprocessingStep step) {
		// The key is the runtime class, so getStep(TestPrioritizationPreprocessingStepBase.class)
		// finds nothing even when a LoadTestDurationStep is registered, and registering another
		// instance of the same class replaces the first.
		registerStep(step.getClass(), step);
	}

	private void registerStep(Class<? extends ITestPrioritizationPreprocessingStep> key,
			ITestPrioritizationPreprocessingStep step) {
		registeredStepsByClass.put(key, step);
	}

	public ITestPrioritizationPreprocessingStep getStep(Class<? extends ITestPrioritizationPreprocessingStep> stepClass) {
		ITestPrioritizationPreprocessingStep preprocessingStep = registeredStepsByClass.get(stepClass);
		// Callers that cannot be sure a step was registered should check isRegistered first to
		// avoid this exception.
		if (preprocessingStep == null) {
			throw new NoSuchElementException("No step of type '" + stepClass.getName() + "' exists");
		}
		return preprocessingStep;
	}

	public boolean isRegistered(Class<? extends ITestPrioritizationPreprocessingStep> stepClass) {
		return registeredStepsByClass.containsKey(stepClass);
	}
}
