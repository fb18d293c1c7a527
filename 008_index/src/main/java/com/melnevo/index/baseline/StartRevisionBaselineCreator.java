package com.melnevo.index.baseline;

import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.progress.IProjectAnalysisProgressListener;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;

import java.util.Optional;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Creates or updates the "Start Revision" baseline, pointing to the first code-containing commit on the
 * default branch. After each completed revision it checks whether the baseline exists and creates it if not; after
 * an initial analysis the baseline is always recreated. If that commit is a Melnevo import commit, the timestamp is
 * offset by 1 second to encompass the import commit.
 */
public class StartRevisionBaselineCreator implements IProjectAnalysisProgressListener {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String START_REVISION_BASELINE_NAME = "Start Revision";

	/** Offset added to the baseline timestamp if the first code commit is a Melnevo import commit. */
	private static final long IMPORT_COMMIT_TIME_DELTA_MILLIS = java.util.concurrent.TimeUnit.SECONDS.toMillis(1);

	@Override
	public void reportCompletedRevision(EAnalysisState analysisState, CommitDescriptor completedCommit,
			@Nullable ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId) {

		// Without project storage there is no baseline index to read or write, so the revision is
		// skipped silently.
		if (projectStorageSystem == null) {
			return;
		}

		// Any storage or runtime failure is logged and swallowed so that a failed baseline never
		// aborts the reporting of the completed revision.
		try {
			createOrUpdateStartRevisionBaseline(analysisState, projectStorageSystem, primaryProjectId);
		} catch (StorageException | RuntimeException e) {
			LOGGER.error("Failed to create '{}' baseline for project {}", START_REVISION_BASELINE_NAME,
					primaryProjectId, e);
		}
	}

	/**
	 * Creates or updates the "Start Revision" baseline.
	 */
	private static void createOrUpdateStartRevisionBaseline(EAnalysisState analysisState,
			ProjectStorageSystem projectStorageSystem, @Nullable PublicProjectId primaryProjectId)
			throws StorageException {

		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);

		// An initial analysis rebuilds history, so the old baseline is dropped and always
		// recreated from the fresh first-code timestamp.
		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			baselineIndex.removeBaseline(START_REVISION_BASELINE_NAME);
		}

		// For incremental revisions an existing baseline is kept as is; the lookups below run only
		// until one has been created.
		if (analysisState != EAnalysisState.INITIAL_ANALYSIS
				&& baselineIndex.getBaseline(START_REVISION_BASELINE_NAME) != null) {
			return;
		}

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		Optional<String> defaultBranch = metaIndex.getDefaultBranchNameIfExists();
		// Without a default branch there is no branch to look up the first code commit on; a later
		// revision retries because no baseline is stored yet.
		if (defaultBranch.isEmpty()) {
			LOGGER.error("Default branch not yet set for project {}, skipping '{}' baseline creation",
					primaryProjectId, START_REVISION_BASELINE_NAME);
			return;
		}

		FirstCodeCommitIndex firstCodeCommitIndex = projectStorageSystem.openProjectIndex(FirstCodeCommitIndex.class, null);
		OptionalLong firstCodeTimestamp = firstCodeCommitIndex.getFirstCodeTimestamp(defaultBranch.get());

		// An empty result means no code commit is indexed yet on the default branch; later
		// revisions retry because nothing is stored.
		if (firstCodeTimestamp.isEmpty()) {
			LOGGER.warn("No commits found on default branch '{}' for project {}, skipping '{}' baseline creation",
					defaultBranch.get(), primaryProjectId, START_REVISION_BASELINE_NAME);
			return;
		}

		CommitDescriptor oldestCommit = new CommitDescriptor(defaultBranch.get(), firstCodeTimestamp.getAsLong());
		long baselineTimestamp = oldestCommit.getTimestamp();

		// Shifting the timestamp by one second, e.g. 1000 to 2000 ms, places the baseline just
		// after the import commit, so that commit's state is included.
		if (isMelnevoImportCommit(projectStorageSystem, oldestCommit)) {
			baselineTimestamp += IMPORT_COMMIT_TIME_DELTA_MILLIS;
		}

		BaselineInfo baseline = new BaselineInfo(START_REVISION_BASELINE_NAME, "Automatically created at project start",
				baselineTimestamp, null);
		baselineIndex.setBaseline(START_REVISION_BASELINE_NAME, baseline);

		LOGGER.info("Created '{}' baseline at timestamp {} for project {}", START_REVISION_BASELINE_NAME,
				baselineTimestamp, primaryProjectId);
	}

	/**
	 * Checks whether the given commit is a Melnevo import commit (its commit message starts with "Melnevo import").
	 */
	private static boolean isMelnevoImportCommit(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit)
			throws StorageException {
		// A commit without a log entry, primary entry or message counts as not an import commit.
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(commit);
		if (logEntry == null) {
			return false;
		}
		RepositoryLogEntry primaryEntry = logEntry.getPrimaryEntry();
		return primaryEntry != null && primaryEntry.getMessage() != null
				&& primaryEntry.getMessage().startsWith("Melnevo import");
	}
}
