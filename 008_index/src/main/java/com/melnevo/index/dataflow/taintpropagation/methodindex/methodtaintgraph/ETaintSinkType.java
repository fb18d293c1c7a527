package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specifies the different types of taint sinks. For each of these sinks a different {@link EFindingEnablement} can
 * be set.
 */
@IndexValueClass
public enum ETaintSinkType {

	/**
	 * A data value is read from user input and passed to a critical statement that accepts filenames for client-side
	 * file access.
	 */
	USER_FILE("Potential Directory Traversal on Client", EFindingEnablement.OFF,
			"Directory traversal with `%(sourceVariableName)` propagating to `%(sinkVariableName)` at %(sinkShortLocation)"
					+ ".",
			"A data value is read from user input and passed to a critical statement that accepts filenames for "
					+ "client-side file access.\n\n" + AbapSecurityFindingDescriptionLinks.DIRECTORY_TRAVERSAL_LINK),

	/**
	 * A data value is read from user input and passed to a critical statement that accepts filenames for server-side
	 * file access.
	 */
	SERVER_FILE("Potential Directory Traversal on Server", EFindingEnablement.RED,
			"Directory traversal with `%(sourceVariableName)` propagating to `%(sinkVariableName)` at %(sinkShortLocation)"
					+ ".",
			"A data value is read from user input and passed to a critical statement that accepts filenames for "
					+ "server-side file access.\n\n" + AbapSecurityFindingDescriptionLinks.DIRECTORY_TRAVERSAL_LINK),

	/**
	 * A data value is read from user input and passed to a statement that executes OS commands.
	 */
	OS_COMMAND("Potential OS Command Injection", EFindingEnablement.RED,
			"Execution of OS command: `%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation)" +
					".",
			"A data value is read from user input and passed to a statement that executes OS commands.\n\n"
					+ AbapSecurityFindingDescriptionLinks.SYSTEM_COMMAND_INJECTION_LINK),

	/**
	 * A data value is read from user input and dynamically influences a statement that executes SQL queries.
	 */
	SQL_INJECTION("Potential Open SQL/ABAP SQL Injection", EFindingEnablement.RED,
			"SQL injection from `%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and dynamically influences a statement that executes SQL queries.\n\n"
					+ AbapSecurityFindingDescriptionLinks.SQL_INJECTION_LINK),

	/**
	 * A data value is read from user input and passed to a statement that executes SQL queries.
	 */
	USER_DEPENDENT_DB_ACCESS("User Input in Database Query", EFindingEnablement.OFF,
			"DB access influenced by user: `%(sourceVariableName)` to `%(sinkVariableName)` at %(sinkShortLocation)" +
					".",
			"A data value is read from user input and passed to a statement that executes SQL queries."),

	/**
	 * A data value is read from user input and passed to any other critical statement.
	 */
	OTHER("User Input in critical Statement", EFindingEnablement.OFF,
			"Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation).",
			"A data value is read from user input and passed to a critical statement.\n\n"
					+ AbapSecurityFindingDescriptionLinks.GENERAL_SECURITY_LINK),

	/**
	 * A data value is read from user input and determines names of executed modules.
	 */
	GENERIC_MODULE_EXECUTION("User Input in Dynamic Call", EFindingEnablement.RED,
			"Tainted parameter `%(sourceVariableName)` reaches variable `%(sinkVariableName)` in sink at %(sinkShortLocation)"
					+ ".",
			"A data value is read from user input and determines names of executed modules.\n\n"
					+ AbapSecurityFindingDescriptionLinks.DYNAMIC_CALLS_LINK),

	/**
	 * A data value is read from user input and used to generate executable ABAP code.
	 */
	ABAP_COMMAND_INJECTION("Potential ABAP Command Injection",
			EFindingEnablement.RED,
			"ABAP command injection: `%(sourceVariableName)` reaching `%(sinkVariableName)` at %(sinkShortLocation).",
			"A data value is read from user input and used to generate executable ABAP code.\n\n"
					+ AbapSecurityFindingDescriptionLinks.ABAP_COMMAND_INJECTION_LINK);

	/**
	 * All four values are fixed per constant by the constructor below and never change, so every
	 * finding of one sink type shares its group name, default enablement, message template and
	 * description.
	 */
	private final String findingGroupName;
	private final EFindingEnablement findingEnablement;
	private final String findingDescription;

	/**
	 * Template for the finding message. Uses the "%(placeholder)" syntax for placeholders.
	 */
	private final String findingMessageTemplate;

	/**
	 * The argument order is group name, enablement, message template, description; the template
	 * comes before the description, so swapping the last two strings in a constant would still
	 * compile but show the wrong text.
	 */
	ETaintSinkType(String findingGroupName, EFindingEnablement findingEnablement, String findingMessageTemplate,
				   String findingDescription) {
		this.findingGroupName = findingGroupName;
		this.findingEnablement = findingEnablement;
		this.findingMessageTemplate = findingMessageTemplate;
		this.findingDescription = findingDescription;
	}

	/**
	 * Gets the finding group name for this taint sink type.
	 */
	public String getFindingGroupName() {
		return findingGroupName;
	}

	/**
	 * Gets the {@link EFindingEnablement} which states in which status a finding for this taint sink type should be
	 * uploaded per default.
	 */
	public EFindingEnablement getFindingEnablement() {
		return findingEnablement;
	}

	/**
	 * Gets the finding message template.
	 */
	public String getFindingMessageTemplate() {
		return findingMessageTemplate;
	}

	/**
	 * Gets the finding group description for this taint sink type.
	 */
	public String getFindingDescription() {
		return findingDescription;
	}

}
