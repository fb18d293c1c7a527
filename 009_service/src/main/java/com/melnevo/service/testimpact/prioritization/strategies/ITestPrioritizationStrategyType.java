package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/**
 * A type of {@link ITestPrioritizationStrategy} that can create an instance of the corresponding strategy.
 */
public interface ITestPrioritizationStrategyType {

	/**
	 * Returns the class implementing the strategy.
	 */
	Class<? extends ITestPrioritizationStrategy> getStrategyImplementationClass();

	/**
	 * Creates a new instance of {@link #getStrategyImplementationClass()}.
	 */
	ITestPrioritizationStrategy create() throws ReflectiveOperationException;

}
