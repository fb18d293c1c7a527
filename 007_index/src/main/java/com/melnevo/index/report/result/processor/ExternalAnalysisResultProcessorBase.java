package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A result processor collects data from one type of per-scheduling-unit results of external analysis report uploads
 * and stores processed data to the overall index.
 * <p>
 * Note that an instance of this class is used for all uploads.
 * Hence, reset() needs to be called to clean up any data collected during one upload
 * to avoid the accumulation of garbage data and a memory leak.
 *
 * @param <ResultType> the type of sub result this processor can handle
 * @param <T> the {@link ExternalAnalysisResult} that this processor can handle
 */
public abstract class ExternalAnalysisResultProcessorBase<ResultType, T extends ExternalAnalysisResult<ResultType>> {

	/**
	 * Status message of the upload (e.g. for issues that occurred).
	 */
	protected final List<String> uploadStatusMessages = new ArrayList<>();

	/**
	 * The most processors extract everything they get upon every upload and replace data
	 * from successive uploads afterward.
	 */
	protected boolean aggregateDataOfSuccessiveUploads = false;

	/**
	 * Converts the given uniform paths to strings and filters out all
	 * uniform paths which are not relevant for this processor.
	 */
	public List<String> filterToRelevantStringPaths(List<String> uniformPaths) {
		// Paths are converted from strings only to ask isRelevantPath; the strings that are kept
		// stay unchanged.
		return CollectionUtils.filter(uniformPaths,
				uniformPath -> isRelevantPath(UniformPathCompatibilityUtil.convert(uniformPath)));
	}

	/**
	 * Checks whether the given uniform path should be processed or ignored.
	 */
	public abstract boolean isRelevantPath(UniformPath uniformPath);

	/**
	 * The result type this processor processes
	 */
	public final EExternalAnalysisResultType getResultType() {
		// Derived from getResultClass, so each subclass only has to declare its result class.
		return EExternalAnalysisResultType.forResultClass(getResultClass());
	}

	/**
	 * The result class that this processor processes
	 */
	public abstract Class<T> getResultClass();

	/**
	 * Processes a result and writes it to the cache.
	 *
	 * @param partition the uploaded partition
	 * @param path the path associated with the result
	 * @param analysisResult the result
	 * @param resultCommit the commit associated with this upload
	 * @param resultsForCommit commit on the resulting branch for which this result should appear.
	 * @param element the token element info that for the given analysis result
	 * @return false if the result can't be assigned to a resource in the global index (and overall processing should be aborted)
	 */
	public abstract boolean extract(String partition, UniformPath path, T analysisResult, CommitDescriptor resultCommit,
			CommitDescriptor resultsForCommit, BasicTokenElementInfo element);


	/**
	 * Returns whether the given result does not contain a complete report for the given partition but only a partial upload.
	 */
	public boolean isPartOfPartialReport(String partition, T result) {
		// By default every result counts as a complete report for its partition.
		return false;
	}

	/**
	 * Returns whether data of successive uploads should be combined (e.g. for error list validation reports
	 * that have been split into multiple uploads using context parameters).
	 */
	public boolean shouldAggregateDataOfSuccessiveUploads() {
		// False unless a subclass sets the field, so by default data from one upload replaces
		// earlier data.
		return aggregateDataOfSuccessiveUploads;
	}

	/**
	 * Persists all cached collected data of this processor to the global index.
	 *
	 * @param commit the commit to attach as tag.
	 */
	public abstract void persist(CommitDescriptor commit) throws StorageException;

	/**
	 * Checks which of the deleted elements are no longer existent and finally removes all related data from the index.
	 *
	 * @param deletedPartitionAndPaths list of all elements belonging to processor which are no longer present in the upload.
	 * @param commit the commit to reference for deleted element entries in the element history index.
	 */
	public abstract void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) throws StorageException;

	/**
	 * Clears all collected cache data. Needs to be called after persist to avoid the accumulation of garbage data.
	 */
	public abstract void reset();

	/**
	 * Status messages to return to the user.
	 */
	public List<String> getUploadStatusMessages() {
		// This is the live list itself, so callers see and can change the same messages.
		return uploadStatusMessages;
	}
}
