package com.melnevo.index.report.coverage.bullseye;

import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Imports the partial coverage information into the blocked info by iterating
 * over all statements and method definition in the code and checking if they
 * contain a Bullseye probe. Used if control flow parsing is disabled; see
 * {@link BullseyeCFGStrategy} otherwise.
 */
public class BullseyeSimpleHeuristicStrategy extends BullseyeStrategyBase {

	public BullseyeSimpleHeuristicStrategy(BullseyeReportHandler reportHandler,
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		super(reportHandler, lineCoverageInfoRetriever);
	}

	/**
	 * Iterates over all the entities in the file and extracts partial coverage
	 * information.
	 */
	@Override
	protected void importCoverage(String fileName, String uniformPath, TokenElementInfo tokenElementInfo) {
		// Entities are taken without preprocessor tokens, so line ranges come from the code
		// itself.
		List<ShallowEntity> inputEntities = tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		importCoverageForEntities(fileName, uniformPath, inputEntities);
	}

	/**
	 * Selects statements, methods and case, default and label entities from the
	 * given entities and imports their partial coverage information.
	 */
	public void importCoverageForEntities(String fileName, String uniformPath, List<ShallowEntity> inputEntities) {
		List<ShallowEntity> selectedEntities = BullseyeStrategyBase.selectEntities(inputEntities);
		for (ShallowEntity entity : selectedEntities) {
			processEntity(uniformPath, fileName, entity);
		}
	}

	/**
	 * Processes an entity and finds out if the entity contains any coverage data by
	 * Bullseye.
	 */
	private void processEntity(String uniformPath, String file, ShallowEntity entity) {
		// An entity's own probe takes precedence; coverage is inherited from a parent only when
		// the entity has none.
		Probe probe = reportHandler.getProbe(file, entity);
		if (probe == null) {
			processEntityWithoutOwnProbe(uniformPath, file, entity);
		} else {
			processWithOwnProbe(uniformPath, entity, probe);
		}
	}

	/**
	 * Returns the coverage of a decision.
	 */
	private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
		// Switch labels are accepted too, since switch children use this method for their label's
		// probe.
		CCSMAssert.isTrue(decisionProbe.getProbeKind() == EProbeKind.DECISION
				|| decisionProbe.getProbeKind() == EProbeKind.SWITCH_LABEL, "Expected to operate DECISION probes.");

		ELineCoverage coverage;
		switch (decisionProbe.getProbeEvent()) {
		case FULL:
		// TRUE means the true branch ran, so the guarded body counts as covered.
		case TRUE:
			coverage = ELineCoverage.FULLY_COVERED;
			break;
		case NONE:
		case FALSE:
		default:
			coverage = ELineCoverage.NOT_COVERED;
			break;
		}
		return coverage;
	}

	/** Returns the coverage of an if-decision's else-part. */
	private static ELineCoverage getLineCoverageForElse(Probe ifProbe) {
		ELineCoverage coverage;
		switch (ifProbe.getProbeEvent()) {
		case FULL:
		// The else part runs on the false branch, so FALSE or FULL count as covered.
		case FALSE:
			coverage = ELineCoverage.FULLY_COVERED;
			break;
		case NONE:
		case TRUE:
		default:
			coverage = ELineCoverage.NOT_COVERED;
			break;
		}
		return coverage;
	}

	/**
	 * Processes an entity that has no own probe, but inherits coverage.
	 */
	private void processEntityWithoutOwnProbe(String uniformPath, String file, ShallowEntity entity) {
		// Top-level entities without their own probe get no coverage.
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return;
		}

		Probe probe = reportHandler.getProbe(file, parent);
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		if (probe != null) {
			// Only function and decision probes on the parent are used; other kinds add nothing.
			if (probe.getProbeKind() == EProbeKind.FUNCTION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe, entity));
			} else if (probe.getProbeKind() == EProbeKind.DECISION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForDecision(probe));
			}
		} else if (parent.getSubtype().equals("else")) {
			ShallowEntity ifEntity = ShallowEntityTraversalUtils.getPreviousEntity(parent);
			if (ifEntity == null) {
				LOGGER.error("No predecessor found for else statement. " + "Ignoring entity. " + parent + " in file "
						+ uniformPath);
				return;
			}
			probe = reportHandler.getProbe(file, ifEntity);
			if (probe != null) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForElse(probe));
			}
		} else if (parent.getSubtype().equals("switch") || (parent.getParent() != null
				&& parent.getParent().getSubtype().equals("switch") && parent.getSubtype().equals("anonymous block"))) {
			processSwitchChildEntity(file, uniformPath, entity);
		}
	}

	/**
	 * Processes a child entity of a switch statement by finding the corresponding
	 * case or default entity and checking for coverage data.
	 */
	private void processSwitchChildEntity(String file, String uniformPath, ShallowEntity entity) {
		Optional<ShallowEntity> switchLabelEntity = findPreviousSwitchLabelEntity(entity);
		if (switchLabelEntity.isEmpty()) {
			LOGGER.error("No switch label found for the current entity. " + "Ignoring entity. " + entity + " in file "
					+ uniformPath);
			return;
		}

		Probe probe = reportHandler.getProbe(file, switchLabelEntity.get());
		if (probe != null) {
			addLineCoverage(lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath), entity,
					getLineCoverageForDecision(probe));
		}
	}

	private static Optional<ShallowEntity> findPreviousSwitchLabelEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent != null) {
			if (parent.getSubtype().equals("switch")) {
				// Looks back from the entity itself among the switch's children.
				return ShallowEntityTraversalUtils.getPreviousEntityWithSubtype(entity, "case", "default");
			} else if (parent.getSubtype().equals("anonymous block") && parent.getParent() != null
					&& parent.getParent().getSubtype().equals("switch")) {
				// For a braced case body, the label precedes the block, so the search starts from
				// the block.
				return ShallowEntityTraversalUtils.getPreviousEntityWithSubtype(parent, "case", "default");
			}
		}
		return Optional.empty();
	}

	/**
	 * Processes an entity that has its own probe defined.
	 */
	private void processWithOwnProbe(String uniformPath, ShallowEntity entity, Probe probe) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		// A decision that is neither FULL nor NONE, meaning only one branch ran, marks the whole
		// entity as partially covered.
		if (probe.getProbeKind() == EProbeKind.DECISION) {
			switch (probe.getProbeEvent()) {
			case FULL:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
				break;
			case NONE:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
				break;
			default:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.PARTIALLY_COVERED);
				break;
			}
		} else if (probe.getProbeKind() == EProbeKind.FUNCTION) {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe, entity));
		}
	}
}
