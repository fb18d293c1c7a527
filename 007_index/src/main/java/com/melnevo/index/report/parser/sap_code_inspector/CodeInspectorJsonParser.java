/*
 * Imports SAP Code Inspector results delivered as JSON arrays. Each parsed report is stored with
 * its report path, and collectFindings later turns every stored entry into a line finding on the
 * ABAP file derived from that path. Entries whose object type name is a code pal check go to
 * CodePalFindings. All other entries go through createFinding, which splits call-sequence messages
 * and inactive-objects messages into a short message plus a finding property.
 */
package com.melnevo.index.report.parser.sap_code_inspector;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

	/** Finding type id of the check reporting inactive objects. */
	@VisibleForTesting
	protected static final String EXTENDED_CHECK_0033_E_FINDING_TYPE_ID = "EXTENDED_CHECK[0033](E)";
	/**
	 * One pair per parsed report: the report path and its deserialized entries, kept until
	 * collectFindings runs and emptied by resetState.
	 */
	private final PairList<String, List<CodeInspectorData>> entries = new PairList<>();

	@Override
	protected void resetState() {
		super.resetState();
		entries.clear();
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// The report path is required because collectFindings derives the ABAP file name from
			// it.
			CCSMAssert.isNotNull(reportPath);

			entries.add(reportPath,
					Arrays.asList(JsonUtils.deserializeFromJson(report, CodeInspectorData[].class)));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Pair<String, List<CodeInspectorData>> entry : entries) {
			String reportFileName = entry.getFirst();
			List<CodeInspectorData> data = entry.getSecond();
			String reportPath = CodeInspectorGitUtils.buildAbapFileName(reportFileName);
			// If the derived ABAP file cannot be resolved to a uniform path, the whole report is
			// skipped, including all of its entries.
			Optional<String> uniformPath = resolvePath(reportPath);
			if (uniformPath.isEmpty()) {
				continue;
			}

			// Called before the entry loop, so it also runs for a report whose array is empty or
			// whose entries all yield null.
			initializeFindingsListForPath(uniformPath.get());
			for (CodeInspectorData dataEntry : data) {
				DetachedFinding finding;
				// The code pal test reads the check id from the object type name, whereas the
				// other branch uses the finding type id.
				if (CodePalFindings.canHandleCodeInspectorCheckId(dataEntry.getObjectTypeName())) {
					finding = CodePalFindings.createFindingForCodePalSciEntry(uniformPath.get(), dataEntry);
				} else {
					finding = createFinding(uniformPath.get(), dataEntry.getStartLine(), dataEntry.getFindingTypeId(),
							dataEntry.getMessage());
				}

				// Only the code pal branch can return null, for the profile message it ignores.
				if (finding != null) {
					addFindingForPath(uniformPath.get(), finding);
				}
			}
		}
	}

	/**
	 * matches() requires the whole message to fit, and since '.' does not match line breaks, a
	 * multi-line message never matches. Group 1 ends at the first colon and group 2 is the
	 * optional rest: "The following sequence of calls is bad: A -> B" gives "The following
	 * sequence of calls is bad" and "A -> B".
	 */
	private static final Pattern LONG_MESSAGE_PARSE_PATTERN = Pattern
			.compile("^(The following sequence .*?): ?(.+)?");
	@VisibleForTesting
	static final String CALL_SEQUENCE_PROPERTY = "call sequence";

	@VisibleForTesting
	static DetachedFinding createFinding(String uniformPath, int startLine, String findingTypeId, String message) {
		Matcher matcher = LONG_MESSAGE_PARSE_PATTERN.matcher(message);
		// The call-sequence check comes first, so such a message is handled this way even when its
		// type id is the inactive-objects check.
		if (matcher.matches()) {
			return createLongMessageFinding(matcher, startLine, uniformPath, findingTypeId);
		}
		if (EXTENDED_CHECK_0033_E_FINDING_TYPE_ID.equals(findingTypeId)) {
			return createInactiveObjectsFinding(uniformPath, startLine, findingTypeId, message);
		}

		return createCodeInspectorFinding(startLine, uniformPath, findingTypeId, message);
	}

	private static final String INACTIVE_OBJECTS_FINDING_PROPERTY = "Inactive Objects";

	private static @NonNull DetachedFinding createInactiveObjectsFinding(String uniformPath, int startLine,
			String findingTypeId, String message) {
		// The first two sentences stay as the message and the rest becomes the property, one item
		// per line: "X is inactive. Objects follow. A.B" gives the message "X is inactive. Objects
		// follow." and details A and B on separate lines. With fewer than two dots the message
		// stays whole and the details stay empty.
		int secondDotIndex = StringUtils.indexOfNthOccurrence(message, '.', 2);
		String details = "";
		if (secondDotIndex != -1) {
			details = message.substring(secondDotIndex + 1).trim().replace('.', '\n');
			message = message.substring(0, secondDotIndex + 1);
		}
		DetachedFinding finding = createCodeInspectorFinding(startLine, uniformPath, findingTypeId, message);
		finding.setProperty(INACTIVE_OBJECTS_FINDING_PROPERTY, details);
		return finding;
	}

	private static DetachedFinding createLongMessageFinding(Matcher matcher, int startLine, String uniformPath,
			String findingTypeId) {
		// The call sequence moves into a property and the message keeps only the lead-in, followed
		// by ". See properties for details."
		String message = matcher.group(1) + ". See properties for details.";
		String callSequence = matcher.group(2);
		DetachedFinding finding = createCodeInspectorFinding(startLine, uniformPath, findingTypeId, message);
		finding.setProperty(CALL_SEQUENCE_PROPERTY, callSequence);
		return finding;
	}

	private static DetachedFinding createCodeInspectorFinding(int startLine, String uniformPath, String findingTypeId,
			String message) {
		return createLineFinding(startLine, uniformPath, findingTypeId, "Code Inspector", message);
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
