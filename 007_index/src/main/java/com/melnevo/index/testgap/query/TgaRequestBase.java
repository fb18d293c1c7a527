/*
 * Implements the shared flow of a test gap request from fixed inputs: a baseline timestamp, an end
 * commit, an assessment type, coverage source options, a project and its index layer.
 * fetchAndAssessData calls fetchUnassessedData, which builds a retriever from project indexes read
 * at the end commit's branch and timestamp. It fetches the raw method data, merges BW objects
 * through a shared aggregator, and hands the result to an assessor built from the baseline and
 * assessment type. Subclasses choose only which retriever to build and what text starts toString.
 * The test info filter is fixed at construction.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAbapBwAggregator;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.TestInfoFilter;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Base implementation of {@link ITgaRequest}.
 */
public abstract class TgaRequestBase implements ITgaRequest {

    /**
     * One static aggregator serves every request of every subclass.
     */
    private static final TgaAbapBwAggregator BW_AGGREGATOR = new TgaAbapBwAggregator();

    /**
     * Options for TGAs on both issues or paths that specify the coverage sources used to calculate the current
     * coverage and covering tests.
     */
    private final CoverageSourceParameterBase coverageSourceOptions;

    /**
     * see {@link #getTgaAssessmentType()}
     */
    protected final ETgaAssessmentType assessmentType;

    /**
     * The baseline timestamp for the churn.
     */
    protected final long baseline;

    /**
     * The {@link CommitDescriptor commit} to be used for reading data out of the index.
     */
    protected final CommitDescriptor endCommit;

    /**
     * The index layer for the project.
     */
    protected final IndexLayer indexLayer;

    /**
     * This is the project ID that the query was submitted for.
     */
    protected final IProjectId projectId;

    /** see {@link TestInfoFilter} */
    protected final TestInfoFilter testInfoFilter;

    /**
     * @param coverageSourceOptions - see {@link #coverageSourceOptions}
     * @param assessmentType - {@link ETgaAssessmentType}
     * @param baseline - see {@link #baseline}
     * @param endCommit - see {@link #endCommit}
     * @param projectId - see {@link #projectId}
     * @param indexLayer - see {@link #indexLayer}
     */
    protected TgaRequestBase(CoverageSourceParameterBase coverageSourceOptions,
            ETgaAssessmentType assessmentType,
            long baseline, CommitDescriptor endCommit,
            IProjectId projectId, IndexLayer indexLayer) {
        this.coverageSourceOptions = coverageSourceOptions;
        this.assessmentType = assessmentType;
        this.baseline = baseline;
        this.endCommit = endCommit;
        this.projectId = projectId;
        this.indexLayer = indexLayer;

        // Computed once from the assessment type and baseline; both are final, so the filter never
        // goes out of step with them.
        this.testInfoFilter = TestInfoFilter.getTestInfoFilter(assessmentType, baseline);
    }

    @Override
    public long getBaselineTimestamp() {
        return baseline;
    }

    @Override
    public CommitDescriptor getIndexAccessCommit() {
        return endCommit;
    }

    @Override
    public TgaAssessor createAssessor() {
        // A new assessor is made on each call from the current baseline and assessment type.
        return new TgaAssessor(getBaselineTimestamp(), getTgaAssessmentType());
    }

    /**
     * Creates and returns a {@link ITgaDataRetriever} that retrieves the data for this request, leaving out the
     * methods of code scopes for which the Test Gap Analysis is disabled.
     */
    protected abstract ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
            CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException;

    @Override
    public UnassessedTestGapData fetchUnassessedData(MethodInfoFilter methodInfoFilter) throws StorageException {
        // A new retriever is built for every call, so all indexes are opened again each time data
        // is fetched.
        ITgaDataRetriever retriever = createDataRetriever();
        UnassessedTestGapData unaggregatedData = retriever.fetchData(methodInfoFilter);
        // BW objects are aggregated before assessment, so the assessor sees the merged entries,
        // not the raw ones.
        return BW_AGGREGATOR.aggregateBwObjects(unaggregatedData);
    }

    @Override
    public AssessedTgaData fetchAndAssessData(MethodInfoFilter methodInfoFilter)
            throws StorageException {
        return createAssessor().assess(fetchUnassessedData(methodInfoFilter));
    }

    private ITgaDataRetriever createDataRetriever() throws StorageException {
        // All indexes below are opened through this one storage system with the same read access,
        // so they show one consistent state at the end commit.
        ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

        HistoryAccessOption readAccess = createReadAccess();

        MethodInfoIndex methodInfoIndex =
                (MethodInfoIndex) projectStorageSystem.openProjectIndex(MethodInfoIndex.class, readAccess);
        MethodLastTestedIndex methodLastTestedIndex =
                (MethodLastTestedIndex) projectStorageSystem.openProjectIndex(MethodLastTestedIndex.class, readAccess);
        MethodIssueIndex methodIssueIndex =
                (MethodIssueIndex) projectStorageSystem.openProjectIndex(MethodIssueIndex.class, readAccess);
        // The container index is the only one opened with the extra "dir" argument.
        ContainerIndex containerIndex =
                (ContainerIndex) projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", readAccess);
        MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = (MetricsToArchitectureMetricsMappingIndex)
                projectStorageSystem.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, readAccess);

