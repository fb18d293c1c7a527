/*
 * Removes external analysis data for every commit listed in the project's deletion index. execute
 * reads the marked commits and, inside a temporary on-disk store factory, deletes them from the
 * test coverage delta index and the external upload index. It then deletes their status and
 * session data and their report archive entries, and only after all of that unmarks them. The
 * project id is held in a field set by execute, and the helper methods that open raw storage read
 * it. The helpers therefore only work after execute has started.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger to clean up results of external analysis and associated data for all commits marked as to-be-deleted.
 */
public class DeleteExternalAnalysisResultsTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null until execute assigns it; deleteFromExternalUploadAndTestCoverageDelta and
	 * deleteFromTestCoverageDelta depend on it being set.
	 */
	private InternalProjectId internalProjectId;

	@Override
	public void execute() throws StorageException, IOException {
		// The job covers the whole project, so the assertion fails if the descriptor carries a
		// scheduling commit.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null, "Must not be scheduled with commit");
		internalProjectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalProjectId);

		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisDeletionIndex.class, null);
		Set<CommitDescriptor> commits = externalAnalysisDeletionIndex.getCommits();

		// When no commits are marked, the method returns before any temporary directory is created
		// or any index is touched.
		if (commits.isEmpty()) {
			return;
		}

		File temporaryStorageDirectory;
		try {
			// The directory is created under the trigger's temporary directory with the "__delete"
			// name; an IOException here is rethrown as a StorageException.
			temporaryStorageDirectory = StoreFactory.createTemporaryStorageDirectory(getTemporaryDirectory(),
					"__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// The upload and coverage delta deletions run inside this call, using a store factory
		// backed by the temporary directory.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				storeFactory -> deleteFromExternalUploadAndTestCoverageDelta(storeFactory, commits),
				temporaryStorageDirectory, instanceConfiguration.getDatabaseConfiguration());

		deleteFromExternalAnalysisStatus(projectStorageSystem, commits);
		deleteFromExternalAnalysisReportArchiveIndex(projectStorageSystem, commits);

		// This runs last, so if any earlier step throws, the commits stay marked in the deletion
		// index and remain listed for a later run.
		externalAnalysisDeletionIndex.removeCommits(commits);
	}

	private static void deleteFromExternalAnalysisStatus(ProjectStorageSystem projectStorageSystem,
														 Set<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);

		// The set is copied into a list for the utility, which receives both the status index and
		// the session index for the deletion.
		ExternalAnalysisStatusIndexUtils.deleteCommitStatusInfo(new ArrayList<>(commits), statusIndex, sessionIndex);
	}

	private static void deleteFromExternalAnalysisReportArchiveIndex(ProjectStorageSystem projectStorageSystem,
																	 Set<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisReportArchiveIndex archiveIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);
		archiveIndex.removeEntriesForCommits(commits);
	}

	private void deleteFromExternalUploadAndTestCoverageDelta(StoreFactory storeFactory,
															  Set<CommitDescriptor> commits) throws StorageException {
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawProjectStorageSystem(internalProjectId);
		// The modifier works on the raw storage system with the project's cache provider and the
		// temporary store factory, and targets ExternalAnalysisResultIndex under the name
		// "external-analysis-results".
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId.toString()),
				storeFactory,
				"external-analysis-results",
				ExternalAnalysisResultIndex.class);
		// Coverage delta entries are removed before the upload index commits are deleted.
		deleteFromTestCoverageDelta(rawProjectStorageSystem, commits);
		modifier.deleteCommits(commits);
		// Runs only after deleteCommits, so it can decide from the deletions just made whether the
		// project needs a rollback.
		modifier.scheduleRollbackIfNeeded(internalProjectId, indexLayer);
	}

	private void deleteFromTestCoverageDelta(IStorageSystem rawProjectStorageSystem,
											 Collection<CommitDescriptor> commits) throws StorageException {
		// Wraps the raw storage with the same per-project cache provider the modifier uses, so
		// both work against the same underlying storage.
		ProjectStorageSystem projectStorageSystem = new ProjectStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(internalProjectId.toString()));
		TestCoverageDeltaIndex index = projectStorageSystem.openProjectIndex(TestCoverageDeltaIndex.class, null);
		for (CommitDescriptor commit : commits) {
			// Each commit is logged at info level just before its entry is removed.
			LOGGER.info("Deleting " + commit.toString());
			index.removeEntry(commit);
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
