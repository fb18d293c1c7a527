package com.melnevo.index.external.update;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultMetricsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Keeps the external analysis results integrated into the project's indexes in step with the code.
 * <p>
 * The {@link ExternalAnalysisResultsPersister} integrates an upload only for the code files present when the
 * upload is processed; results for code paths without a file are skipped. When such a code file is added later,
 * this step integrates the results that the last processed upload of each partition holds for it. When a code file
 * is deleted, it removes the data integrated for it from all partitions.
 */
public class ExternalAnalysisResultsUpdater extends ChangeProcessorAnalysisStep {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Delta of the code files. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The code files after the change. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The code files before the change, to tell added files from changed ones. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BasicTokenElementIndex previousBasicTokenElementIndex;

	/** Branching access to the uploaded external analysis results. */
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/** The partitions into which external analysis results were integrated. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** The upload commit last integrated into each partition. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The element history index, shared with the processors. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	/** The project meta index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/** Stores metrics values per element. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * The processors of the result types that belong to a code file, as the {@link ExternalAnalysisResultsPersister}
	 * uses them; compilation commands are not among them, as the content of the code waits for them.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMetricsProcessor metricsProcessor = new ExternalAnalysisResultMetricsProcessor();

	@Override
	public void execute() throws StorageException {
		List<String> partitions = externalAnalysisPartitionIndex.getAllPartitions();
		if (partitions.isEmpty()) {
			// No external analysis results were integrated yet.
			return;
		}

		processorManager.setProjectMetaIndex(projectMetaIndex);
		processorManager.initSharedIndices(elementHistoryIndex);
		metricsProcessor.setMetricsIndex(metricsIndex);
		processorManager.register(ExternalAnalysisImportInfoMetrics.class, metricsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class, dependencyProcessor);

		removeResultsOfDeletedFiles(partitions, contentDelta.getDeletedKeysAsStrings());

		List<String> addedFiles = determineAddedFiles(contentDelta.getAddedOrChangedKeysAsStrings());
		if (addedFiles.isEmpty()) {
			return;
		}
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(addedFiles);
		Map<String, CommitDescriptor> lastUpdateByPartition = partitionLastUpdateIndex
				.getPartitionToLastUpdateMap(partitions);
		for (Map.Entry<String, CommitDescriptor> partitionAndLastUpdate : lastUpdateByPartition.entrySet()) {
			if (partitionAndLastUpdate.getValue() != null) {
				integrateResultsOfAddedFiles(partitionAndLastUpdate.getKey(), partitionAndLastUpdate.getValue(),
						addedFiles, elements);
			}
		}
	}

	/** Returns the given changed paths that had no code file before the change. */
	private List<String> determineAddedFiles(List<String> addedOrChangedFiles) throws StorageException {
		List<BasicTokenElementInfo> previousElements = previousBasicTokenElementIndex
				.getTokenElements(addedOrChangedFiles);
		List<String> addedFiles = new ArrayList<>();
		for (int i = 0; i < addedOrChangedFiles.size(); i++) {
			if (previousElements.get(i) == null) {
				addedFiles.add(addedOrChangedFiles.get(i));
			}
		}
		return addedFiles;
	}

	/** Removes the integrated data of the deleted code files from all partitions. */
	private void removeResultsOfDeletedFiles(List<String> partitions, List<String> deletedFiles)
			throws StorageException {
		if (deletedFiles.isEmpty()) {
			return;
		}
		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			List<String> relevantPaths = processor.filterToRelevantStringPaths(deletedFiles);
			if (relevantPaths.isEmpty()) {
				continue;
			}
			List<PartitionAndPath> deletedPartitionAndPaths = new ArrayList<>();
			for (String partition : partitions) {
				deletedPartitionAndPaths.addAll(CollectionUtils.map(relevantPaths,
						path -> new PartitionAndPath(partition, path)));
			}
			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	/**
	 * Integrates the results that the upload last integrated into the partition holds for the added code files.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void integrateResultsOfAddedFiles(String partition, CommitDescriptor lastUpdate, List<String> addedFiles,
			List<BasicTokenElementInfo> elements) throws StorageException {
		ExternalAnalysisResultIndex uploadIndex = new ExternalAnalysisResultIndex(externalAnalysisResultBranchingLayer
				.openStore(HistoryAccessOption.readTimestamp(lastUpdate.getBranchName(), lastUpdate.getTimestamp())));
		List<ExternalAnalysisResults> resultsByFile = uploadIndex.getAnalysisResults(partition, addedFiles);
		boolean integratedAny = false;
		for (int i = 0; i < addedFiles.size(); i++) {
			ExternalAnalysisResults results = resultsByFile.get(i);
			BasicTokenElementInfo element = elements.get(i);
			if (results == null || results.isEmpty() || element == null) {
				continue;
			}
			LOGGER.debug("Integrating results of partition {} for added file {}", partition, addedFiles.get(i));
			for (ExternalAnalysisResultProcessorBase processor : processorManager.getAllProcessors()) {
				List<? extends ExternalAnalysisResult<?>> resultsOfType = results.getByType(processor.getResultClass());
				for (ExternalAnalysisResult<?> result : resultsOfType) {
					processor.extract(partition, UniformPathCompatibilityUtil.convert(addedFiles.get(i)), result,
							lastUpdate, getSchedulingCommit(), element);
				}
			}
			integratedAny = true;
		}
		if (integratedAny) {
			processorManager.persistAll(lastUpdate);
		}
	}
}
