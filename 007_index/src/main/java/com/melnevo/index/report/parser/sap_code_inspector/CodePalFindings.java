/*
 * Recognizes Code Inspector entries produced by code pal checks and converts them into line
 * findings with a traffic-light assessment. CodeInspectorJsonParser first asks
 * canHandleCodeInspectorCheckId and only then calls createFindingForCodePalSciEntry, which asserts
 * the same condition. That method drops the profile message by returning null and otherwise
 * records the check id both as finding type id and as a finding property.
 */
package com.melnevo.index.report.parser.sap_code_inspector;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class CodePalFindings {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Check ids of the known code pal findings. */
	public static final Set<String> KNOWN_CODE_PAL_FINDING_IDS = Set.of("Y_CHECK_BOOLEAN_INPUT_PARAM",
			"Y_CHECK_BRANCH_COVERAGE", "Y_CHECK_CALL_METHOD_USAGE", "Y_CHECK_CHAIN_DECL_USAGE",
			"Y_CHECK_CHECK_IN_LOOP", "Y_CHECK_CHECK_STMNT_POSITION", "Y_CHECK_COLLECT", "Y_CHECK_COMMENT_POSITION",
			"Y_CHECK_COMMENT_TYPE", "Y_CHECK_COMMENT_USAGE", "Y_CHECK_CONSTANTS_INTERFACE", "Y_CHECK_CX_ROOT_USAGE",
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

	/** Check id of the code pal profile message, which is ignored. */
	private static final String PROFILE_MESSAGE_CHECK_ID = "Y_CHECK_PROFILE_MESSAGE";
	/** Message type for SCI findings indicating an error. */
	private static final String SCI_ERROR_MESSAGE_TYPE = "E";
	private static final String CODE_PAL_ID_FINDING_PROPERTY_NAME = "Code Pal Id";

	/**
	 * Matching is exact and case-sensitive. The profile message id counts as handled, so it is
	 * routed here and filtered out later instead of becoming an ordinary Code Inspector finding.
	 */
	static boolean canHandleCodeInspectorCheckId(String id) {
		if (id.equals(PROFILE_MESSAGE_CHECK_ID)) {
			return true;
		}
		// The set is built with Set.of, which is immutable and rejects duplicate ids when the
		// class is initialized, so repeating an id in that list makes class loading fail.
		return KNOWN_CODE_PAL_FINDING_IDS.contains(id);
	}

	public static @Nullable DetachedFinding createFindingForCodePalSciEntry(String uniformPath,
			CodeInspectorData dataEntry) {
		// The code pal check id is carried in the object type name field of the entry.
		String codePalCheckId = dataEntry.getObjectTypeName();
		// Callers are expected to have checked canHandleCodeInspectorCheckId before calling;
		// passing any other id breaks this assertion.
		CCSMAssert.isTrue(canHandleCodeInspectorCheckId(codePalCheckId),
				"SCI check id " + dataEntry.getObjectTypeName() + " is not known as code pal check id.");

		String message = dataEntry.getMessage();
		if (codePalCheckId.equals(PROFILE_MESSAGE_CHECK_ID)) {
			LOGGER.info("Ignoring code pal check " + PROFILE_MESSAGE_CHECK_ID + ". Message: " + message);
			// Returning null tells the caller to add no finding for this entry.
			return null;
		}

		String messageType = dataEntry.getMessageType();
		ETrafficLightColor findingAssessment;
		// Only message type "E" is rated red; any other message type becomes yellow.
		if (messageType.equals(SCI_ERROR_MESSAGE_TYPE)) {
			findingAssessment = ETrafficLightColor.RED;
		} else {
			findingAssessment = ETrafficLightColor.YELLOW;
		}

		int startLine = dataEntry.getStartLine();
		// The check id doubles as the finding type id, and the tool name "Code Inspector" matches
		// the one used for the parser's other findings.
		DetachedFinding finding = FindingCollectingReportParserBase.createLineFinding(startLine, uniformPath,
				codePalCheckId, "Code Inspector", message);
		finding.setAssessment(findingAssessment);
		// The id is also stored as a property, so it is shown on the finding next to its
		// assessment.
		finding.setProperty(CODE_PAL_ID_FINDING_PROPERTY_NAME, codePalCheckId);
		return finding;
	}

}
