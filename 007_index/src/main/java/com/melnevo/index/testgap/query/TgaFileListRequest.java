/*
 * Builds a test gap request over a list of paths the caller supplies. createRequest resolves only
 * the baseline commit from the time interval options and keeps its timestamp; the end commit is
 * taken as given. createDataRetriever passes the stored paths and the unchanged index bundle to a
 * FileListDataRetriever without an architecture mapping or commit list.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Computes test gap analysis for a given list of files.
 */
public class TgaFileListRequest extends TgaRequestBase {

	/**
	 * Paths exactly as the caller supplied them; nothing here sorts, filters or deduplicates them.
	 */
	private final List<UniformPath> uniformPaths;

	private TgaFileListRequest(List<UniformPath> uniformPaths, long baseline,
							   CommitDescriptor endCommit,
							   CoverageSourceParameterBase coverageSourceParameters,
							   ETgaAssessmentType assessmentType,
							   IProjectId projectId, IndexLayer indexLayer) {
		super(coverageSourceParameters, assessmentType, baseline, endCommit,
				projectId,
				indexLayer);
		this.uniformPaths = uniformPaths;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
						CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException {
		// Passes null for both the architecture path mapping and the source branch commits, so the
		// retriever receives neither.
		return new FileListDataRetriever(uniformPaths, getPartitions(), dataRetrieverIndexes, crossAnnotator, null,
				null,
				testInfoFilter, tgaEnablementPerCodeScope);
	}

	/**
	 * Creates an instance from the given parameters.
	 *
	 * @param endCommit
	 * 		the end commit of the analyzed interval.
	 */
	public static TgaFileListRequest createRequest(List<UniformPath> uniformPaths,
												   CommitDescriptor endCommit,
												   CoverageSourceParameterBase coverageParameters,
												   ETgaAssessmentType assessmentType,
												   TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
												   IndexLayer indexLayer,
												   IProjectId projectId,
												   CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
		// Resolves the baseline against the storage system the caller passed in rather than
		// opening one from the index layer.
		CommitDescriptor baselineCommit =
				timeIntervalParameters.resolveBaselineCommit(() -> projectStorageSystem);
		// Only the baseline commit's timestamp is kept as the interval start, while the end commit
		// stays a full descriptor.
		return new TgaFileListRequest(uniformPaths, baselineCommit.getTimestamp(), endCommit, coverageParameters,
				assessmentType, projectId, indexLayer);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for different files";
	}
}
