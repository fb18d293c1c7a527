/*
 * Keeps one instance of each external-analysis result processor and maps each import-info class to
 * its processor, so callers can list the supported info classes, look up the processor for a given
 * class, and persist every processor at once. The constructor fills the map with eleven entries,
 * one per distinct info class. Processors hold what they collected between extraction and
 * persisting, and persistAll clears that state afterwards, so each commit starts empty. The public
 * register method checks at compile time that the info class and processor share a type parameter,
 * while registerUnsafe skips that check.
 */
package com.melnevo.index.report.result.processor;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Registry and manager for all result processors that process external analysis results that are imported into
 * Melnevo.
 */
public class ExternalAnalysisResultProcessorManager {

	/**
	 * Each processor is created once per manager, and the constructor registers this same instance
	 * in the map, so data extracted through a lookup is the data persisted later.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultExecutionUnitProcessor executionUnitResultProcessor = new ExternalAnalysisResultExecutionUnitProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultTestExecutionProcessor testExecutionResultProcessor = new ExternalAnalysisResultTestExecutionProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMultiFileRangeCoverageProcessor coverageUnitResultProcessor = new ExternalAnalysisResultMultiFileRangeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultLineCoverageProcessor lineCoverageProcessor = new ExternalAnalysisResultLineCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProbeCoverageProcessor probeCoverageProcessor = new ExternalAnalysisResultProbeCoverageProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultFindingsProcessor findingsProcessor = new ExternalAnalysisResultFindingsProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultProcessStepInfoProcessor processStepProcessor = new ExternalAnalysisResultProcessStepInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultIssuesProcessor issuesProcessor = new ExternalAnalysisResultIssuesProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultSpecItemProcessor specItemsProcessor = new ExternalAnalysisResultSpecItemProcessor();

	@StepParameterObject
	private final ExternalAnalysisSimulinkCodeGenerationTracesProcessor simulinkCodeGenerationTracesProcessor = new ExternalAnalysisSimulinkCodeGenerationTracesProcessor();

	@StepParameterObject
	private final ExternalAnalysisMetricSchemaChangeProcessor metricSchemaChangeProcessor = new ExternalAnalysisMetricSchemaChangeProcessor();

	/**
	 * Keyed by import-info class, and a HashMap, so getAllProcessors and persistAll visit
	 * processors in no defined order. Registering a class a second time replaces its earlier
	 * processor.
	 */
	private final Map<Class<? extends ExternalAnalysisImportInfo<?>>, ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>>> processorsByImportInfoClass = new HashMap<>();

	public ExternalAnalysisResultProcessorManager() {
		register(ExternalAnalysisImportInfoExecutionUnit.class, executionUnitResultProcessor);
		register(ExternalAnalysisImportInfoTestExecution.class, testExecutionResultProcessor);
		register(ExternalAnalysisImportInfoMultiFileRangeCoverage.class, coverageUnitResultProcessor);
		register(ExternalAnalysisImportInfoLineCoverage.class, lineCoverageProcessor);
		register(ExternalAnalysisImportInfoProbeCoverage.class, probeCoverageProcessor);
		register(ExternalAnalysisImportInfoProcessStepInfo.class, processStepProcessor);
		register(ExternalAnalysisImportInfoIssues.class, issuesProcessor);
		register(ExternalAnalysisImportInfoSpecItems.class, specItemsProcessor);
		register(ExternalAnalysisSimulinkCodeGenerationTraceInfo.class, simulinkCodeGenerationTracesProcessor);
		register(ExternalAnalysisImportInfoMetricSchemaChange.class, metricSchemaChangeProcessor);
		// Findings go through registerUnsafe, so the compiler does not check that this info class
		// and processor share the type parameter T.
		registerUnsafe(ExternalAnalysisImportInfoFindings.class, findingsProcessor);
	}

	/**
	 * The processor is registered so that importing external analysis results of type {@link R} from import info
	 * files of type {@link I} can be processed.
	 */
	public <T, R extends ExternalAnalysisResult<T>, I extends ExternalAnalysisImportInfo<T>> void register(
			Class<I> importInfoClass, ExternalAnalysisResultProcessorBase<R> processor) {
		registerUnsafe(importInfoClass, processor);
	}

	/**
	 * Both casts are unchecked, so a wrongly paired class and processor is not detected here and
	 * is returned as a processor of ExternalAnalysisResult<?> by later lookups.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void registerUnsafe(
			Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass,
			ExternalAnalysisResultProcessorBase<?> processor) {
		// Unchecked conversion, as the map cannot express the relation between key and value types
		processorsByImportInfoClass.put((Class) importInfoClass,
				(ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>>) processor
		);
	}

	/**
	 * @return the supported import info classes for external analysis results
	 */
	public Set<Class<? extends ExternalAnalysisImportInfo<?>>> getSupportedExternalAnalysisImportInfoClasses() {
		// Returns the map's live key view, not a copy: classes registered later appear in it, and
		// removing from it removes the mapping.
		return processorsByImportInfoClass.keySet();
	}

	/**
	 * @param infoClass record class for which we search a processor.
	 * @return The processor for an external analysis result type
	 */
	public ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>> getProcessorForImportClass(
			Class<? extends ExternalAnalysisImportInfo> infoClass) {
		// A class that was never registered makes get return null, and the assertion below then
		// reports it by class name.
		ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>> processor = processorsByImportInfoClass.get(
				infoClass);
		// this signals a configuration error / programming error
		CCSMAssert.isNotNull(processor, () -> "No processor for info of type " + infoClass.getName() + " registered!");
		return processor;
	}

	/**
	 * @return retrieves all registered processors
	 */
	public Collection<ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>>> getAllProcessors() {
		// Returns the map's live values view, which persistAll iterates both to persist and to
		// reset.
		return processorsByImportInfoClass.values();
	}

	/**
	 * Persists all processors
	 */
	public void persistAll(CommitDescriptor schedulingCommit)
			throws StorageException {
		// The same collection is used in the finally block, so every processor that was asked to
		// persist is also reset.
		Collection<ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>>> processors = getAllProcessors();
		// If one processor throws StorageException, the loop stops and later processors do not
		// persist. The finally block still resets all of them, discarding their collected data,
		// and the exception reaches the caller.
		try {
			// persist all processors' results
			for (ExternalAnalysisResultProcessorBase<ExternalAnalysisResult<?>> processor : processors) {
				// Each processor writes what it collected for the scheduling commit; the map
				// decides the order.
				processor.persist(schedulingCommit);
			}
		} finally {
			// reset all processors, even if persisting failed
			processors.forEach(ExternalAnalysisResultProcessorBase::reset);
		}
	}
}
