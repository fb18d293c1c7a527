package org.solmerio.engine.abap.adt;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Creates the URLs under which the ABAP Development Tools (ADT) for Eclipse open a repository object of an SAP
 * system: {@code adt://<system id>/sap/bc/adt/<resource path>}, for source objects with a
 * {@code #start=<line>,<column>} fragment that places the cursor. The system id is kept as given; object names are lower-cased and URL-encoded, so
 * that namespaces such as {@code /ABC/} become {@code %2fabc%2f}.
 */
public final class AdtResourceUrls {

	/** The scheme of ADT links. */
	private static final String ADT_SCHEME = "adt://";

	/** The path below which the ADT resources of a system lie. */
	private static final String ADT_BASE_PATH = "/sap/bc/adt/";

	/** The sub-resource of a source object that holds its main source. */
	private static final String MAIN_SOURCE = "/source/main";

	private AdtResourceUrls() {
		throw new UnsupportedOperationException("Utility class");
	}

	/** Returns the URL of a DDIC domain. */
	public static URI createDdicDomainUrl(String sapSystemId, String domainName) {
		return createUrl(sapSystemId, "ddic/domains/" + encode(domainName));
	}

	/** Returns the URL of a DDIC data element. */
	public static URI createDdicDataElementUrl(String sapSystemId, String dataElementName) {
		return createUrl(sapSystemId, "ddic/dataelements/" + encode(dataElementName));
	}

	/** Returns the URL of a DDIC table type. */
	public static URI createDdicTableTypeUrl(String sapSystemId, String tableTypeName) {
		return createUrl(sapSystemId, "ddic/tabletypes/" + encode(tableTypeName));
	}

	/** Returns the URL of a DDIC database table. */
	public static URI createDdicTableUrl(String sapSystemId, String tableName) {
		return createUrl(sapSystemId, "ddic/tables/" + encode(tableName));
	}

	/** Returns the URL of a DDIC structure. */
	public static URI createDdicStructureUrl(String sapSystemId, String structureName) {
		return createUrl(sapSystemId, "ddic/structures/" + encode(structureName));
	}

	/** Returns the URL of a DDIC view. */
	public static URI createDdicViewUrl(String sapSystemId, String viewName) {
		return createUrl(sapSystemId, "ddic/views/" + encode(viewName));
	}

	/** Returns the URL of a DDIC type group. */
	public static URI createDdicTypeGroupUrl(String sapSystemId, String typeGroupName) {
		return createUrl(sapSystemId, "ddic/typegroups/" + encode(typeGroupName));
	}

	/** Returns the URL of the main source of a class, with the cursor at the given position. */
	public static URI createClassUrl(String sapSystemId, String className, int line, int column) {
		return createSourceUrl(sapSystemId, "oo/classes/" + encode(className), line, column);
	}

	/** Returns the URL of the source of an interface, with the cursor at the given position. */
	public static URI createInterfaceUrl(String sapSystemId, String interfaceName, int line, int column) {
		return createSourceUrl(sapSystemId, "oo/interfaces/" + encode(interfaceName), line, column);
	}

	/** Returns the URL of an enhancement implementation. */
	public static URI createEnhancementUrl(String sapSystemId, String enhancementName) {
		return createUrl(sapSystemId, "enhancements/enhoxhh/" + encode(enhancementName));
	}

	/** Returns the URL of a CDS behavior definition. */
	public static URI createCdsBehaviorDefinitionUrl(String sapSystemId, String behaviorDefinitionName) {
		return createUrl(sapSystemId, "bo/behaviordefinitions/" + encode(behaviorDefinitionName));
	}

	/** Returns the URL of a CDS role (access control) definition. */
	public static URI createCdsRoleDefinitionEntityUrl(String sapSystemId, String roleDefinitionName) {
		return createUrl(sapSystemId, "acm/dcl/sources/" + encode(roleDefinitionName));
	}

	/** Returns the URL of a CDS view (data definition). */
	public static URI createCdsViewUrl(String sapSystemId, String viewName) {
		return createUrl(sapSystemId, "ddic/ddl/sources/" + encode(viewName));
	}

	/** Returns the URL of a CDS service definition. */
	public static URI createCdsServiceDefinitionUrl(String sapSystemId, String serviceDefinitionName) {
		return createUrl(sapSystemId, "ddic/srvd/sources/" + encode(serviceDefinitionName));
	}

	/** Returns the URL of the source of an executable program, with the cursor at the given position. */
	public static URI createProgramUrl(String sapSystemId, String programName, int line, int column) {
		return createSourceUrl(sapSystemId, "programs/programs/" + encode(programName), line, column);
	}

	/** Returns the URL of the source of a program include, with the cursor at the given position. */
	public static URI createProgramIncludeUrl(String sapSystemId, String includeName, int line, int column) {
		return createSourceUrl(sapSystemId, "programs/includes/" + encode(includeName), line, column);
	}

	/** Returns the URL of the source of an include of a function group, with the cursor at the given position. */
	public static URI createFunctionGroupIncludeUrl(String sapSystemId, String functionGroupName,
			String includeName, int line, int column) {
		return createSourceUrl(sapSystemId,
				"functions/groups/" + encode(functionGroupName) + "/includes/" + encode(includeName), line, column);
	}

	/** Returns the URL of the source of a function module, with the cursor at the given position. */
	public static URI createFunctionModuleUrl(String sapSystemId, String functionGroupName,
			String functionModuleName, int line, int column) {
		return createSourceUrl(sapSystemId,
				"functions/groups/" + encode(functionGroupName) + "/fmodules/" + encode(functionModuleName), line,
				column);
	}

	/** Returns the URL of the main source of the given object, with the cursor at the given position. */
	private static URI createSourceUrl(String sapSystemId, String objectPath, int line, int column) {
		return URI.create(ADT_SCHEME + URLEncoder.encode(sapSystemId, StandardCharsets.UTF_8) + ADT_BASE_PATH + objectPath + MAIN_SOURCE + "#start="
				+ line + "," + column);
	}

	/** Returns the URL of the given object. */
	private static URI createUrl(String sapSystemId, String objectPath) {
		return URI.create(ADT_SCHEME + URLEncoder.encode(sapSystemId, StandardCharsets.UTF_8) + ADT_BASE_PATH + objectPath);
	}

	/** Lower-cases and URL-encodes a name for use as a path segment. */
	private static String encode(String name) {
		return URLEncoder.encode(name.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8).replace("+", "%20")
				.replace("%2F", "%2f");
	}
}
