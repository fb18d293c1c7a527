/*
 * Builds the worker log error part of a project's comparison snapshot. It reads every ERROR and
 * then every FATAL worker log entry from time 0 up to endTimestamp and sums their error and fatal
 * counts per trigger name. Only when detailed is set does it also record each entry under its
 * trigger for per-commit comparison.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.log.worker.ShortWorkerLog;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

public class WorkerLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	public static final String WORKER_LOG_CONTRIBUTOR = "Worker Log Errors";

	public WorkerLogErrorsComparisonContributor(IndexLayer indexLayer, InternalProjectId project,
			PublicProjectId publicProjectId, long timestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, timestamp, detailed, project, publicProjectId, branchName);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// The index is opened without a history option, so the time window comes only from the
		// getEntries arguments.
		ProjectWorkerLogIndex logIndex = getProjectStorageSystem().openProjectIndex(ProjectWorkerLogIndex.class, null);
		List<ShortWorkerLog> workerLogErrors = logIndex.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);
		workerLogErrors.addAll(logIndex.getEntries(LogIndexBase.EIndexLogLevel.FATAL, 0, endTimestamp));

		// Each entry adds its error count plus its fatal count under its trigger name, so a
		// trigger with entries of 2 errors and of 1 error plus 1 fatal ends at 4.
		CounterSet<String> errorFrequencies = workerLogErrors.stream()
				.collect(CounterSet.toCounterSet(ShortWorkerLog::getTriggerName,
						entry -> entry.getErrorCount() + entry.getFatalCount()));

		// Stays null when detailed is false, so the contribution then carries only the
		// frequencies.
		WorkerLogErrorsComparisonDetailContribution detailContribution = null;
		if (detailed) {
			detailContribution = new WorkerLogErrorsComparisonDetailContribution();
			workerLogErrors.forEach(detailContribution::add);
		}

		return new LogErrorsComparisonContribution(WORKER_LOG_CONTRIBUTOR, publicProjectId.toString(),
				errorFrequencies, detailContribution);
	}
}
