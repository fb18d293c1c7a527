package com.melnevo.service.testimpact.prioritization;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Callback that is invoked by an algorithm, which works acyclic on its internal prioritization elements and
 * prioritizes these. The algorithm might not update the top-level elements order directly, but to save the spent budget,
 * it might postulate to update it.
 *
 */
public interface PrioritizeUnderBudgetCallback<T extends IPrioritizableTests> {

	/**
	 * Prioritizes the elements within the remaining budget. This method is expected to discard its current
	 * prioritization order and to prioritize based on the calls to this callback.
	 *
	 * @param remainingBudget Remaining test management runtime budget to prioritize under. If null,
	 *                        no budget limit applies.
	 * @return The prioritized element.
	 */
	T prioritizeTests(T test, @Nullable Long remainingBudget) throws InterruptedException, StorageException;

}
