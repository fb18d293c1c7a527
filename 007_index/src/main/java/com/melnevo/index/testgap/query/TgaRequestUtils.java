package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class TgaRequestUtils {

	/** Name of the code scope-aware option of the Test Gap configuration that enables the Test Gap Analysis. */
	private static final String TGA_ENABLEMENT_OPTION_NAME = "Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis";

	/**
	 * Returns per code scope of the project whether the Test Gap Analysis is enabled, as set in the analysis profile
	 * of the code scope. A code scope whose profile does not set the option has it enabled, which is the option's
	 * default.
	 */
	public static CodeScopeAware<Boolean> getTgaEnablementPerCodeScope(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		AnalysisProfileIndex profileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		CodeScopeAware<AnalysisProfile> profilePerCodeScope;
		try {
			profilePerCodeScope = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false)
					.getAnalysisProfilePerScope(profileIndex);
		} catch (ProjectConfigurationException e) {
			throw new StorageException("Could not load the analysis profiles of the project", e);
		}
		return profilePerCodeScope.map(profile -> {
			for (Map<String, String> options : profile.getGroupToOptionsMapping().values()) {
				String value = options.get(TGA_ENABLEMENT_OPTION_NAME);
				if (value != null) {
					return Boolean.parseBoolean(value);
				}
			}
			return true;
		});
	}

	  /**
     * Opens for each of the given projects the index of the given class.
     * Returns a pair list of the project IDs and their indexes.
     */
    public static <T extends IProjectIndex> PairList<PublicProjectId, T> getCrossAnnotationIndexes(
    		Collection<PublicProjectId> projectIds, Class<T> indexClass, IndexLayer indexLayer) throws StorageException {
    	PairList<PublicProjectId, T> indexes = new PairList<>();
        for (PublicProjectId projectId : projectIds) {
            // Each index is opened non-historized, so it reflects the current state and not a
            // given commit.
            indexes.add(projectId, indexLayer.openNonHistorizedProjectIndex(indexClass, projectId));
        }
        return indexes;
    }

    public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(List<MelnevoIssueId> issueIds,
            CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
        // Opened with a null history option, unlike the commit-bound indexes elsewhere.
        RepositoryCommitIssueMappingIndex mappingIndex = projectStorageSystem
                .openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
        return new RepositoryCommitIssueMappingIndexCache(mappingIndex, issueIds);
    }

	/**
	 * Returns the test gap ratio and whether any changed methods were counted, or empty if the
	 * issue has no commit mapping.
	 */
	public static Optional<Pair<Double, Boolean>> calculateTestGapRatioForIssue(MelnevoIssueId issueId,
			IndexLayer indexLayer, IProjectId projectId, boolean autoSelectBranch, String branch, long endCommitTimestamp)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// We only need one issue here, so we create a cache based on a list containing only one issue
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = createAndPreloadIssueMappingCache(
				Collections.singletonList(issueId),
				projectStorageSystem);
		// No mapping for the issue means there is nothing to assess, so the result is empty
		// instead of a ratio.
		if (mappingIndexCache.getValue(issueId) == null) {
			return Optional.empty();
		}

		// Only the single issue is preloaded into the cache, which is all this request reads.
		IssueTgaParameters issueTgaParameters = new IssueTgaParameters(autoSelectBranch, branch, true);
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		TgaIssueRequest singleIssueRequest = TgaIssueRequest.createRequest(issueId,
				CoverageSourceQueryParameters.ALL_PARTITIONS, issueTgaParameters, assessmentType, endCommitTimestamp,
				projectId, indexLayer, mappingIndexCache);

		AssessedTgaData assessedData = singleIssueRequest.fetchAndAssessData();
		CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);
		double ratio = TgaAggregationUtils.calculateRatio(assessmentType, states);
		// A ratio is still returned when no method changed; the flag lets callers tell that case
		// apart from a real result.
		boolean hasChangedMethods = states.getTotal() > 0;
		return Optional.of(Pair.createPair(ratio, hasChangedMethods));
	}

    /**
     * Calculate test gaps for a specific merge request source commit
     * @param sourceCommit The source commit to calculate gaps for
     * @param mergeRequestIdentifier The identifier of the merge request
     * @param mergeBase The merge base of the merge request
     * @return The calculated merge request information
     * @throws StorageException If storage access fails
     * @throws BranchPointNotFoundException If the branch point is not found
     */
    public static MergeRequestTestGapInfo calculateTestGapsForMergeRequest(
            CommitDescriptor sourceCommit,
            MergeRequestIdentifier mergeRequestIdentifier,
            MergeBaseInfo mergeBase,
            IndexLayer indexLayer,
            IProjectId projectId
    ) throws StorageException, BranchPointNotFoundException {
        // Create parameters for the TGA request
        TgaRequestQueryOptions tgaRequestQueryOptions = new TgaRequestQueryOptions(false, null, true, null, null, mergeRequestIdentifier.toString());

        // Create the TGA request
        TgaBranchMergeRequest tgaBranchMergeRequest = TgaBranchMergeRequest.createRequest(
                CoverageSourceQueryParameters.ALL_PARTITIONS, ETgaAssessmentType.TEST_GAP, sourceCommit, tgaRequestQueryOptions,
                mergeBase, indexLayer, projectId);

        // Fetch and assess the data
        AssessedTgaData assessedTgaData = tgaBranchMergeRequest.fetchAndAssessData();
        // Passing true selects the untested subset of changed methods that the result lists.
        List<AssessedTgaData.AssessedMethodData> untestedMethods = assessedTgaData.getChangedMethods(true);
        return new MergeRequestTestGapInfo(TgaAggregationUtils.countStates(assessedTgaData), untestedMethods);
    }
}
