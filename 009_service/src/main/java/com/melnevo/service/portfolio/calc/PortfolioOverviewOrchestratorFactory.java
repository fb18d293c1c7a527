/*
 * Wires a ready-to-use orchestrator from an index layer and a parallel executor. create first
 * builds the handler registry from a fixed list of built-in handlers. It then opens the
 * precalculated index as a global index and hands both, with the executor, to the orchestrator.
 * Because the registry constructor checks the handlers against the column subtypes declared on
 * PortfolioOverviewColumn, a wrong handler set throws before any index is opened.
 */
package com.melnevo.service.portfolio.calc;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.portfolio.precalc.PortfolioOverviewPrecalculatedIndex;
import com.melnevo.service.portfolio.calc.handler.AnalysisProfileColumnHandler;
import com.melnevo.service.portfolio.calc.handler.CodeMetricColumnHandler;
import com.melnevo.service.portfolio.calc.handler.EntryNameColumnHandler;
import com.melnevo.service.portfolio.calc.handler.ManualAssessmentColumnHandler;
import com.melnevo.service.portfolio.calc.handler.ProjectColumnHandler;
import com.melnevo.service.portfolio.calc.handler.QualityGoalColumnHandler;
import com.melnevo.service.portfolio.calc.handler.TaskSummaryColumnHandler;
import com.melnevo.service.portfolio.calc.handler.TestGapColumnHandler;
import com.melnevo.service.portfolio.calc.handler.ThresholdProfileColumnHandler;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Builds a fully-wired {@link PortfolioOverviewOrchestrator}: opens the precalc index as a global index, registers the
 * built-in column handlers, and stitches them together with a {@link PortfolioColumnHandlerRegistry}.
 */
public final class PortfolioOverviewOrchestratorFactory {

	/**
	 * Throwing here blocks instantiation even through reflection, keeping the class a pure static
	 * factory.
	 */
	private PortfolioOverviewOrchestratorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	public static PortfolioOverviewOrchestrator create(
			IndexLayer indexLayer, IParallelTaskExecutor parallelTaskExecutor
	) throws StorageException {
		// Built before the index is opened, so a duplicate, undeclared or missing handler fails
		// fast with IllegalStateException.
		PortfolioColumnHandlerRegistry handlerRegistry = buildHandlerRegistry();
		PortfolioOverviewPrecalculatedIndex precalcIndex =
				indexLayer.openGlobalIndex(PortfolioOverviewPrecalculatedIndex.class);
		return new PortfolioOverviewOrchestrator(handlerRegistry, precalcIndex, parallelTaskExecutor);
	}

	/**
	 * Registers all built-in column handlers in a single place.
	 */
	private static PortfolioColumnHandlerRegistry buildHandlerRegistry() {
		// Each handler must claim a distinct column class declared in PortfolioOverviewColumn's
		// @JsonSubTypes, and every declared class needs a handler here. A new column subtype
		// therefore requires adding its handler to this list, or registry construction throws.
		List<IPortfolioColumnHandler<?, ?>> handlers = List.of(
				new CodeMetricColumnHandler(),
				new ProjectColumnHandler(),
				new EntryNameColumnHandler(),
				new AnalysisProfileColumnHandler(),
				new ThresholdProfileColumnHandler(),
				new ManualAssessmentColumnHandler(),
				new QualityGoalColumnHandler(),
				new TaskSummaryColumnHandler(),
				new TestGapColumnHandler()
		);
		// The public constructor reads the expected column classes from the annotation itself.
		return new PortfolioColumnHandlerRegistry(handlers);
	}
}
