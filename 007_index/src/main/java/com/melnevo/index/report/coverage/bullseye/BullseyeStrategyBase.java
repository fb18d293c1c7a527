package com.melnevo.index.report.coverage.bullseye;

import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;

/**
 * Base class for all parsing strategies using the Bullseye coverage report
 * format.
 */
public abstract class BullseyeStrategyBase {

	/**
	 * Only statements and methods, plus the meta entities below, receive coverage.
	 */
	private static final EnumSet<EShallowEntityType> SELECTED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.STATEMENT,
			EShallowEntityType.METHOD);

	/**
	 * Case, default and label entities carry their own probes, so they are selected as well.
	 */
	private static final Set<String> SELECTED_META_SUBTYPES = Set.of("case", "default", "label");

	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The report handler holding the probes and block coverage.
	 */
	protected final BullseyeReportHandler reportHandler;

	/**
	 * The coverage info retriever needed for method coverage info.
	 */
	protected final CoverageInfoRetriever lineCoverageInfoRetriever;

	protected BullseyeStrategyBase(BullseyeReportHandler reportHandler,
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		this.reportHandler = reportHandler;
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/**
	 * Imports the partial coverage information from the given Bullseye report to
	 * the given coverage info retriever.
	 */
	abstract void importCoverage(String fileName, String uniformPath, TokenElementInfo tokenElementInfo)
			throws SolmeRioException;

	/**
	 * Entities are chosen by the traversal utility from the whole input; the result is what
	 * strategies mark.
	 */
	static List<ShallowEntity> selectEntities(List<ShallowEntity> inputEntities) {
		return ShallowEntityTraversalUtils
				.selectEntities(inputEntities,
						entity -> SELECTED_ENTITY_TYPES.contains(entity.getType())
								|| (entity.getType() == EShallowEntityType.META
										&& SELECTED_META_SUBTYPES.contains(entity.getSubtype())));
	}

	/**
	 * Adds line coverage to the coverage info retriever for the given entity and
	 * its contained lines.
	 */
	static void addLineCoverage(LineCoverageInfo lineCoverageInfo, @NonNull ShallowEntity entity,
			ELineCoverage coverage) {
		// Lines are determined with C++ rules for every file, and each line gets the same coverage
		// value.
		for (int line : CoverableLineUtils.determineLinesFromEntities(ELanguage.CPP, Collections.singleton(entity))) {
			lineCoverageInfo.addLineCoverage(line, coverage);
		}
	}

	/** Returns the line coverage needed for the given binary probe. */
	static ELineCoverage getLineCoverageForCoverable(Probe binaryProbe, ShallowEntity entity) {
		// TRUE here means partly covered; FALSE is counted as not covered.
		switch (binaryProbe.getProbeEvent()) {
		case TRUE:
			return ELineCoverage.PARTIALLY_COVERED;
		case FULL:
			return ELineCoverage.FULLY_COVERED;
		case NONE:
		case FALSE:
			return ELineCoverage.NOT_COVERED;
		default:
			// Reached for a null event, which the report handler stores when the event text is
			// unknown, since switching on a null enum throws first; any new enum constant would
			// end here as well.
			throw new IllegalStateException(
					String.format("Unexpected probe event for binary probe: %s on %s", binaryProbe, entity));
		}
	}

}
