package com.melnevo.index.report.parser.sap_code_inspector;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.jspecify.annotations.Nullable;

/**
 * Utility for extracting data from {@link CodeInspectorData} objects for entries that correspond to Code Pal findings.
 * We treat check results by the {@link #KNOWN_CODE_PAL_FINDING_IDS} list as Code Pal findings and expect other SCI data
 * not to be findings for Code Pal (eUnit or s-User findings are likely to be there).
 */
public class CodePalFindings {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * List of known Code Pal finding ids of the ABAP bridge add-on.
	 */
	public static final Set<String> KNOWN_CODE_PAL_FINDING_IDS = Set.of("Y_CHECK_BOOLEAN_INPUT_PARAM",
			"Y_CHECK_BRANCH_COVERAGE", "Y_CHECK_CALL_METHOD_USAGE", "Y_CHECK_CHAIN_DECL_USAGE", "Y_CHECK_CHECK_IN_LOOP",
			"Y_CHECK_CHECK_STMNT_POSITION", "Y_CHECK_COLLECT", "Y_CHECK_COMMENT_POSITION", "Y_CHECK_COMMENT_TYPE",
			"Y_CHECK_COMMENT_USAGE", "Y_CHECK_CONSTANTS_INTERFACE", "Y_CHECK_CX_ROOT_USAGE",
			"Y_CHECK_CYCLOMATIC_COMPLEXITY", "Y_CHECK_DB_ACCESS_IN_UT", "Y_CHECK_DEFAULT_KEY",
			"Y_CHECK_DEPRECATED_CLASSES", "Y_CHECK_DEPRECATED_KEY_WORDS", "Y_CHECK_EMPTY_CATCHES",
			"Y_CHECK_EMPTY_IF_BRANCHES", "Y_CHECK_EMPTY_PROCEDURES", "Y_CHECK_EQUALS_SIGN_CHAINING",
			"Y_CHECK_EXTERNAL_CALL_IN_UT", "Y_CHECK_FORM", "Y_CHECK_FUNCTION", "Y_CHECK_IS_INTERFACE_IN_CLASS",
			"Y_CHECK_MAGIC_NUMBER", "Y_CHECK_MAX_NESTING_DEPTH", "Y_CHECK_MESSAGE_EASY_TO_FIND",
			"Y_CHECK_MESSAGE_TRANSLATION", "Y_CHECK_METHOD_OUTPUT_PARAM", "Y_CHECK_METHOD_RETURN_BOOL",
			"Y_CHECK_NON_CLASS_EXCEPTION", "Y_CHECK_NUMBER_ATTRIBUTES", "Y_CHECK_NUMBER_EVENTS",
			"Y_CHECK_NUMBER_INTERFACES", "Y_CHECK_NUMBER_METHODS", "Y_CHECK_NUM_EXEC_STATEMENTS",
			"Y_CHECK_NUM_OUTPUT_PARAMETER", "Y_CHECK_NUM_PUBLIC_ATTRIBUTES", "Y_CHECK_OMIT_OPTIONAL_EXP",
			"Y_CHECK_OPTIONAL_PARAMETERS", "Y_CHECK_PREFER_CASE_TO_ELSEIF", "Y_CHECK_PREFER_IS_NOT",
			"Y_CHECK_PREFER_LINE_EXISTS", "Y_CHECK_PREFER_NEW_TO_CRT_OBJ", "Y_CHECK_PREFER_PRAGMAS",
			"Y_CHECK_PREFER_RETURNING", "Y_CHECK_PROCEDURE_COVERAGE", "Y_CHECK_PSEUDO_COMMENT_USAGE",
			"Y_CHECK_RECEIVING_USAGE", "Y_CHECK_RETURNING_NAME", "Y_CHECK_SCOPE_OF_VARIABLE", "Y_CHECK_SELF_REFERENCE",
			"Y_CHECK_STATEMENT_COVERAGE", "Y_CHECK_SUB_ASSIGN_READ_TABLE", "Y_CHECK_TEST_SEAM_USAGE",
			"Y_CHECK_TEXT_ASSEMBLY", "Y_CHECK_UNIT_TEST_ASSERT");

