package com.melnevo.core.analysis.configuration.model;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This enum represents the different connector types that can be used in Melnevo. Different connector types group
 * different types of connections depending on their use case.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EConnectorType {

	/**
	 * System Type, e.g. Java, Simulink, etc. connectors.
	 */
	SYSTEM_TYPE("General System Types", ESystemType.class),

	/**
	 * Repository Connector for connecting Melnevo to a variety of source code repositories.
	 */
	SOURCE_CODE_REPOSITORY("Source Code Repository", ERepositoryConnector.class),

	/**
	 * An issue tracker connector.
	 */
	ISSUE_TRACKER("Issue Tracker", EIssueTracker.class),

	/**
	 * The requirements management tool connector.
	 */
	REQUIREMENTS_MANAGEMENT_TOOL("Requirements Management Tool", ERequirementsManagementTool.class),

	/**
	 * The software composition analysis tool connector.
	 */
	SOFTWARE_COMPOSITION_ANALYSIS_TOOL("Software Composition Analysis Tool", ESoftwareCompositionAnalysisTool.class);

	/**
	 * The display name.
	 */
	public final String displayName;

	/**
	 * The connector enum class.
	 */
	public final Class<? extends IConnectorEnum<?>> connectorEnumClass;

	/**
	 * The connector types allowed for project use.
	 */
	private static final EnumSet<EConnectorType> ALLOWED_CONNECTOR_TYPES_FOR_PROJECT_USE = EnumSet
			.complementOf(EnumSet.of(SYSTEM_TYPE));

	/** Constructor */
	EConnectorType(String name, Class<? extends IConnectorEnum<?>> connectorEnumClass) {
		// Each constant is paired with the enum class that lists its concrete connectors.
		this.displayName = name;
		this.connectorEnumClass = connectorEnumClass;
	}

	/**
	 * Returns all connector types that are allowed for project use.
	 */
	public static Collection<EConnectorType> getAllowedConnectorTypes() {
		// The copy is returned so callers can't change the shared static set.
		return ImmutableSet.copyOf(ALLOWED_CONNECTOR_TYPES_FOR_PROJECT_USE);
	}
}
