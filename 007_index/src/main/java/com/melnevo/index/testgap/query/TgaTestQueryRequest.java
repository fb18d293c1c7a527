/*
 * Builds a Test Gap request limited to a chosen set of tests. Either factory resolves the end
 * commit, opens the method-id and test-to-methods indexes at that commit, and then gets the tests
 * in one of two ways: `createRequest` runs the test query against the test history index, while
 * `createSingleTestRequest` takes the single test-uniform-path option. The constructor passes the
 * coverage, assessment and commit settings to the base class and accepts only a baseline timestamp
 * of 1. `createDataRetriever` then passes the stored indexes, the test paths and the
 * execution-only flag, together with the base class's partitions, to a `TestQueryDataRetriever`.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.TestQueryDataRetriever;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.tests.TestHistoryIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A TGA request that focuses on tests and allows users to query for all code the
 * test ran by performing a simple test query.
 */
public class TgaTestQueryRequest extends TgaRequestBase {

    /**
     * The uniform paths of the tests.
     */
    private final Set<UniformPath> testUniformPaths;

    /**
     * Whether the request disregards code changes and only assesses execution of
     * methods.
     */
    private final boolean showOnlyExecutedMethods;

    /**
     * The method id index.
     */
    private final MethodIdIndex methodIdIndex;

    /**
     * The index which maps tests to the methods they cover.
     */
    private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;

    /**
     * Creates a new request.
     */
    private TgaTestQueryRequest(Set<UniformPath> testUniformPaths, long baseline, CommitDescriptor endCommit,
            MethodIdIndex methodIdIndex, CoverageUnitToMethodsMapIndex testsToMethodsMapIndex,
            boolean showOnlyExecutedMethods,
            CoverageSourceParameterBase coverageSourceQueryParameters, ETgaAssessmentType assessmentType,
            IProjectId projectId, IndexLayer indexLayer) throws BadRequestException {
        // The base constructor has to run first, so the baseline check comes after it. A rejected
        // request has already set up its base state and its test paths by the time it throws.
        super(coverageSourceQueryParameters, assessmentType, baseline, endCommit, projectId, indexLayer);
        this.testUniformPaths = testUniformPaths;
        // Only a baseline timestamp of exactly 1 passes. Any other value, such as 0, throws a
        // `BadRequestException` whose message includes the value received.
        if (baseline != 1) {
            throw new BadRequestException(
                    "Must not use timespan to retrieve execution treemap of a test query. " + "Baseline "
                            + "timestamp " +
                            "(value in request " + baseline + ") " +
                            "must always be set to 1.");
        }
        this.methodIdIndex = methodIdIndex;
        this.testsToMethodsMapIndex = testsToMethodsMapIndex;
        this.showOnlyExecutedMethods = showOnlyExecutedMethods;
    }

    @Override
    protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
            CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
            throws StorageException {
        // The partitions come from the base class. The method-id and test-to-methods indexes were
        // opened by the factory at the end commit. The per-code-scope enablement is handed through
        // unchanged.
        return new TestQueryDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(), crossAnnotator,
                getPartitions(), methodIdIndex,
                testsToMethodsMapIndex, tgaDataRetrieverIndexes.getExtendedResourceTypeIndex(),
                showOnlyExecutedMethods, testUniformPaths, tgaDataRetrieverIndexes.getCodeScopesMappingIndex(),
                tgaEnablementPerCodeScope);
    }

    /** Creates a new {@link TgaTestQueryRequest} for the following parameters. */
    public static TgaTestQueryRequest createRequest(CoverageSourceParameterBase coverageParameters,
            TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
            ETgaAssessmentType assessmentType,
            IndexLayer indexLayer, IProjectId projectId, User user) throws StorageException {

        CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
                projectId);
        GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

        // The end commit is resolved first because the history access option and the query
        // timestamp below both come from it.
        CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(() -> projectStorageSystem);
        // Every index opened with this option reads the state as of the end commit, so the tests
        // and their coverage match that one commit.
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

        String testQuery = tgaRequestParameters.getTestQuery();
        // The test query is taken as sent and may be null when the test-query parameter is absent.
        // The test-uniform-path option is not read here.
        Set<UniformPath> testUniformPaths = getTestUniformPaths(endCommit, historyAccessOption, testQuery,
                projectStorageSystem, globalStorageSystem, user);

        // Only the timestamp of the resolved baseline commit is passed on, and the constructor
        // rejects it unless it is 1.
        return new TgaTestQueryRequest(testUniformPaths,
                timeIntervalParameters.resolveBaselineCommit(() -> projectStorageSystem).getTimestamp(), endCommit,
                projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
                projectStorageSystem
                        .openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption),
                tgaRequestParameters.isShowExecutedMethodsOnly(), coverageParameters, assessmentType, projectId,
                indexLayer);
    }

    /**
     * This factory skips the test query entirely and needs no user. It wraps the test-uniform-path
     * option in a one-element set. `Set.of` throws a `NullPointerException` when that option was
     * not given.
     */
    public static TgaTestQueryRequest createSingleTestRequest(CoverageSourceParameterBase coverageParameters,
            TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
            ETgaAssessmentType assessmentType,
            IndexLayer indexLayer, IProjectId projectId) throws StorageException {

        CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
                projectId);

        CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(() -> projectStorageSystem);
        HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

        // `Set.of` makes an unmodifiable set, so the request's test set cannot be extended later.
        Set<UniformPath> testUniformPaths = Set.of(tgaRequestParameters.getTestUniformPath());

        return new TgaTestQueryRequest(testUniformPaths,
                timeIntervalParameters.resolveBaselineCommit(() -> projectStorageSystem).getTimestamp(), endCommit,
                projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption),
                projectStorageSystem
                        .openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption),
                tgaRequestParameters.isShowExecutedMethodsOnly(), coverageParameters, assessmentType, projectId,
                indexLayer);
    }

    /**
     * Resolves the test query to test uniform paths. It reads the test history index at the end
     * commit and evaluates the query in a context tied to that commit's timestamp, the given user
     * and the TEST stored-query type.
     */
    private static Set<UniformPath> getTestUniformPaths(CommitDescriptor endCommit,
            HistoryAccessOption historyAccessOption, String testQuery,
            CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User user)
            throws StorageException {
        TestHistoryIndex testHistoryIndex = projectStorageSystem
                .openProjectIndex(TestHistoryIndex.class, historyAccessOption);

        try {
            // `QueryableEntityUtils` decides how an empty or null query is handled. The result is
            // a list of uniform paths as strings.
            List<String> uniformPaths = QueryableEntityUtils.performQueryWithEmptyHandling(testQuery,
                    testHistoryIndex, QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
                            globalStorageSystem, user, StoredQueryIndex.EStoredQueryType.TEST,
                            endCommit.getTimestamp()));
            // The string paths are converted to `UniformPath` values so they match the
            // constructor's set type.
            return UniformPathCompatibilityUtil.convertSet(uniformPaths);
        } catch (QueryParsingException | QueryCompilationException e) {
            // Parsing and compilation errors are wrapped in a `StorageException`, so the factories
            // only need to declare that exception.
            throw new StorageException(e);
        }
    }

    @Override
    protected String getTgaRequestPrefix() {
        // The set's string form is part of the prefix, so a large test query produces a long
        // prefix.
        return "Test gap data for the tests " + testUniformPaths;
    }
}
