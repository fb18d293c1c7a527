package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Parasoft C/C++test XML reports. Each violation ({@code StdViol}, {@code FlowViol} or {@code DupViol}
 * element) becomes a finding of its {@code rule} with its message ({@code msg}) at its line ({@code ln}). The file is
 * the file system path ({@code fsPath}) of the {@code Loc} element the violation refers to ({@code locRef}), or else
 * the project path of the violation ({@code locFile}).
 */
public class ParasoftCppTestReportParser extends FindingCollectingReportParserBase {

	/** The elements holding violations. */
	private static final Set<String> VIOLATION_ELEMENTS = Set.of("StdViol", "FlowViol", "DupViol");

	/** The violations of the report. */
	private List<Violation> violations = new ArrayList<>();

	/** The file system paths of the report's locations by their reference. */
	private Map<String, String> fileSystemPathsByLocationReference = new HashMap<>();

	@Override
	protected void resetState() {
		super.resetState();
		violations = new ArrayList<>();
		fileSystemPathsByLocationReference = new HashMap<>();
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new ViolationHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Invalid Parasoft C/C++test report: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		String category = EAnalysisTool.PARASOFT_CPP_TEST.getReadableName();
		for (Violation violation : violations) {
			String path = violation.locationFile;
			if (violation.locationReference != null
					&& fileSystemPathsByLocationReference.containsKey(violation.locationReference)) {
				path = fileSystemPathsByLocationReference.get(violation.locationReference);
			}
			if (path == null) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(path);
			if (uniformPath.isEmpty()) {
				continue;
			}
			addFindingForPath(uniformPath.get(),
					createLineFinding(violation.line, uniformPath.get(), violation.rule, category, violation.message));
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.PARASOFT_CPP_TEST, analysisProfiles, projectId);
	}

	/** A violation read from the report. */
	private record Violation(String rule, String message, int line, @Nullable String locationFile,
			@Nullable String locationReference) {
	}

	/** SAX handler collecting violations and locations. */
	private class ViolationHandler extends DefaultHandler {

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if (qName.equals("Loc")) {
				String reference = attributes.getValue("locRef");
				String fileSystemPath = attributes.getValue("fsPath");
				if (reference != null && fileSystemPath != null) {
					fileSystemPathsByLocationReference.put(reference, fileSystemPath);
				}
			} else if (VIOLATION_ELEMENTS.contains(qName)) {
				String rule = attributes.getValue("rule");
				if (rule == null) {
					return;
				}
				violations.add(new Violation(rule, String.valueOf(attributes.getValue("msg")),
						parseLine(attributes.getValue("ln")), attributes.getValue("locFile"),
						attributes.getValue("locRef")));
			}
		}

		/** Parses the line of a violation. */
		private static int parseLine(@Nullable String line) throws SAXException {
			if (line == null) {
				return 1;
			}
			try {
				return Integer.parseInt(line.trim());
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid line number: " + line, e);
			}
		}
	}
}
