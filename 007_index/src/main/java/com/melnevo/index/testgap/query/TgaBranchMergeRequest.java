/*
 * Builds a test gap request that covers only the files changed on a source branch since it left a
 * target branch. The public createRequest resolves the source and target commits and gets merge
 * base info from a stored merge request delta, a cache, or a fresh computation, in that order. It
 * then takes the branch point's timestamp as baseline, keeps the non-merge code commits of the
 * source branch, and collects the paths they changed without deleting them. That path set can be
 * narrowed by a plain or architecture uniform path. The instance later builds a
 * FileListDataRetriever that also reads method info at the merge base commit when there is one.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Computes test gap analysis for the changes of a source branch that is merged into a target branch.
 */
public class TgaBranchMergeRequest extends TgaRequestBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sorted changed paths computed by createRequest, handed to the retriever as its file list.
	 */
	private final List<UniformPath> uniformPaths;
	/**
	 * Source-to-architecture path mapping; null unless the requested uniform path is an
	 * architecture path.
	 */
	private final Map<UniformPath, UniformPath> sourceToArchitecturePathMap;
	/**
	 * Non-merge ancestors of the source branch whose log entry marks them as code commits, passed
	 * on to the retriever.
	 */
	private final List<CommitDescriptor> codeCommitsOfSourceBranch;
	/**
	 * Merge base commit taken from MergeBaseInfo; it may be null, and then no merge-base method
	 * info index is opened.
	 */
	private final CommitDescriptor mergeBase;

	private TgaBranchMergeRequest(List<UniformPath> uniformPaths, long baseline, CommitDescriptor mergeTargetCommit,
								  CoverageSourceParameterBase coverageParameters,
								  ETgaAssessmentType assessmentType, IProjectId projectId, IndexLayer indexLayer,
								  Map<UniformPath, UniformPath> sourceToArchitecturePathMap,
								  List<CommitDescriptor> codeCommitsOfSourceBranch,
								  CommitDescriptor mergeBase) {
		// createRequest passes the branch point timestamp as baseline and the source branch commit
		// as the commit called mergeTargetCommit here.
		super(coverageParameters, assessmentType, baseline, mergeTargetCommit,
				projectId,
				indexLayer);
		this.uniformPaths = uniformPaths;
		this.sourceToArchitecturePathMap = sourceToArchitecturePathMap;
		this.codeCommitsOfSourceBranch = codeCommitsOfSourceBranch;
		this.mergeBase = mergeBase;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
						CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// Stays null when there is no merge base, so the combined index bundle then carries no
		// merge-base method info.
		MethodInfoIndex mergeBaseMethodInfoIndex = null;
		if (mergeBase != null) {
			// Reads method info as it stood at the merge base commit, not at the current state of
			// the given indexes.
			mergeBaseMethodInfoIndex =
					projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
							HistoryAccessOption.readCommit(mergeBase));
		}
		return new FileListDataRetriever(uniformPaths, getPartitions(),
				new TgaDataRetrieverIndexes(dataRetrieverIndexes, mergeBaseMethodInfoIndex), crossAnnotator,
				sourceToArchitecturePathMap,
				codeCommitsOfSourceBranch, testInfoFilter, tgaEnablementPerCodeScope);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for merge request";
	}

	/**
	 * Creates an instance from the given parameters.
	 */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
													  TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
													  TgaRequestQueryOptions tgaRequestParameters,
													  ETgaAssessmentType assessmentType, IndexLayer indexLayer,
													  IProjectId projectId)
			throws StorageException, BranchPointNotFoundException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// The baseline option names the source branch commit and the end option names the target
		// branch commit; both resolve against the same storage system.
		CommitDescriptor sourceBranchCommit = timeIntervalParameters.resolveBaselineCommit(() -> projectStorageSystem);
		CommitDescriptor targetBranchCommit = timeIntervalParameters.resolveEndCommit(() -> projectStorageSystem);
		// May throw StorageException if a commit cannot be resolved, or BadRequestException if no
		// common merge base exists.
		MergeBaseInfo mergeBase = getMergeBaseInfo(tgaRequestParameters, sourceBranchCommit, targetBranchCommit, projectStorageSystem);
		return createRequest(coverageParameters, assessmentType, sourceBranchCommit, tgaRequestParameters, mergeBase, indexLayer, projectId);
	}

	/**
	 * Creates an instance from the given parameters.
	 *
	 * @param sourceBranchCommit
	 * 		is the last commit on the source branch for which the merge base was computed.
	 */
	public static TgaBranchMergeRequest createRequest(CoverageSourceParameterBase coverageParameters,
													  ETgaAssessmentType assessmentType,
													  CommitDescriptor sourceBranchCommit,
													  TgaRequestQueryOptions tgaRequestParameters,
													  MergeBaseInfo mergeBase,
													  IndexLayer indexLayer, IProjectId projectId)
			throws StorageException, BranchPointNotFoundException {
		// Fails with BranchPointNotFoundException before any index is read if neither a branch
		// point nor a fallback ancestor exists.
		CommitDescriptor branchPoint = getBranchPoint(mergeBase);
		List<CommitDescriptor> codeCommitsOfSourceBranch =
				determineRelevantSourceBranchCommits(mergeBase, indexLayer, projectId);

		Set<UniformPath> changedUniformPaths =
				determineChangedUniformPaths(indexLayer, projectId, codeCommitsOfSourceBranch);

		// A missing uniform path becomes the code root, which the root check below treats as no
		// filter.
		UniformPath uniformPath = Optional.ofNullable(tgaRequestParameters.getUniformPath()).orElseGet(UniformPath::codeRoot);
		Map<UniformPath, UniformPath> sourceToArchitecturePathMap = null;
		if (!uniformPath.isRoot()) { // root path means the whole project, i.e. no uniform path filter
			if (uniformPath.isArchitecturePath()) {
				MetricsToArchitectureMetricsMappingIndex mappingIndex =
						indexLayer.openProjectIndex(projectId, MetricsToArchitectureMetricsMappingIndex.class,
								HistoryAccessOption.readTimestamp(sourceBranchCommit.getBranchName(),
										sourceBranchCommit.getTimestamp()));

				// Maps every source path under the architecture path to its architecture path,
				// converting both sides to UniformPath; Collectors.toMap throws
				// IllegalStateException if two entries convert to the same key.
				sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(
						mappingIndex, uniformPath.toString()).entrySet().stream().collect(Collectors.toMap(
								entry -> UniformPathCompatibilityUtil.convert(entry.getKey()),
								entry -> UniformPathCompatibilityUtil.convert(entry.getValue())));
				// Keeps only changed paths that appear in the architecture mapping, so changes
				// outside the architecture are dropped.
				changedUniformPaths.retainAll(sourceToArchitecturePathMap.keySet());
			} else {
				// For a plain path filter, keeps only changed paths for which
				// hasAncestor(uniformPath) holds; the architecture map stays null.
				changedUniformPaths.removeIf(path -> !path.hasAncestor(uniformPath));
			}
		}

		// The changed paths are sorted so the retriever gets them in a fixed order regardless of
		// HashSet iteration.
		return new TgaBranchMergeRequest(CollectionUtils.sort(changedUniformPaths), branchPoint.getTimestamp(),
				sourceBranchCommit, coverageParameters, assessmentType, projectId, indexLayer,
				sourceToArchitecturePathMap, codeCommitsOfSourceBranch, mergeBase.getMergeBase());
	}

	/**
	 * Prefers the recorded branch point. Otherwise it uses the oldest non-merge ancestor of the
	 * source, and it throws only when both are absent.
	 */
	private static CommitDescriptor getBranchPoint(MergeBaseInfo mergeBase) throws BranchPointNotFoundException {
		Optional<CommitDescriptor> branchPoint = mergeBase.getBranchPoint();
		if (branchPoint.isPresent()) {
			return branchPoint.get();
		}

		// fall back to the oldest non-merge ancestor if no branch point is present
		return mergeBase.getOldestNonMergeAncestorOfSource().orElseThrow(() -> new BranchPointNotFoundException(mergeBase));
	}

	/**
	 * Merge commits are removed before the log lookup, so only the source branch's own commits can
	 * count as code commits.
	 */
	private static @NonNull List<CommitDescriptor> determineRelevantSourceBranchCommits(MergeBaseInfo mergeBase, IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		List<ParentedCommitDescriptor> commitsWithoutMerges = CollectionUtils.filter(
				mergeBase.getAncestorsOfSource(), commit -> !commit.isMergeCommit()
		);
		return filterCodeCommits(commitsWithoutMerges, indexLayer, projectId);
	}

	/**
	 * Uses a merge base stored with the merge request delta if one is present and non-null.
	 * Otherwise it falls back to the cache or to computation.
	 */
	private static MergeBaseInfo getMergeBaseInfo(TgaRequestQueryOptions tgaRequestParameters, CommitDescriptor sourceBranchCommit, CommitDescriptor targetBranchCommit, CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		MergeRequestIdentifier mergeRequestIdentifier = tgaRequestParameters.getMergeRequestIdentifier();
		if (mergeRequestIdentifier != null) {
			MergeRequestDeltaIndex mergeRequestDeltaIndex =
					projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> mergeRequestDelta =
					mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier);
			if (mergeRequestDelta.isPresent() && mergeRequestDelta.get().mergeBase != null) {
				return mergeRequestDelta.get().mergeBase;
			}
		}

		try {
			return determineMergeBase(tgaRequestParameters.getMergeBaseCacheKey(), sourceBranchCommit,
					targetBranchCommit, projectStorageSystem);
		} catch (CommitResolutionException e) {
			// A head commit that cannot be resolved means the branch has no commits, so the
			// message names the branch; other resolution failures are wrapped unchanged.
			if (e.commit.isHeadCommit()) {
				throw new StorageException(
						"Could not find any commits on branch " + e.commit.getBranchName() + "!",
						e);
			}

			throw new StorageException(e);
		}
	}

	/**
	 * The cache is consulted only for a non-null key, and a miss falls through to computing the
	 * merge base from the commit descriptor index.
	 */
	private static MergeBaseInfo determineMergeBase(String mergeBaseCacheKey, CommitDescriptor sourceBranchCommit,
			CommitDescriptor targetBranchCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException, CommitResolutionException {
		if (mergeBaseCacheKey != null) {
			MergeBaseCacheIndex mergeBaseCacheIndex = projectStorageSystem.openProjectIndex(MergeBaseCacheIndex.class, null);
			Optional<MergeBaseInfo> mergeBase = mergeBaseCacheIndex.getValue(mergeBaseCacheKey);
			if (mergeBase.isPresent()) {
				return mergeBase.get();
			}
		}

		// BadRequestException is unchecked, so the catch in getMergeBaseInfo does not wrap it; it
		// reaches the caller directly.
		return MergeBaseResolver
				.computeMergeBaseInfo(sourceBranchCommit, targetBranchCommit,
						projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null))
				.orElseThrow(() -> new BadRequestException("Could not determine common merge base!"));
	}

	/**
	 * Determines the paths changed (and not deleted) by the given code commits of the source branch.
	 */
	private static Set<UniformPath> determineChangedUniformPaths(IndexLayer indexLayer, IProjectId projectId,
																 List<CommitDescriptor> codeCommitsOfSourceBranch) throws StorageException {
		// A HashSet collapses a path touched by several commits into one entry.
		Set<UniformPath> uniformPaths = new HashSet<>();
		RepositoryLogFileIndex repositoryLogFileIndex =
				indexLayer.openProjectIndex(projectId, RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> entries =
				repositoryLogFileIndex.getEntriesByCommits(codeCommitsOfSourceBranch);
		for (RepositoryLogFileEntry entry : entries) {
			// Only the deleting entry is skipped. A path deleted by one commit but modified by
			// another still enters the set through the non-deleted entry.
			if (entry.isDeleted()) {
				continue;
			}

			uniformPaths.add(entry.getUniformPath());
		}

		return uniformPaths;
	}

	/**
	 * Keeps the input order and drops commits without a log entry, without commit types, or
	 * without CODE_COMMIT.
	 */
	private static List<CommitDescriptor> filterCodeCommits(List<ParentedCommitDescriptor> commits, IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		RepositoryLogIndex logIndex = indexLayer.openProjectIndex(projectId, RepositoryLogIndex.class, null);
		// The entries are paired with commits by list index, so entry i must belong to commit i.
		List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(commits);
		List<CommitDescriptor> result = new ArrayList<>();

		for (int i = 0; i < commits.size(); i++) {
			RepositoryLogEntryAggregate currentLogEntry = logEntries.get(i);
			ParentedCommitDescriptor commit = commits.get(i);
			// Commits missing from the log are skipped with a warning rather than failing the
			// whole request.
			if (currentLogEntry == null) {
				LOGGER.warn("No log entry found for commit " + commit);
				continue;
			}
			Set<ECommitType> commitTypes = currentLogEntry.getCommitTypes();
			if (commitTypes == null) {
				LOGGER.warn("No commit types found for commit " + commit);
				continue;
			}
			if (commitTypes.contains(ECommitType.CODE_COMMIT)) {
				result.add(commit);
			}
		}

		return result;
	}
}
