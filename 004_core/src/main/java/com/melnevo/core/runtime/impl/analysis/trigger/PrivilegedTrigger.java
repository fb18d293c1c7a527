/*
 * Adapts a PrivilegedTriggerBase instance to the ITrigger interface. createTrigger loads a class
 * by name through the current thread's context class loader, checks its type and instantiates it.
 * The wrapper then passes concurrency, cost, periodicity, store sets and the cancel and rollback
 * flags through to that instance, and answers the remaining questions with fixed values. The
 * reschedule delay is the only mutable state, and it is held in the wrapper rather than the
 * delegate.
 */
package com.melnevo.core.runtime.impl.analysis.trigger;

import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.runtime.impl.project.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.project.ReanalyzeProjectTrigger;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * An instance of this class represents a trigger based on the compiled class of a
 * {@link PrivilegedTriggerBase}.
 */
public final class PrivilegedTrigger implements ITrigger {

	/** The actual trigger class implementation. */
	private final PrivilegedTriggerBase delegate;

	/** The amount of time the trigger should be rescheduled after running. */
	private int rescheduleDelayInSeconds;

	/** Creates a new trigger for the given {@link PrivilegedTriggerBase} */
	public PrivilegedTrigger(PrivilegedTriggerBase delegate) {
		this.delegate = delegate;
	}

	/**
	 * Creates a trigger
	 * 
	 * @param triggerName the fully qualified name (package separated) of the trigger step class extending
	 *                    {@link PrivilegedTriggerBase}.
	 */
	public static PrivilegedTrigger createTrigger(String triggerName) throws TriggerCompilationException {
		try {
			// Passing true initializes the loaded class, so its static initializers run during
			// this call.
			Class<?> triggerClass = Class.forName(triggerName, true, Thread.currentThread().getContextClassLoader());

			// The type check comes before the cast, so a wrong class produces a descriptive
			// TriggerCompilationException instead of a ClassCastException.
			if (!PrivilegedTriggerBase.class.isAssignableFrom(triggerClass)) {
				throw new TriggerCompilationException("Trigger class %s is not of type %s".formatted(triggerClass,
						PrivilegedTriggerBase.class));
			}
			// The class needs a public no-argument constructor; otherwise getConstructor throws
			// NoSuchMethodException, which is caught below.
			return new PrivilegedTrigger(
					(PrivilegedTriggerBase) triggerClass.getConstructor().newInstance());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Each reflective failure listed above is wrapped, so callers deal with one checked
			// exception type.
			throw new TriggerCompilationException(e);
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return delegate.getConcurrency();
	}

	@Override
	public Optional<ConcurrentSchedulingLimit> getConcurrentSchedulingLimit() {
		// Privileged triggers report no concurrent scheduling limit.
		return Optional.empty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IAnalysisStep> getAnalysisStepClass() {
		// The detour through Object allows the delegate's runtime class to be returned as an
		// IAnalysisStep class without a compile-time check.
		return (Class<? extends IAnalysisStep>) ((Object) delegate).getClass();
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
	public int getExpectedOverallCost() {
		// The overall cost is the numeric cost of the delegate's ETriggerCost category, so
		// getExpectedCost and this method always agree.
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
	public Set<String> getWriteVirtualStores() {
		// Privileged triggers declare no virtual write stores, whatever the delegate writes.
		return Collections.emptySet();
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return delegate.getTransitiveWriteStores();
	}

	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		return delegate.getCrossCommitBlockingWriteStores();
	}

	@Override
	public int getRescheduleDelaySeconds() {
		// This returns 0 until setRescheduleDelaySeconds is called, because int fields default to
		// zero.
		return rescheduleDelayInSeconds;
	}

	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		this.rescheduleDelayInSeconds = seconds;
	}

	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		// The action is chosen by the delegate's runtime type, and the first matching check wins;
		// a delegate of none of the three types yields NONE.
		if (delegate instanceof DeleteProjectTrigger) {
			return EPostTriggerSchedulerAction.DELETE_PROJECT;
		} else if (delegate instanceof RollbackTrigger) {
			return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
		} else if (delegate instanceof ReanalyzeProjectTrigger) {
			return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
		}

		return EPostTriggerSchedulerAction.NONE;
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

	/** Return the actual trigger implementation. */
	public PrivilegedTriggerBase getTriggerImplementation() {
		// Returns the same instance held in delegate that every forwarding method queries.
		return delegate;
	}
}
