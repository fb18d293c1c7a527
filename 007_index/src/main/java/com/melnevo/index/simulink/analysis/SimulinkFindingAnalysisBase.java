package com.melnevo.index.simulink.analysis;

import com.melnevo.index.configuration.SimulinkAnalysisConfigurationBase;

import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class for Simulink findings.
 */
public abstract class SimulinkFindingAnalysisBase {
	/** Findings reported by this instance are associated to this grouping name */
	private final String groupName;

	/**
	 * The uniform path of the current file, used for creating finding locations.
	 */
	protected String uniformPath;

	/**
	 * Set on each run; reporting before runAnalysis has been called fails because it is still
	 * null.
	 */
	private Consumer<IndexFinding> consumer;

	public SimulinkFindingAnalysisBase() {
		// Requires the concrete subclass to carry the finding analysis annotation; its name groups
		// all findings of this instance.
		groupName = SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(getClass()).name();
	}

	/**
	 * Runs this analysis on the given model and passes the reported findings to
	 * the given consumer.
	 */
	public void runAnalysis(String uniformPath, SimulinkModel model, Consumer<IndexFinding> consumer)
			throws SolmeRioException {
		// Each run overwrites path and consumer, so an instance must not run two models at once.
		this.uniformPath = uniformPath;
		this.consumer = consumer;

		analyzeModel(model);
	}

	/**
	 * Calculate this finding and report individual instances with
	 * {@link #reportFinding(IndexFinding)}.
	 */
	protected abstract void analyzeModel(SimulinkModel model) throws SolmeRioException;

	/** Create a finding instance */
	protected IndexFinding createFinding(String message, ElementLocation location) {
		return new IndexFinding(groupName, getFindingIndexPartition(), message, location);
	}

	/**
	 * Create a finding and set the assessment if it is not null
	 * 
	 * @param assessment
	 *            the assessment. If this is null, the finding will have the default
	 *            assessment
	 */
	protected IndexFinding createFinding(String message, ElementLocation location, ETrafficLightColor assessment) {
		IndexFinding finding = createFinding(message, location);
		if (assessment != null) {
			finding.setAssessment(assessment);
		}
		return finding;
	}

	/**
	 * Create a finding for a block node.
	 * 
	 * @param assessment
	 *            the assessment. If this is null, the finding will have the default
	 *            assessment
	 */
	protected IndexFinding createFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment) {
		return createFinding(message, new QualifiedNameLocation(block.buildQualifiedName(), uniformPath), assessment);
	}

	/** Report the given {@link IndexFinding} for the current entity */
	protected void reportFinding(IndexFinding finding) {
		consumer.accept(finding);
	}

	protected void addSecondaryLocationForBlock(IndexFinding finding, SimulinkBlock block) {
		finding.addSecondaryLocation(new QualifiedNameLocation(block.buildQualifiedName(), uniformPath));
	}

	protected void createAndReportFindingForBlock(SimulinkBlock block, String message) {
		// Passes null for assessment and value, so the finding keeps its default assessment and
		// gets no "Value" property.
		this.createAndReportFinding(message, block, null, null);
	}

	protected void createAndReportFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment,
			Double value) {
		this.createAndReportFinding(message, block, assessment, value);
	}

	protected void createAndReportFinding(String message, SimulinkBlock block, ETrafficLightColor assessment,
			Double value) {
		IndexFinding finding = createFinding(message,
				new QualifiedNameLocation(block.buildQualifiedName(), uniformPath), assessment);
		setFindingProperties(finding, value);
		consumer.accept(finding);
	}

	protected void setFindingProperties(IndexFinding finding, Double value) {
		// A null value adds no property.
		if (value != null) {
			finding.setProperty("Value", value);
		}
	}

	/**
	 * Returns the partition for this finding type.
	 */
	protected String getFindingIndexPartition() {
		return "Simulink Internal Checks";
	}

}
