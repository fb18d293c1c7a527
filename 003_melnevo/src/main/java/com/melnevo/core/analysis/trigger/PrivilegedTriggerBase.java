package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * This allows Triggers to access the index layer directly. This class comes with metadata which includes the
 * expected cost, the resource cost and the number of retries (by default 0).
 */
@IndexSubclasses
public abstract non-sealed class PrivilegedTriggerBase extends MultiThreadedTriggerBase implements IAnalysisStep {

	@Inject
	protected IndexLayer indexLayer;
	protected JobDescriptor jobDescriptor;
	protected ILockProvider lockProvider;
	@Inject
	protected IMessageBroker messageBroker;
	protected InstanceConfiguration instanceConfiguration;
	private int retryCount;

	/** Set a decorator for every storage system that is accessed */
	public final void decorateIndexLayer(IStorageSystemProviderDecorator decorator) {
		// Each call wraps the current layer again, so decorators stack in call order.
		this.indexLayer = indexLayer.decorate(decorator);
	}

	/**
	 * Initializes the trigger with all sub resources to use.
	 */
	public final void init(
			JobDescriptor jobDescriptor, ILockProvider lockProvider, InstanceConfiguration instanceConfiguration,
			AnalysisStepContext context) {
		// A first run, so the retry count is 0.
		init(jobDescriptor, lockProvider, instanceConfiguration, context, 0);
	}

	/**
	 * Initializes the trigger with all sub resources to use.
	 *
	 * @param retryCount
	 *            the number of times this step has been retried because it threw an exception the last time it was run
	 */
	public final void init(
			JobDescriptor jobDescriptor, ILockProvider lockProvider, InstanceConfiguration instanceConfiguration,
			AnalysisStepContext context, int retryCount) {
		// Calls the base init first so that context and the running thread are set before
		// postInitHook runs and can use them.
		super.init(context);
		this.jobDescriptor = jobDescriptor;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.retryCount = retryCount;
		// Runs last, so an override sees every field above already assigned, retryCount included.
		postInitHook();
	}

	/**
	 * Called after all dependencies have been injected. Allows you to configure things or initialize data structures.
	 */
	protected void postInitHook() {
		// do nothing here
	}

	/** Returns the commit this job was scheduled for. */
	@VisibleForTesting
	public @Nullable CommitDescriptor getSchedulingCommit() {
		// May be null, as the return type allows.
		return jobDescriptor.getSchedulingCommitDescriptor();
	}

	/** Returns the name of the project's default branch. */
	@VisibleForTesting
	public String getDefaultBranchName() throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(
				MetaIndex.class,
				jobDescriptor.getInternalProjectId()
		).getDefaultBranchName();
	}

	/**
	 * Returns the type of concurrency to use for this trigger. Defaults to
	 * {@link ETriggerConcurrency#ISOLATED}.
	 */
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	/**
	 * Allows to configure an order of resolution for triggers with dependency.
	 * Defaults to {@code -1}.
	 */
	public int getExecutionOrderIndex() {
		// -1 is the value for triggers that declare no order.
		return -1;
	}

	/**
	 * Returns true if this trigger should be run periodically and not when changes
	 * are committed.
	 */
	public boolean isPeriodic() {
		return false;
	}

	/**
	 * Declares the stores this trigger reads from.
	 */
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	/**
	 * Declares stores to read from, which only contain data of the previous build.
	 */
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/**
	 * Declares the stores this trigger writes to.
	 */
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * Declares additional stores this trigger writes to transitively.
	 */
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * @return expected computational cost for this trigger. Defaults to
	 *         {@link ETriggerCost#NORMAL}
	 */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/**
	 * @return the resource cost of this trigger. Defaults to {@link ETriggerResourceCost#HEAVY}
	 */
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.HEAVY;
	}

	/**
	 * @return true, if this trigger can cause scheduling conflicts. Defaults to <code>true</code>.
	 */
	public boolean canCauseSchedulingConflicts() {
		return true;
	}

	/**
	 * @return <code>true</code> if on rolling back the job the descendants of this step should be preserved (deleted
	 * otherwise). Defaults to true.
	 */
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	/**
	 * @return <code>true</code> if the trigger can be canceled via {@link #cancel(boolean)}. default to
	 *         <code>true</code>.
	 */
	public boolean isCancelable() {
		return true;
	}

	protected void setLoggingContextInformation(String contextInformation) {
		getContext().setLoggingContextInformation(contextInformation);
	}

	/**
	 * Adds an action that is to be run at the end of the build if this trigger's analysis step was executed.
	 */
	final protected void addPostTriggerAction(IPostTriggerAction.IPrivilegedPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}

	protected CanonicalFile getTemporaryDirectory() {
		return getContext().getTempFileFactory().getTemporaryDirectory();
	}

	/**
	 * @return the number of times this step has been retried because it threw an exception the last time it was run
	 */
	protected int getRetryCount() {
		return retryCount;
	}
}
