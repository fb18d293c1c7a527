package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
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
 * Base class for privileged system triggers.
 */
@IndexSubclasses
public abstract class PrivilegedTriggerBase extends MultiThreadedTriggerBase {

	/**
	 * Injected rather than passed to init, and may be replaced later by decorateIndexLayer.
	 */
	@Inject
	protected IndexLayer indexLayer;

	/**
	 * These fields stay null until init runs, so any method that uses them needs init called
	 * first.
	 */
	protected JobDescriptor jobDescriptor;

	protected ILockProvider lockProvider;

	@Inject
	protected IMessageBroker messageBroker;

	protected InstanceConfiguration instanceConfiguration;

	private int retryCount;

	/**
	 * Decorates this trigger's index layer with the given decorator.
	 */
	public final void decorateIndexLayer(IStorageSystemProviderDecorator decorator) {
		// This replaces the field with a decorated layer, so repeated calls stack decorators and
		// only later index reads see the change.
		indexLayer = indexLayer.decorate(decorator);
	}

	/**
	 * Initializes the trigger for execution with a retry count of 0.
	 */
	public final void init(JobDescriptor jobDescriptor, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, AnalysisStepContext context) {
		init(jobDescriptor, lockProvider, instanceConfiguration, context, 0);
	}

	/**
	 * Initializes the trigger for execution.
	 */
	public final void init(JobDescriptor jobDescriptor, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration, AnalysisStepContext context, int retryCount) {
		// Order matters: the context is set first, then the fields, and postInitHook runs last so
		// overrides see a fully initialized trigger.
		super.init(context);
		this.jobDescriptor = jobDescriptor;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		this.retryCount = retryCount;
		postInitHook();
	}

	@VisibleForTesting
	public @Nullable CommitDescriptor getSchedulingCommit() {
		// Can return null, which happens when the job carries no scheduling commit.
		return jobDescriptor.getSchedulingCommitDescriptor();
	}

	@VisibleForTesting
	public String getDefaultBranchName() throws StorageException {
		// Reads the stored default branch name, so it needs both init, for jobDescriptor, and
		// injection, for indexLayer, to have happened first.
		return indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, jobDescriptor.getInternalProjectId())
				.getDefaultBranchName();
	}

	/**
	 * @return the concurrency mode of the trigger. Default is {@link ETriggerConcurrency#ISOLATED}.
	 */
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	/**
	 * @return the execution order index of the trigger. By default, this is -1.
	 */
	public int getExecutionOrderIndex() {
		// -1 is the default when no execution order is given.
		return -1;
	}

	/**
	 * Specifies whether this trigger is periodic or not.
	 * <p>
	 * Default implementation returns {@code false}.
	 */
	public boolean isPeriodic() {
		return false;
	}

	/**
	 * Store names that the trigger wants to read.
	 */
	public Set<String> getReadStores() {
		// The defaults below all declare no stores, so a subclass that uses stores must override
		// the matching method.
		return Collections.emptySet();
	}

	/**
	 * Store names that the trigger wants to read from the previous state.
	 */
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/**
	 * Store names that the trigger wants to write.
	 */
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * Returns store names not only written by this trigger but all triggers it schedules
	 * (on top of {@link #getWriteStores()}).
	 * <p>
	 * Default implementation returns an empty set.
	 */
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * Returns store names whose writes block across commits.
	 * <p>
	 * Default implementation returns an empty set.
	 */
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	/**
	 * @return the expected cost of this trigger, normal by default
	 */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/**
	 * Called at the end of initialization. Overriding implementations may perform additional setup.
	 */
	protected void postInitHook() {
		// nothing to do
	}

	/**
	 * Always returns {@code true}.
	 */
	public boolean canCauseSchedulingConflicts() {
		// This is a plain default rather than a final, so subclasses may override it despite the
		// Javadoc.
		return true;
	}

	/**
	 * Always returns {@code true}.
	 */
	public boolean preserveInCaseOfRollback() {
		return true;
	}

	/**
	 * Always returns {@code true}.
	 */
	public boolean isCancelable() {
		return true;
	}

	/**
	 * @see AnalysisStepContext#setLoggingContextInformation(String)
	 */
	protected void setLoggingContextInformation(String contextInformation) {
		// This requires the context set in init.
		this.getContext().setLoggingContextInformation(contextInformation);
	}

	/**
	 * Adds the given action to the context of this trigger.
	 */
	protected final void addPostTriggerAction(IPostTriggerAction.IPrivilegedPostTriggerAction action) {
		this.getContext().addPostTriggerAction(action);
	}

	/**
	 * Returns the shared directory of the context's temp-file factory, unlike AnalysisStepBase,
	 * which creates a new directory the caller must close.
	 */
	protected CanonicalFile getTemporaryDirectory() {
		return this.getContext().getTempFileFactory().getTemporaryDirectory();
	}

	/**
	 * Returns the retry count this trigger was initialized with.
	 */
	protected int getRetryCount() {
		// Zero when the four-argument init was used.
		return retryCount;
	}
}
