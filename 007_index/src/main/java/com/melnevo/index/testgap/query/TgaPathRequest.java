/*
 * Builds a test gap request limited to code under a path prefix, over the interval from a baseline
 * timestamp to an end commit. The factories resolve the commits from time-interval options through
 * the project's storage system and take the prefix from the request options' uniform path. When
 * the base class asks for a retriever, the prefix decides the kind: architecture artifact paths
 * get an architecture retriever with the raw string, and any other prefix is first converted to a
 * uniform path. The prefix also appears in the request's text form.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A TGA request that contains a path prefix.
 */
public class TgaPathRequest extends TgaRequestBase {

	/**
	 * Kept as the raw string; the architecture check and any uniform path conversion happen each
	 * time a retriever is created.
	 */
	private final String pathPrefix;

	public TgaPathRequest(String pathPrefix, long baseline, CommitDescriptor endCommit, CoverageSourceParameterBase coverageParameters,
						  ETgaAssessmentType assessmentType,
						  IProjectId projectId, IndexLayer indexLayer) {
		super(coverageParameters, assessmentType, baseline, endCommit, projectId, indexLayer);
		this.pathPrefix = pathPrefix;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Decided only from the prefix text, so the same request always takes the same retriever
	 * branch.
	 */
	public boolean isArchitecturePathRequest() {
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
													CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// Architecture paths keep the unconverted prefix, since the conversion below applies only
		// to ordinary uniform paths.
		if (isArchitecturePathRequest()) {
			return new ArchitecturePathDataRetriever(pathPrefix, getPartitions(), dataRetrieverIndexes, crossAnnotator, testInfoFilter,
					tgaEnablementPerCodeScope);
		}
		// Both branches share the partitions from getPartitions and the base class's test info
		// filter, so they differ only in how the path is matched.
		return new UniformPathDataRetriever(UniformPathCompatibilityUtil.convert(pathPrefix), getPartitions(),
				dataRetrieverIndexes, crossAnnotator, testInfoFilter, tgaEnablementPerCodeScope);
	}

	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
											   TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											   TgaRequestQueryOptions tgaParameters,
											   ETgaAssessmentType assessmentType,
											   IndexLayer indexLayer,
											   IProjectId projectId) throws StorageException {
		// Only the end commit is resolved here; the overload below opens the storage system again
		// to resolve the baseline.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(() -> projectStorageSystem);
		return createRequest(endCommit, coverageParameters, timeIntervalParameters, tgaParameters, assessmentType, indexLayer, projectId);
	}

	/**
	 * Callers that already hold a resolved end commit use this overload directly, which skips
	 * resolving the end commit from the time-interval options.
	 */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
											   CoverageSourceParameterBase coverageParameters,
											   TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											   TgaRequestQueryOptions tgaParameters,
											   ETgaAssessmentType assessmentType,
											   IndexLayer indexLayer,
											   IProjectId projectId) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor baselineCommit = timeIntervalParameters.resolveBaselineCommit(() -> projectStorageSystem);
		// The prefix comes from tgaParameters, not from the time-interval options, and only the
		// baseline's timestamp is kept.
		return new TgaPathRequest(tgaParameters.getUniformPath().toString(),
				baselineCommit.getTimestamp(),
				endCommit,
				coverageParameters,
				assessmentType,
				projectId,
				indexLayer);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// The prefix is quoted so an empty or space-ending path is still visible in the text.
		return "Test gap data for paths starting with '" + pathPrefix + "'";
	}
}
