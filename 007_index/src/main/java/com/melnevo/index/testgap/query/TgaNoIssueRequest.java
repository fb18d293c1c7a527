/*
 * Builds a test gap request over the interval from a resolved baseline commit to a resolved end
 * commit, described in its text as covering methods not linked to an issue. The static factory
 * opens the project's storage system and lets the time-interval options resolve both commits
 * through it. Only the baseline's timestamp is kept, while the end commit is passed whole, because
 * the base class needs its branch and head state. When the base class asks for a retriever, this
 * class returns an IssueDataRetriever built from the filtered partitions and the base class's test
 * info filter.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public class TgaNoIssueRequest extends TgaRequestBase {

	/**
	 * Private, so instances are made only through createRequest, which resolves the commits first.
	 */
	private TgaNoIssueRequest(long baseline, CommitDescriptor endCommit, CoverageSourceParameterBase coverageSourceOptions,
							  ETgaAssessmentType assessmentType, IProjectId projectId, IndexLayer indexLayer) {
		super(coverageSourceOptions, assessmentType, baseline, endCommit, projectId, indexLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// getPartitions reads the method-last-tested index at the end commit, so building the
		// retriever touches storage and can throw StorageException.
		return new IssueDataRetriever(getPartitions(), dataRetrieverIndexes, crossAnnotator, testInfoFilter,
				tgaEnablementPerCodeScope);
	}

	public static TgaNoIssueRequest createRequest(CoverageSourceParameterBase coverageParameters,
												  TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
												  ETgaAssessmentType assessmentType,
												  IndexLayer indexLayer,
												  IProjectId projectId) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		// The same storage system instance is captured by both suppliers, so both commits are
		// resolved against one opened project store.
		return new TgaNoIssueRequest(
				timeIntervalBasedParameters.resolveBaselineCommit(() -> projectStorageSystem).getTimestamp(),
				timeIntervalBasedParameters.resolveEndCommit(() -> projectStorageSystem),
				coverageParameters,
				assessmentType, 
				projectId, 
				indexLayer
		);
	}

	@Override
	protected String getTgaRequestPrefix() {
		// This prefix starts the text built by the base class's toString, which appends the
		// interval, branch and coverage options.
		return "Test gap data for methods not linked to an issue";
	}

}
