package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Delegator to dispatch incoming results of report types to the corresponding processors acting as a collector
 * for the respective type of contained data.
 * <p>
 * Finally providing functionality to persist the (collected) data to the global index
 */
public class ExternalAnalysisResultProcessorManager {

	/**
	 * One processor field for each result type, all created and registered in the constructor.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultExecutionUnitProcessor executionUnitResultProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionResultProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor coverageUnitResultProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultProbeCoverageProcessor probeCoverageProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultProcessStepInfoProcessor processStepProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultIssuesProcessor issuesProcessor;

	@StepParameterObject
	private final ExternalAnalysisResultSpecItemProcessor specItemsProcessor;

	@StepParameterObject
	private final ExternalAnalysisSimulinkCodeGenerationTracesProcessor simulinkCodeGenerationTracesProcessor;

	/**
	 * Map of classes of {@link ExternalAnalysisImportInfo}
	 * to their corresponding {@link ExternalAnalysisResultProcessorBase}
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo<?>>, ExternalAnalysisResultProcessorBase<?, ?>> processorsByImportInfoClass = new HashMap<>();

	public ExternalAnalysisResultProcessorManager() {
		executionUnitResultProcessor = new ExternalAnalysisResultExecutionUnitProcessor();
		testExecutionResultProcessor = new ExternalAnalysisResultTestExecutionProcessor();
		coverageUnitResultProcessor = new ExternalAnalysisResultMultiFileRangeCoverageProcessor();
		lineCoverageProcessor = new ExternalAnalysisResultLineCoverageProcessor();
		probeCoverageProcessor = new ExternalAnalysisResultProbeCoverageProcessor();
		findingsProcessor = new ExternalAnalysisResultFindingsProcessor();
		processStepProcessor = new ExternalAnalysisResultProcessStepInfoProcessor();
		issuesProcessor = new ExternalAnalysisResultIssuesProcessor();
		specItemsProcessor = new ExternalAnalysisResultSpecItemProcessor();
		simulinkCodeGenerationTracesProcessor = new ExternalAnalysisSimulinkCodeGenerationTracesProcessor();

		register(ExternalAnalysisImportInfoExecutionUnit.class, executionUnitResultProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionResultProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, coverageUnitResultProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoProbeCoverage.class, probeCoverageProcessor);
		register(ExternalAnalysisImportInfoProcessStepInfo.class, processStepProcessor);
		register(ExternalAnalysisImportInfoIssues.class, issuesProcessor);
		register(ExternalAnalysisImportInfoSpecItems.class, specItemsProcessor);
		register(ExternalAnalysisSimulinkCodeGenerationTraceInfo.class, simulinkCodeGenerationTracesProcessor);

		// Unchecked registration, as the generic types of the findings processor and its import info do not match.
		registerUnsafe(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
	}

	/**
	 * Method to register type specific processors in the lookup map
	 */
	public <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<T>> void register(Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		registerUnsafe(importInfoClass, processor);
	}

	/**
	 * Registers a result processor under a specific import info class without enforcing consistent generic types.
	 *
	 * Warning, an additional safety check is needed when using this function to restore type safety.
	 */
	private <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<?>> void registerUnsafe(Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<T, R> processor) {
		// Does not check the type; register enforces matching generic types at compile time.
		processorsByImportInfoClass.put(importInfoClass, processor);
	}

	/**
	 * @return a set of all import info classes for which processors are registered
	 */
	public Set<Class<? extends ExternalAnalysisImportInfo<?>>> getSupportedExternalAnalysisImportInfoClasses() {
		// This is a live view of the map's keys, not a copy.
		return processorsByImportInfoClass.keySet();
	}

	/**
	 * @return the registered processor for the given class of an import info, STRICT registration, meaning no derived subclasses
	 */
	public ExternalAnalysisResultProcessorBase getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo> infoClass) {

		// Uses an exact class match; a subclass of a registered import info class will fail the
		// assertion.
		ExternalAnalysisResultProcessorBase<?, ?> processor = processorsByImportInfoClass.get(infoClass);
		CCSMAssert.isNotNull(processor,
				() -> "No processor for info of type " + infoClass.getName() + " registered!");
		return processor;
	}

	/** @return all registered processors of the manager */
	public Collection<ExternalAnalysisResultProcessorBase<?, ?>> getAllProcessors() {
		return processorsByImportInfoClass.values();
	}

	/**
	 * Method to initialize and share indices.
	 * Currently only the {@link ElementHistoryIndex} is shared, and only the
	 * {@link ExternalAnalysisResultProcessStepInfoProcessor} is initialized here
	 */
	public void initSharedIndices(ElementHistoryIndex elementHistoryIndex) {
		// Must run before processDeleted or persist on the process step processor, which use this
		// index without checking for null.
		processStepProcessor.setElementHistoryIndex(elementHistoryIndex);
	}

	/**
	 * Persists all cached data. Data cache of all processors is cleared (reset) again finally.
	 */
	public void persistAll(CommitDescriptor schedulingCommit) throws StorageException {
		Collection<ExternalAnalysisResultProcessorBase<?, ?>> processors = getAllProcessors();
		// Resetting in finally clears the buffers even when a processor's persist throws, so the
		// data of a failed upload cannot leak into the next one.
		try {
			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processors) {
				// Processors persist in HashMap iteration order, which is not specified.
				processor.persist(schedulingCommit);
			}
		} finally {
			processors.forEach(ExternalAnalysisResultProcessorBase::reset);
		}
	}

	/**
	 * Only the test execution processor receives the meta index.
	 */
	public void setProjectMetaIndex(MetaIndex projectMetaIndex) {
		testExecutionResultProcessor.setProjectMetaIndex(projectMetaIndex);
	}
}
