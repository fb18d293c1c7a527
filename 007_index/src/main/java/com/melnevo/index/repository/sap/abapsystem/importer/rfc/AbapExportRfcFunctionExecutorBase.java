/*
 * Builds the shared import parameters for the export RFC function modules that subclasses name.
 * During executeRfcFunction, the base class looks up the function and then calls
 * setImportParameters, so every value below is written into that function's import list just
 * before it runs. Parameters set with setImportParameter must be declared by the module.
 * Parameters set with setImportParameterIfAvailable are skipped when the module lacks them. The
 * code inspector, path and test coverage parameters depend on the update mode given at
 * construction.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;

import org.solmerio.engine.abap.AbapUtils;

/**
 * This class is able to execute the export relevant RFC function modules
 * provided by the /CQSE namespace installed in an AS ABAP system.
 */
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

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
	 * Sent unchanged as I_EXPORT_CONFIG_ID on every call.
	 */
	private final String exportHistoryId;
	private final EUpdateMode updateMode;

	/**
	 * Consturctor.
	 */
	public AbapExportRfcFunctionExecutorBase(String configurationId,
	                                         String abapRfcFunctionModule, AbapSystemDescription abapSystemDescription,
	                                         GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId,
	                                         EUpdateMode updateMode) {
		// The configuration id becomes the JCo connection name, so executors built with the same
		// id share one destination entry.
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	/**
	 * Overrides that add their own parameters call this first, as the batch job scheduler does, so
	 * the shared set is always present.
	 */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE,
				abapSystemDescription.includeDefaultCustomNamespace);
		// The namespaces are upper-cased before sending, so "zfoo" goes out as "ZFOO". The field
		// must not be null here, since toUpperCase is called on it directly.
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
				abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.isFullExport());
		// When the code inspector is disabled, none of the four SCI parameters is set, and the
		// module sees its own defaults for them.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT,
					abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER,
					abapSystemDescription.codeInspectorVariantUser);
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}
		// Enhancements are always requested when the module declares the parameter; no description
		// setting turns them off.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_MODIFICATIONS,
				abapSystemDescription.includeModifications);
		// Paths are requested only for full exports. With includePathsForAllObjects true and an
		// incremental mode, the module receives false.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS,
				abapSystemDescription.includePathsForAllObjects && updateMode.isFullExport());
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS,
				abapSystemDescription.includeDdicObjects);
		// Unlike the DDIC flag above, this one is set unconditionally, so the called module must
		// declare I_INCLUDE_BW_OBJECTS or parameter setup fails.
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS,
				abapSystemDescription.includeBwObjects);
		// When coverage does not apply to this mode, neither coverage parameter is sent. When it
		// does, the add flag is always true and only the clear flag comes from the description.
		if (abapSystemDescription.isIncludeTestCoverage(updateMode)) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, true);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}
}