	/**
	 * The finding type name for Code Pal is always the finding id because we do not have a description of what the
	 * finding means in the SCI data. There is a special finding id, which we filter out.
	 */
	private static final String PROFILE_MESSAGE_CHECK_ID = "Y_CHECK_PROFILE_MESSAGE";

	private static final String SCI_ERROR_MESSAGE_TYPE = "E";

	// We store the original code pal finding Id in the finding fields.
	private static final String CODE_PAL_ID_FINDING_PROPERTY_NAME = "Code Pal Id";

	/**
	 * Returns whether we can handle the check id of a {@link CodeInspectorData} entry as a Code Pal finding, i.e.
	 * whether it is a known Code Pal finding type or the profile message check.
	 */
	/* package */ static boolean canHandleCodeInspectorCheckId(String id) {
		// The profile message id is accepted here even though it is not in the known set, so the
		// assertion in createFindingForCodePalSciEntry passes and the entry can then be dropped
		// there instead of failing.
		if (id.equals(PROFILE_MESSAGE_CHECK_ID)) {
			return true;
		}
		return KNOWN_CODE_PAL_FINDING_IDS.contains(id);
	}

	/**
	 * Creates a {@link DetachedFinding} from a Code Pal SCI dataEntry. Returns {@code null} in case we can ignore it.
	 */
	public static @Nullable DetachedFinding createFindingForCodePalSciEntry(String uniformPath,
			CodeInspectorData dataEntry) {
		String codePalCheckId = dataEntry.getObjectTypeName();
		// Ids outside the known set and the profile message id fail here, so callers should filter
		// with canHandleCodeInspectorCheckId first.
		CCSMAssert.isTrue(canHandleCodeInspectorCheckId(codePalCheckId),
				"SCI check id " + dataEntry.getObjectTypeName() + " is not known as code pal check id.");
		String message = dataEntry.getMessage();
		// The profile message entry carries no finding; it is logged and null is returned, so
		// callers must skip null results.
		if (codePalCheckId.equals(PROFILE_MESSAGE_CHECK_ID)) {
			LOGGER.info("Ignoring code pal check Y_CHECK_PROFILE_MESSAGE. Message: " + message);
			return null;
		}
		String messageType = dataEntry.getMessageType();
		ETrafficLightColor findingAssessment;
		// Only the exact type "E" becomes RED; every other message type, including an empty one,
		// becomes YELLOW.
		if (messageType.equals(SCI_ERROR_MESSAGE_TYPE)) {
			findingAssessment = ETrafficLightColor.RED;
		} else {
			// The only other finding type from the PAL we have seen so far is "general hints" (type C, no letter) and
			// "action needed" (type A)- expecting them to be YELLOW for now. All error messages are of type RED.
			findingAssessment = ETrafficLightColor.YELLOW;
		}
		int startLine = dataEntry.getStartLine();
		// The check id doubles as the finding type name because the SCI data has no description of
		// what the finding means.
		DetachedFinding finding = FindingCollectingReportParserBase.createLineFinding(startLine, uniformPath,
				codePalCheckId, "Code Inspector", message);
		finding.setAssessment(findingAssessment);
		// We set the finding property name to the CodePal-id. The default "Error" property will be the SCI component,
		// which is not very helpful for Code Pal findings.
		finding.setProperty(CODE_PAL_ID_FINDING_PROPERTY_NAME, codePalCheckId);
		return finding;
	}

	/**
	 * Whether a Finding type ID for SCI data as transformed from
	 * {@link FindingCollectingReportParserBase#createFindingTypeIdFromRuleName} is about a finding that is not a
	 * known Code Pal finding. There are other tool findings like eunit and s-user that come out of the open SCI
	 * run as well as some SAP specific things like the namespace, which we have to take into account, as well as
	 * customer specific SAP namespaces.
	 */
	public static boolean isSciNonCodePalFindingType(String findingTypeId) {
		// True only for ids under the Code Inspector tool prefix that do not continue with
		// "/Y_CHECK_", so Code Pal types stay out; an id from any other tool is never matched.
		return findingTypeId.startsWith(EAnalysisTool.CODE_INSPECTOR.getReadableName())
				&& !findingTypeId.startsWith(EAnalysisTool.CODE_INSPECTOR.getReadableName() + "/Y_CHECK_");
	}
}
