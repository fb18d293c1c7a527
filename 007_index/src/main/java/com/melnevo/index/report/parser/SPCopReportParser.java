/*
 * Reads an SPCop XML report in two phases. First, parsing walks each VisitorGroup element and its
 * Notification descendants, buffering one SPCopFinding for each notification whose hive location
 * ends in ".xml". collectFindings then resolves each buffered location to a uniform path and turns
 * it into a line finding whose assessment is the severity's color. The buffer is an instance list
 * that resetState replaces before each report, so notifications from an earlier report do not
 * carry into the next.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Parser for SP COP XML report files.
 */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	private static final String SPCOP_FINDINGS_KEY = "SPCop";
	/**
	 * Filled by createSpCopFinding while the XML is walked, and drained by collectFindings.
	 */
	private List<SPCopFinding> spCopFindings = new ArrayList<>();

	@Override
	protected void resetState() {
		// Calling super keeps the base class's reset of the logging rate limit.
		super.resetState();
		// A new list discards notifications buffered from the previous report.
		spCopFindings = new ArrayList<>();
	}

	/**
	 *
	 * @param report     the report content.
	 * @param reportPath path of the report.
	 */
	@Override
	public void parseStringReportInternal(String report,
										  @Nullable String reportPath)
			throws ReportParserException {
		try {
			// The inner parsers call createSpCopFinding on this outer instance, so their results
			// land in spCopFindings.
			new SPCopReportReader().loadReport(report);
		} catch (SolmeRioException e) {
			// Reader failures arrive as SolmeRioException and are wrapped, matching the exception
			// this method declares.
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		// Throws SolmeRioException when no analysis profile configures SPCOP.
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfiles, projectId);
	}

	protected void createSpCopFinding(String message, String location, String ruleId, int lineNumber,
									  ESpCopSeverity severity) {
		spCopFindings.add(new SPCopFinding(message, location, ruleId, lineNumber, severity));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (SPCopFinding spCopFinding : spCopFindings) {
			// The stored location is the WSP-relative one, not the hive location that was used for
			// filtering.
			Optional<String> uniformPath = resolvePath(spCopFinding.getLocation());

			// A path that cannot be resolved is logged and skipped, so one bad location does not
			// fail the whole report.
			if (!uniformPath.isPresent()) {
				LOGGER.warn("The path: " + spCopFinding.getLocation()
						+ " from the SPCop report could not be resolved to a uniform path in Melnevo. SpCop finding could not be created.");
				continue;
			}

			// The line number is -1 when the LineNumber child was missing or not an integer.
			DetachedFinding finding = createLineFinding(spCopFinding.getLineNumber(), uniformPath.get(),
					spCopFinding.getRuleId(), "SPCop", spCopFinding.getMessage()
			);

			// The severity is mapped to a color that becomes the finding's assessment.
			finding.setAssessment(spCopFinding.getSeverity().getColor());

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/**
	 * Reads SP COP reports in the form of XML.
	 */
	public class SPCopReportReader {

		/** Loads a report. */
		public void loadReport(String report) throws SolmeRioException {
			new SPCopXMLParser(report).parse();
		}

		/** Parser. */
		private class SPCopXMLParser
				extends XMLReaderBase<ESPCopElement, ESPCopAttribute, SolmeRioException> {

			/** Constructor */
			public SPCopXMLParser(String report) {
				super(report, ESPCopAttribute.class);
			}

			/** Parse */
			public void parse() throws SolmeRioException {
				// Loads the document before the element walk below visits any VisitorGroup.
				parseAndWrapExceptions();

				// we loop through all VisitorGroups
				processDecendantElements(new VisitorGroupParser());
			}

			/** Parser for visitor groups */
			private class VisitorGroupParser
					implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.VisitorGroup;
				}

				public void process() throws SolmeRioException {
					String visitorGroupName = getStringAttribute(ESPCopAttribute.Name);
					// The group name is passed down so each notification's rule ID can include it.
					processDecendantElements(new NotificationParser(visitorGroupName));
				}
			}

			/** Parser for notifications. */
			private class NotificationParser
					implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				/**
				 * Name of the visitor group that the notification belongs to.
				 */
				private final String visitorGroupName;

				/**
				 * Constructor
				 */
				public NotificationParser(String visitorGroupName) {
					this.visitorGroupName = visitorGroupName;
				}

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.Notification;
				}

				public void process() {
					// The hive location only decides whether the notification is kept; the check
					// is case-insensitive, so ".XML" also passes.
					String location = getChildText(ESPCopElement.HiveLocation);

					String ruleId = buildRuleId();

					if (!location.toLowerCase().endsWith(".xml")) {
						return;
					}

					// The reported location is replaced by the WSP-relative location.
					location = getChildText(ESPCopElement.WSPRelativeLocation);

					ESpCopSeverity severity = getEnumAttribute(ESPCopAttribute.Severity, ESpCopSeverity.class);

					String message = getChildText(ESPCopElement.Message);
					int lineNumber = getChildTextAsInteger(ESPCopElement.LineNumber);

					createSpCopFinding(message, location, ruleId, lineNumber, severity);

				}

				/**
				 * Builds the rule ID for the notification. The ID is built from several attributes of the
				 * notification tag and the visitor group name.
				 */
				private String buildRuleId() {
					String checkId = getStringAttribute(ESPCopAttribute.CheckID);
					String name = getStringAttribute(ESPCopAttribute.Name);
					String severity = getStringAttribute(ESPCopAttribute.Severity);

					// For example, Name "N", CheckID "C1", Severity "High" and group "G" give "N
					// (C1) [High, G]".
					return name + " (" + checkId + ") [" + severity + ", " + visitorGroupName + "]";
				}

				private int getChildTextAsInteger(ESPCopElement element) {
					String text = getChildText(element);
					// A missing child yields null here and falls through to -1.
					if (text != null) {
						try {
							return Integer.parseInt(text);
						} catch (NumberFormatException e) {
							LOGGER.warn("Invalid integer value: " + text);
						}
					}
					// -1 marks an absent or non-numeric line number; a non-numeric value is also
					// logged as a warning.
					return -1;
				}
			}

			protected String getLocation() {
				return "SPCop report";
			}
		}
	}

	/**
	 * Immutable holder for one notification, kept between XML parsing and collectFindings.
	 */
	private class SPCopFinding {

		private final String message;
		private final String location;
		private final String ruleId;
		private final int lineNumber;
		private final ESpCopSeverity severity;

		public SPCopFinding(String message, String location, String ruleId, int lineNumber,
							ESpCopSeverity severity) {
			this.message = message;
			this.location = location;
			this.ruleId = ruleId;
			this.lineNumber = lineNumber;
			this.severity = severity;
		}

		public ESpCopSeverity getSeverity() {
			return severity;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getLocation() {
			return location;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}
	}

}
