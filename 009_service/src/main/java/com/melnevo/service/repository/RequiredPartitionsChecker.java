package com.melnevo.service.repository;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Determines, per source code repository connector, which partitions required for the security
 * view have no processed upload at the latest analyzed repository commit of a branch.
 */
public class RequiredPartitionsChecker {

	private final ProjectConfiguration projectConfiguration;
	private final ConfigurationInitializationContext initializationContext;
	private final RepositoryRevisionIndex repositoryRevisionIndex;
	private final CommitDescriptorIndex commitDescriptorIndex;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;
	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Creates a new {@link RequiredPartitionsChecker} for the given project.
	 */
	public RequiredPartitionsChecker(ConfigurationInitializationContext initializationContext,
									 ProjectStorageSystem projectStorageSystem) throws StorageException {
		this.projectStorageSystem = projectStorageSystem;
		// The configuration and index handles are captured once, so a long-lived checker sees
		// configuration from construction time.
		this.projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false);
		this.initializationContext = initializationContext;
		this.repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		this.commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		this.branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
	}

	/**
	 * Checks if there are any external partition uploads that were not done for the given commit. Returns the missing
	 * partition information per repository connector.
	 */
	public List<MissingPartitionInfo> checkMissingPartitionUploads(CommitDescriptor commit) throws StorageException, ProjectConfigurationException {
		Map<String, CommitDescriptor> latestCommitsByConnector = getLatestCommitPerConnector(commit);
		// Without an analysis state for the branch, or without any known repository commit,
		// nothing is reported, not even connectors whose partitions are all missing.
		if (latestCommitsByConnector.isEmpty()) {
			return Collections.emptyList();
		}

		List<MissingPartitionInfo> missingUploads = new ArrayList<>();
		// Every repository connector gets an entry, including ones without a known commit, so the
		// list is never shorter than the number of repository connectors.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase descriptor = ConnectorUtils.loadConnector(connector, initializationContext, projectConfiguration.getInternalId());
			if (descriptor instanceof RepositoryConnectorDescriptorBase repositoryDescriptor) {
				MissingPartitionInfo missingInfo = checkExternalUploads(repositoryDescriptor, latestCommitsByConnector);
				missingUploads.add(missingInfo);
			}
		}
		return missingUploads;
	}

	private MissingPartitionInfo checkExternalUploads(RepositoryConnectorDescriptorBase repositoryDescriptor,
													  Map<String, CommitDescriptor> latestCommitsByConnector) throws StorageException {
		Set<String> requiredPartitions = repositoryDescriptor.getPartitionsRequiredForSecurityView();
		CommitDescriptor latestCommit = latestCommitsByConnector.get(repositoryDescriptor.getConnectorIdentifier());
		// No known commit for this connector: every required partition is reported as required,
		// but the missing set stays empty because there is nothing to check against.
		if (latestCommit == null) {
			return new MissingPartitionInfo(repositoryDescriptor.getConnectorIdentifier(), null, requiredPartitions, Collections.emptySet());
		}

		// Converted to a list because results are matched to partitions by index position.
		Set<String> uploadedPartitions = getPartitionsWithProcessedUploads(latestCommit, new ArrayList<>(requiredPartitions));
		Set<String> missingUploadedPartitions = CollectionUtils.subtract(requiredPartitions, uploadedPartitions);
		return new MissingPartitionInfo(repositoryDescriptor.getConnectorIdentifier(), latestCommit, requiredPartitions, missingUploadedPartitions);
	}


	/**
	 * Returns ids of partitions that have all processed uploads for the given commit.
	 */
	private Set<String> getPartitionsWithProcessedUploads(CommitDescriptor commit, List<String> requiredPartitions) throws StorageException {
		List<CommitDescriptor> lastUpdateCommitsForRequiredPartitions = getLastUpdateCommitsForRequiredPartitions(commit, requiredPartitions);
		// An empty result also means every partition counts as unuploaded, so all required
		// partitions end up missing.
		if (lastUpdateCommitsForRequiredPartitions.isEmpty()) {
			// If there are no last update commits, we can safely return an empty set
			return Collections.emptySet();
		}

		Set<String> partitionsWithProcessedUploads = new HashSet<>();
		// Assumes the index returns one entry per requested partition, in request order, with null
		// for partitions never updated.
		for (int i = 0; i < requiredPartitions.size(); i++) {
			CommitDescriptor commitDescriptor = lastUpdateCommitsForRequiredPartitions.get(i);
			// An upload counts only if its commit is not older than the repository commit. For
			// example, a commit at 1000 is satisfied by an update at 1000 or 1500, but not at 999.
			if (commitDescriptor != null && commitDescriptor.getTimestamp() >= commit.getTimestamp()) {
				partitionsWithProcessedUploads.add(requiredPartitions.get(i));
			}
		}

		return partitionsWithProcessedUploads;
	}

	/**
	 * This method returns the timestamp of the next commit on the same branch after the given commit.
	 * If no such commit exists, it returns Long.MAX_VALUE.
	 */
	private long getNextCodeCommitTimestamp(CommitDescriptor commit) throws StorageException {
		// Starting at timestamp + 1 excludes the commit itself, so only strictly later commits on
		// the branch are found.
		List<CommitDescriptor> allCommitsOnBranchBetweenInclusive = commitDescriptorIndex.getAllCommitsOnBranchBetweenInclusive(
				new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 1L),
				new CommitDescriptor(commit.getBranchName(), Long.MAX_VALUE)
		);

		return allCommitsOnBranchBetweenInclusive.stream()
				.map(CommitDescriptor::getTimestamp)
				.min(Long::compareTo)
				.orElse(Long.MAX_VALUE);
	}

	/**
	 * This method returns the last update commit for each of the required partitions at the time this commit was made.
	 */
	private List<CommitDescriptor> getLastUpdateCommitsForRequiredPartitions(CommitDescriptor commit, List<String> requiredPartitions) throws StorageException {
		long nextCommitTimestamp = getNextCodeCommitTimestamp(commit);
		// The index is read as of the next commit, so updates made up to that point still count
		// for this commit. With no next commit, Long.MAX_VALUE reads the newest state.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(new CommitDescriptor(commit.getBranchName(), nextCommitTimestamp));
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = projectStorageSystem.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		return lastUpdateIndex.getLastUpdatedCommits(requiredPartitions);
	}

	/**
	 * Returns the latest commit per connector because thats the processed head the connectors used.
	 * There might be newer commits for each connector, but they are not fully processed yet,
	 * and thus not yet present in the {@link RepositoryRevisionIndex}.
	 */
	private Map<String, CommitDescriptor> getLatestCommitPerConnector(CommitDescriptor commit) throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commit.getBranchName());
		// A timestamp of zero or less is treated as "not analyzed yet".
		if (analysisState == null || analysisState.getTimestamp() <= 0L) {
			return Collections.emptyMap();
		}

		long analysisHeadTimestamp = analysisState.getTimestamp();
		// This is to make sure the query later only considers commits that were analyzed.
		if (commit.getTimestamp() > analysisHeadTimestamp) {
			// The commit is clamped to the analysis head, so a request for a newer commit is
			// answered with the latest analyzed one.
			commit = new CommitDescriptor(commit.getBranchName(), analysisHeadTimestamp);
		}

		PairList<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository> repositoryCommitMappings = repositoryRevisionIndex.getAllKnownRepositoryRevisions();
		Map<String, CommitDescriptor> latestCommitsByConnector = new HashMap<>();
		// A linear scan over all known mappings of all branches. Its cost grows with the whole
		// index, not with the branch.
		for (var repositoryCommitMapping : repositoryCommitMappings) {
			String repositoryIdentifier = repositoryCommitMapping.getSecond().repositoryIdentifier();

			// The mapping is CommitDescriptor->RepositoryIdentifier, we want the reverse, return the latest commit
			CommitDescriptor currentCommit = repositoryCommitMapping.getFirst();

			// We only consider commits for this branch and before the commit in question, including this commit
			if (!currentCommit.getBranchName().equals(commit.getBranchName())
					|| currentCommit.getTimestamp() > commit.getTimestamp()) {
				continue;
			}
			// Update the latest commit for the repository connector if it is already present and the current commit is newer
			latestCommitsByConnector.computeIfPresent(repositoryIdentifier, (ignored, latestCommit) ->
					currentCommit.getTimestamp() > latestCommit.getTimestamp() ? currentCommit : latestCommit);

			// There was no latest commit for this repository, set it to the current commit
			latestCommitsByConnector.computeIfAbsent(repositoryIdentifier, ignored -> currentCommit);
		}
		return latestCommitsByConnector;
	}

	/**
	 * Information about missing partitions for a repository connector.
	 *
	 * @param latestCommit          The latest commit for the connector that is present in the {@link RepositoryRevisionIndex}.
	 *                              If this is null, it means there are no known commits for this connector.
	 * @param requiredPartitions    The partitions that are required for this connector.
	 * @param missingPartitions     The partitions that are missing for the latest commit.
	 * @param connectorIdentifier   The connector identifier.
	 */
	public record MissingPartitionInfo(String connectorIdentifier, @Nullable CommitDescriptor latestCommit,
									   Set<String> requiredPartitions,
									   Set<String> missingPartitions) {
	}
}