        // The cross annotator is built from the coverage source options and opens the project
        // storage system on its own.
        CrossAnnotator crossAnnotator = createCrossAnnotator();

        ExtendedResourceTypeIndex extendedResourceTypeIndex =
            (ExtendedResourceTypeIndex) projectStorageSystem.openProjectIndex(
                ExtendedResourceTypeIndex.class, readAccess);
        CodeScopesMappingIndex codeScopesMappingIndex =
                projectStorageSystem.openProjectIndex(CodeScopesMappingIndex.class, readAccess);

        // Code scope enablement is read from both the project and the global storage systems and
        // passed on, so the subclass retriever can leave out disabled scopes.
        return createDataRetriever(new TgaDataRetrieverIndexes(methodIssueIndex, methodInfoIndex,
                methodLastTestedIndex, extendedResourceTypeIndex, architectureMappingIndex, containerIndex,
                codeScopesMappingIndex), crossAnnotator, TgaRequestUtils.getTgaEnablementPerCodeScope(
                projectStorageSystem, indexLayer.openGlobalStorageSystem()));
    }

    private HistoryAccessOption createReadAccess() {
        CommitDescriptor commit = getIndexAccessCommit();
        // Goes through getIndexAccessCommit, so reads use the end commit's branch and its
        // timestamp, not head.
        return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
    }

    private CrossAnnotator createCrossAnnotator() throws StorageException {
        ProjectIndex projectIndex = indexLayer.openProjectIndex();
        Set<PublicProjectId> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);

        // Only the second list of the returned pair, the executed-method indexes, is kept.
        List<ExecutedMethodIndex> crossAnnotationIndexes = TgaRequestUtils
                .getCrossAnnotationIndexes(crossAnnotationProjects, ExecutedMethodIndex.class, indexLayer).extractSecondList();

        return createCrossAnnotator(crossAnnotationIndexes, indexLayer.openProjectStorageSystem(projectId));
    }

    /**
     * Creates the cross annotator for the given cross-annotation indexes. By default, a cross annotator for
     * non-issue requests is created; subclasses may override this.
     */
    protected CrossAnnotator createCrossAnnotator(List<ExecutedMethodIndex> crossAnnotationIndexes,
        ProjectStorageSystem projectStorageSystem) {
        // Subclasses override this hook to build a different annotator from the same indexes and
        // storage system.
        return CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, projectStorageSystem);
    }

    @Override
    public ETgaAssessmentType getTgaAssessmentType() {
        return assessmentType;
    }

    @Override
    public List<String> getPartitions() throws StorageException {
        // Opened with the same end-commit read access as the retriever's indexes.
        MethodLastTestedIndex methodLastTestedIndex =
                (MethodLastTestedIndex) indexLayer.openProjectIndex(projectId, MethodLastTestedIndex.class, createReadAccess());
        
        List<String> partitionsFromMethodLastTestedIndex = methodLastTestedIndex.getPartitions();

        // Only use the partitions that have received an update not older than the baseline timestamp.
        Set<String> partitionsFromLastUpdateIndex = new HashSet<>();
        for (var partitionWithLastUpdate : methodLastTestedIndex.getPartitionToLastUpdateMap().entrySet()) {
            // The comparison is inclusive: with baseline 1000, a partition last updated at 1000 is
            // kept and one updated at 999 is dropped.
            if (partitionWithLastUpdate.getValue().getTimestamp() >= getBaselineTimestamp()) {
                partitionsFromLastUpdateIndex.add(partitionWithLastUpdate.getKey());
            }
        }
        
        // Only partitions that are both listed by the index and recent enough pass, and the
        // coverage source options then pick the final list from that intersection.
        return coverageSourceOptions.getPartitions(
                CollectionUtils.intersectionSet(partitionsFromMethodLastTestedIndex, partitionsFromLastUpdateIndex));
    }

    @Override
    public Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException {
        // Opens the project index on each call and gives the same set that createCrossAnnotator
        // uses.
        ProjectIndex projectIndex = indexLayer.openProjectIndex();

        return coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
    }

    /** Returns the name of the default branch. */
    protected static String getDefaultBranchName(ProjectStorageSystem projectStorageSystem) throws StorageException {
        // Opens the meta index with a null access option instead of a commit-based one.
        return ((MetaIndex) projectStorageSystem.openProjectIndex(MetaIndex.class, null)).getDefaultBranchName();
    }

    protected abstract String getTgaRequestPrefix();

    @Override
    public String toString() {
        // Gives text such as the prefix, then " between <baseline date> and now on branch
        // 'main'.", a line break and the coverage options.
        return getTgaRequestPrefix()
                + " between " + DateTimeUtils.getUiFormattedDateString(baseline)
                + " and " + endCommitToString() + " on branch '" + endCommit.getBranchName() + '\'' + ".\n"
                + coverageSourceOptions.toString();
    }

    private String endCommitToString() {
        // A head commit prints as "now" instead of a date, since its timestamp is not the moment
        // it names.
        if (endCommit.isHeadCommit()) {
            return "now";
        }

        return DateTimeUtils.getUiFormattedDateString(endCommit.getTimestamp());
    }
}
