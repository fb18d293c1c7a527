/*
 * Fills the import parameters of an ABAP source export function module from the system description
 * and the update mode. Subclasses supply the module name and the export history id. The base class
 * calls setImportParameters after it looks up the function and before it executes it. Values
 * written with setImportParameter must exist in the module, while the IfAvailable variants are
 * skipped when the module does not declare that parameter.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;

import eu.galriro.check.framework.abap.AbapUtils;

/**
 * Base class for executing an ABAP RFC function that exports the ABAP sources from an ABAP system.
 */
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/**
	 * Import parameter names of the export function module; each must match a name the module
	 * declares.
	 */
	private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";

	private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";

	private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";

	private static final String IMPORT_PARAMETER_SCI_VARIANT = "I_SCI_VARIANT";

	private static final String IMPORT_PARAMETER_SCI_USER = "I_SCI_USER";

	private static final String IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS = "I_SCI_INCLUDE_PATTERNS";

	private static final String IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS = "I_SCI_EXCLUDE_PATTERNS";

	private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";

	private static final String IMPORT_PARAMETER_INCLUDE_ENHANCMENTS = "I_INCLUDE_ENHANCMENTS";

	private static final String IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS = "I_INCLUDE_DDIC_OBJECTS";

	private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";

	private static final String IMPORT_PARAMETER_INCLUDE_MODIFICATIONS = "I_INCLUDE_MODIFICATIONS";

	private static final String IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS = "I_INCLUDE_ALL_PATHS";

	private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";

	private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";

	/**
	 * Sent to the module as I_EXPORT_CONFIG_ID.
	 */
	private final String exportHistoryId;

	/**
	 * Decides whether the export is full or incremental, whether Code Inspector runs and whether
	 * test coverage is added.
	 */
	private final EUpdateMode updateMode;

	public AbapExportRfcFunctionExecutorBase(String configurationId, String abapRfcFunctionModule,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		// The base class only stores the connection data here; the function itself is looked up
		// later, just before setImportParameters runs.
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	/**
	 * Sets the import parameter of the function module.
	 */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
		// Custom namespaces are upper-cased before they are sent.
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
				abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.isFullExport());

		// Code Inspector settings are sent only when the update mode enables it; the Ant include
		// and exclude patterns are converted by AbapUtils and sent only if the module declares
		// them.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);
			setImportParameterIfAvailable("I_SCI_INCLUDE_PATTERNS",
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameterIfAvailable("I_SCI_EXCLUDE_PATTERNS",
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}

		// Enhancements are always requested from modules that support the flag.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);

		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_MODIFICATIONS, abapSystemDescription.includeModifications);
		// Paths for all objects are sent only on a full export, e.g. with
		// includePathsForAllObjects true and an incremental mode the flag is false.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS,
				abapSystemDescription.includePathsForAllObjects && updateMode.isFullExport());

		// The DDIC flag is only set if available to support older FMs.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS, abapSystemDescription.includeDdicObjects);
		// Set unconditionally, so the module must declare this parameter.
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// The clear flag is sent only together with the add flag, and only when the description
		// reports coverage for this update mode.
		if (abapSystemDescription.isIncludeTestCoverage(updateMode)) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, true);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE,
					abapSystemDescription.clearTestCoverage);
		}
	}
}
