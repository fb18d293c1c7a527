package com.melnevo.core.runtime.impl.project;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.index.ProjectIndex;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Trigger to delete a single project.
 * 
 */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/** Grace period for worker to react to invalidation message. */
	public static final long INVALIDATION_ANNOUNCE_GRACE_PERIOD = 5000;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The project is first removed from the index, so no new work finds it while its storage
		// is being deleted.
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();

		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		projectIndex.removeProject(projectId);

		// Receivers are warned and given the grace period before the storage system is removed
		// under them.
		markProjectAsInvalid(projectId, messageBroker);

		indexLayer.getRawStorageSystemProvider().removeStorageSystem(projectId.toString());
		// Caches are invalidated after removal so no cached data of the deleted partition is
		// served.
		indexLayer.getStorageCacheProvider().invalidateCaches();
	}

	/**
	 * Mark the given project as invalid by announcing it via the message broker
	 * and waiting for the grace period.
	 */
	static void markProjectAsInvalid(InternalProjectId projectId, IMessageBroker messageBroker) {
		// The payload is the project id string; receivers match on the "project-invalidation"
		// channel.
		messageBroker.sendMessage("project-invalidation", projectId.toString());

		// give receivers of the invalidation message time to react
		ThreadUtils.sleep(INVALIDATION_ANNOUNCE_GRACE_PERIOD);
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
