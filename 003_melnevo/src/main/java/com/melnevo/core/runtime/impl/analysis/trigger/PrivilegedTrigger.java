/*
 * Adapts a PrivilegedTriggerBase step object to the ITrigger interface, so the scheduler can treat
 * it like a compiled analysis trigger. The createTrigger factories build the step through its
 * public no-argument constructor and wrap it. Most scheduling queries are answered by the wrapped
 * step. Delta handling is fixed here: inputs are never merged or run to exhaustion, there are no
 * virtual stores, and every write store is reported as delta-free. The only mutable state is the
 * reschedule delay, which this wrapper keeps itself.
 */
package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Represents a trigger that accesses the database without having to go through the regular {@code TriggerScheduler} for
 * lock reservation. They are identified by implementing {@link PrivilegedTriggerBase} instead of
 * {@code AnalysisStepBase}.
 */
public final class PrivilegedTrigger implements ITrigger {

	/**
	 * The step instance that answers most queries and is exposed through getTriggerImplementation.
	 */
	private final PrivilegedTriggerBase delegate;

	/**
	 * Starts at zero and changes only through setRescheduleDelay; it is not taken from the
	 * delegate.
	 */
	private Duration rescheduleDelay = Duration.ZERO;

	private PrivilegedTrigger(PrivilegedTriggerBase delegate) {
		this.delegate = delegate;
	}

	public static PrivilegedTrigger createTrigger(TriggerId<? extends PrivilegedTriggerBase> triggerId)
			throws TriggerCompilationException {
		return createTrigger(triggerId.getStepClass());
	}

	public static @NonNull PrivilegedTrigger createTrigger(Class<? extends PrivilegedTriggerBase> triggerClass)
			throws TriggerCompilationException {
		try {
			// Needs a public no-argument constructor. Any reflective failure, including an
			// exception thrown by that constructor, is wrapped in a TriggerCompilationException,
			// so callers handle only one checked type.
			return new PrivilegedTrigger(triggerClass.getConstructor().newInstance());
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
				 InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new TriggerCompilationException(e);
		}
	}

	@Override
	public TriggerId<? extends PrivilegedTriggerBase> getId() {
		// The id is rebuilt from the delegate's runtime class on each call rather than stored.
		return TriggerId.ofPrivilegedTrigger(delegate.getClass());
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return delegate.getConcurrency();
	}

	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		return Optional.empty(); // Not supported
	}

	@Override
	public Class<? extends IAnalysisStep> getAnalysisStepClass() {
		return delegate.getClass();
	}

	@Override
	public int getExecutionOrderIndex() {
		return delegate.getExecutionOrderIndex();
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return delegate.getExpectedCost();
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return delegate.getResourceCost();
	}

	@Override
	public int getExpectedOverallCost() {
		// Unlike AnalysisTrigger, no overall cost is recorded, so this is only the cost of the
		// step's own cost class.
		return delegate.getExpectedCost().getCost();
	}

	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	@Override
	public boolean isMergeInputDeltas() {
		return false;
	}

	@Override
	public boolean isPeriodic() {
		return delegate.isPeriodic();
	}

	@Override
	public boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits() {
		return false;
	}

	@Override
	public Set<String> getReadStores() {
		return delegate.getReadStores();
	}

	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return delegate.getReadOnlyPreviousStores();
	}

	@Override
	public Set<String> getWriteStores() {
		return delegate.getWriteStores();
	}

	@Override
	public Set<String> getNoDeltaCreatingWriteStores() {
		// All write stores count as delta-free, so writes from this trigger never produce deltas
		// for downstream readers.
		return getWriteStores();
	}

	@Override
	public Set<String> getWriteVirtualStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return delegate.getTransitiveWriteStores();
	}

	@Override
	public Duration getRescheduleDelay() {
		return rescheduleDelay;
	}

	@Override
	public void setRescheduleDelay(Duration delay) {
		this.rescheduleDelay = delay;
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return delegate.canCauseSchedulingConflicts();
	}

	@Override
	public boolean preserveInCaseOfRollback() {
		return delegate.preserveInCaseOfRollback();
	}

	@Override
	public boolean isChangePersister() {
		return false;
	}

	@Override
	public boolean isPreAnnouncingTrigger() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return delegate.isCancelable();
	}

	@Override
	public boolean isPostBuildCompletenessTrigger() {
		return false;
	}

	@Override
	public boolean isPrivileged() {
		// The only ITrigger implementation here that overrides the default of false.
		return true;
	}

	public PrivilegedTriggerBase getTriggerImplementation() {
		return delegate;
	}
}
