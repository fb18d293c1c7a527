/*
 * Lists the kinds of sink a tainted value can reach, and each kind carries a short message
 * template and a longer description for the finding it produces. The templates contain the
 * placeholders %(sourceVariableName), %(sinkVariableName) and %(sinkShortLocation), which the
 * caller of getFindingMessageTemplate fills in. Every description except the one for
 * USER_DEPENDENT_DB_ACCESS ends with a help-link sentence from
 * AbapSecurityFindingDescriptionLinks.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public enum ETaintSinkType {

	/**
	 * The type is registered with Kryo, whose default enum serializer stores ordinals, so existing
	 * constants must keep their order and new ones belong at the end.
	 */
	FILENAME(
			"Directory traversal with `%(sourceVariableName)` propagating to `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and passed to a critical statement that accepts filenames.\n\n"
					+ AbapSecurityFindingDescriptionLinks.DIRECTORY_TRAVERSAL_LINK
	),
	OS_COMMAND(
			"Execution of OS command: " + "`%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and passed to a statement that executes OS commands.\n\n"
					+ AbapSecurityFindingDescriptionLinks.SYSTEM_COMMAND_INJECTION_LINK
	),
	SQL_INJECTION(
			"SQL injection from `%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and dynamically influences a statement that executes SQL queries.\n\n"
					+ AbapSecurityFindingDescriptionLinks.SQL_INJECTION_LINK
	),
	USER_DEPENDENT_DB_ACCESS(
			"DB access influenced by user: " + "`%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and passed to a statement that executes SQL queries."
	),
	OTHER(
			"Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation).",
			"A data value is read from user input and passed to a critical statement.\n\n"
					+ AbapSecurityFindingDescriptionLinks.GENERAL_SECURITY_LINK
	),
	/**
	 * Uses the same message template as OTHER and differs from it only in its description, so
	 * findings of the two kinds show identical short messages.
	 */
	GENERIC_MODULE_EXECUTION(
			"Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation).",
			"A data value is read from user input and determines names of executed modules.\n\n"
					+ AbapSecurityFindingDescriptionLinks.DYNAMIC_CALLS_LINK
	),
	ABAP_COMMAND_INJECTION(
			"ABAP command injection: " + "`%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and used to generate executable ABAP code.\n\n"
					+ AbapSecurityFindingDescriptionLinks.ABAP_COMMAND_INJECTION_LINK
	);

	private final String findingDescription;
	private final String findingMessageTemplate;

	/**
	 * The template comes first and the description second, the reverse of the order in which the
	 * fields are declared, so arguments must be passed in this order.
	 */
	ETaintSinkType(String findingMessageTemplate, String findingDescription) {
		this.findingMessageTemplate = findingMessageTemplate;
		this.findingDescription = findingDescription;
	}

	public String getFindingMessageTemplate() {
		return findingMessageTemplate;
	}

	public String getFindingDescription() {
		return findingDescription;
	}
}
