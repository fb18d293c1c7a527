package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The base class for privileged triggers.
 */
public abstract class PrivilegedTriggerBase extends MultiThreadedTriggerBase {

	/**
	 * Sits one step above the default index, so privileged triggers are ordered before ordinary
	 * ones; the scheduler constant below goes one further.
	 */
	private static final int HIGH_PRIORITY_EXECUTION_ORDER = -1;

	/** For high priority triggers like scheduler. */
	protected static final int HIGHEST_PRIORITY_EXECUTION_ORDER = -2;

	/**
	 * The {@link IndexLayer} for accessing the persistence layer.
	 */
	protected IndexLayer indexLayer;

	/**
	 * The {@link JobDescriptor} for the Job to execute.
	 */
	protected JobDescriptor jobDescriptor;

	/** The {@link ILockProvider}. */
	protected ILockProvider lockProvider;

	/**
	 * The {@link IMessageBroker} of the index layer.
	 */
	protected IMessageBroker messageBroker;

	/**
	 * The current instance configuration
	 */
	protected InstanceConfiguration instanceConfiguration;

	/**
	 * Set only through init; zero when the five-argument overload is used.
	 */
	private int retryCount;

	/** Initialize the job with the JobDescriptor and the IndexLayer with retryCount 0. */
	public final void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ILockProvider lockProvider,
						   InstanceConfiguration instanceConfiguration, AnalysisStepContext context) {
		init(jobDescriptor, indexLayer, lockProvider, instanceConfiguration, context, 0);
	}

	/** Initialize the job with the JobDescriptor, the IndexLayer and the given retryCount. */
	public final void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ILockProvider lockProvider,
						   InstanceConfiguration instanceConfiguration, AnalysisStepContext context, int retryCount) {
		// The context is handed to the base class first, so getContext() is available to
		// postInitHook and the utility methods.
		super.init(context);

		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		// Read from the index layer rather than passed in, so it always matches the index layer
		// given to this job.
		this.messageBroker = indexLayer.getMessageBroker();
		this.instanceConfiguration = instanceConfiguration;
		this.retryCount = retryCount;

		// Runs last, after every field is assigned, so overrides may use all of them.
		postInitHook();
	}

	/* ----------------------------------------------------------------- */
	/* ------------------------ UTILITY METHODS ------------------------ */
	/* ----------------------------------------------------------------- */

	/**
	 * @return the default branch name of the project with the id of {@link JobDescriptor#getInternalProjectId()}.
	 */
	@VisibleForTesting
	public String getDefaultBranchName() throws StorageException {
		// Reads the project's meta index for the id in the job descriptor; needs init to have run
		// first.
		return indexLayer
				.openNonHistorizedProjectIndex(MetaIndex.class, jobDescriptor.getInternalProjectId())
				.getDefaultBranchName();
	}

	/* ----------------------------------------------------------------- */
	/* ------------------ PRIVILEGED TRIGGER HOOKS --------------------- */
	/* ----------------------------------------------------------------- */

	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ISOLATED;
	}

	public int getExecutionOrderIndex() {
		return HIGH_PRIORITY_EXECUTION_ORDER;
	}

	public boolean isPeriodic() {
		return false;
	}

	/**
	 * Privileged triggers declare no store dependencies by default; subclasses that touch stores
	 * override these.
	 */
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** Hook method when some members are newly initialized. The default implementation does nothing. */
	protected void postInitHook() {
		// no default implementation
	}

	/**
	 * Defaults to true; subclasses may opt out.
	 */
	public boolean canCauseSchedulingConflicts() {
		return true;
	}

	public boolean preserveInCaseOfRollback() {
		return true;
	}

	public boolean isCancelable() {
		return true;
	}

	/**
	 * Call this method with specific information related to this analysis. This will show up in logging messages.
	 */
	protected void setLoggingContextInformation(String contextInformation) {
		getContext().setLoggingContextInformation(contextInformation);
	}

	/**
	 * If a trigger writes an output index, this must be called with the committing commit.
	 */
	protected void setOutputCommit(CommitDescriptor commit) {
		getContext().consumeOutputCommit(commit);
	}

	/**
	 * @return a temporary directory provided by the context's temp file factory.
	 */
	protected CanonicalFile getTemporaryDirectory() {
		return getContext().getTempFileFactory().getTemporaryDirectory();
	}

	/** Returns the retry count of the job. */
	protected int getRetryCount() {
		return retryCount;
	}

}
