/*
 * Turns a cppcheck XML report into line findings in two steps: parseStringReportInternal
 * deserializes the report into the errors list and fetches the message manager, then
 * collectFindings walks those errors and adds a finding per usable one. Both fields are shared
 * between the steps, so parsing must run before collecting, and resetState clears the errors
 * between reports. Errors without any location, with a rule the message manager does not know, or
 * with a file outside the project are dropped.
 */
package com.melnevo.index.report.cppcheck;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parser for cppcheck results in the XML format (version 2, {@code cppcheck --xml}). Each error becomes a finding at
 * the line of its primary location; errors of rules unknown to the {@link CppcheckMessageManager} and errors without
 * a location in a file of the project are skipped.
 */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	/** The errors of the report being parsed. */
	private List<CppcheckError> errors = new ArrayList<>();

	/**
	 * Set in parseStringReportInternal and read in collectFindings for the rule check, the group
	 * name and the category.
	 */
	private CppcheckMessageManager messageManager;

	@Override
	protected void resetState() {
		super.resetState();
		// A fresh list, so errors of an earlier report never leak into the next one.
		errors = new ArrayList<>();
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			messageManager = CppcheckMessageManager.getInstance();
			CppcheckResults results = XmlSerializationUtils.deserializeFromXML(report, CppcheckResults.class);
			// If the document has no errors element, the list is left as it was, which yields no
			// findings after a reset.
			if (results != null && results.getErrors() != null) {
				errors = results.getErrors();
			}
		} catch (IOException | ProjectConfigurationException e) {
			// Both unreadable XML and a failure to load the message manager surface as a parser
			// error, keeping the cause.
			throw new ReportParserException("Invalid cppcheck report: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (CppcheckError error : errors) {
			// Checked before the rule lookup, so errors that cannot be placed are skipped without
			// a warning.
			if (error.getLocations() == null || error.getLocations().isEmpty()) {
				continue;
			}
			if (!messageManager.hasRule(error.getId())) {
				LOGGER.warn("Unknown cppcheck rule: {}", error.getId());
				continue;
			}
			// Only the primary location places the finding; any further locations of the error are
			// ignored.
			CppcheckLocation location = error.getPrimaryLocation();
			Optional<String> uniformPath = resolvePath(location.getFile());
			if (uniformPath.isEmpty()) {
				continue;
			}
			// The rule id picks the findings group; the category is the same for every cppcheck
			// finding.
			DetachedFinding finding = createLineFinding(location.getLine(), uniformPath.get(),
					messageManager.getFindingsGroupNameFor(error.getId()), messageManager.getFindingCategoryName(),
					error.getMessage());
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.CPPCHECK, analysisProfiles, projectId);
	}
}
