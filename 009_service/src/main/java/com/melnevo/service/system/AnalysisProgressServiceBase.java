/*
 * Shared base for the progress services. It joins each revision's analysis progress with that
 * revision's repository log entry to build the response descriptors, so subclasses only need to
 * open both indices for a project and call the helper.
 */
package com.melnevo.service.system;

import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.base.ApiBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Methods of implementations of analysis progress services such as {@link GlobalAnalysisProgressService} */
public abstract class AnalysisProgressServiceBase extends ApiBase {

	/** Helper method to create {@link AnalysisProgressDescriptor}s from indices. */
	protected static List<AnalysisProgressDescriptor> createProgressDescriptors(
			ProjectAnalysisProgressIndex progressIndex, RepositoryLogIndex logIndex) throws StorageException {
		List<AnalysisProgressDescriptor> result = new ArrayList<>();

		// The output follows the order in which the progress index yields its entries.
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {

			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(progress.commit());
			// A progress entry whose commit has no log entry is dropped. The result may therefore
			// hold fewer descriptors than there are progress entries, and it is empty if none of
			// them match.
			if (logEntry == null) {
				continue;
			}
			// The aggregate is reduced to its primary-repository entry, which supplies the
			// repository identifier and revision.
			result.add(new AnalysisProgressDescriptor(progress, logEntry.toAggregateLogEntryWithPrimaryRepository()));
		}
		return result;
	}
}
