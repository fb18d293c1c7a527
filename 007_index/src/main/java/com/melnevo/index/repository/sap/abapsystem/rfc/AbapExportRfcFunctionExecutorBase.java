/*
 * Fills the import parameters that export function modules share, taking them from the ABAP system
 * description, the export history id and the update mode. Subclasses name the function module, and
 * the base class calls setImportParameters after it has looked that module up and before it
 * executes it. Parameters set through setImportParameterIfAvailable are skipped when the module
 * does not declare them. The other parameters are set unconditionally.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;

/** Base class for all ABAP system communicators that export data */
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/**
	 * This parameter receives the export history id, not the configuration id.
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

	/** ID that uniquely identifies this export across several invocations. */
	private final String exportHistoryId;
	/**
	 * The update mode decides the full-export flag, whether code inspector parameters are sent,
	 * whether all paths are requested and whether test coverage is requested.
	 */
	private final EUpdateMode updateMode;

	/**
	 * Constructor
	 */
	public AbapExportRfcFunctionExecutorBase(String configurationId, String abapRfcFunctionModule,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		// The configuration id becomes the base class's connection name, so the JCo destination is
		// resolved under that id.
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);
		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
		// Custom namespaces are upper-cased before they are sent.
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
				abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.isFullExport());
		// The code inspector parameters are sent only when the update mode enables the code
		// inspector. Within this branch, the variant and user are always set, while the include
		// and exclude patterns are first converted from Ant-style lists and are set only if the
		// module declares them.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
			setImportParameterIfAvailable(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
					AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
		}
		// Whenever the module declares this parameter, enhancements are always requested.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_MODIFICATIONS,
				abapSystemDescription.includeModifications);
		// All paths are requested only when the description asks for them and the export is full.
		// For example, a true option combined with an incremental mode sends false.
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_PATHS_FOR_ALL_OBJECTS,
				abapSystemDescription.includePathsForAllObjects && updateMode.isFullExport());
		setImportParameterIfAvailable(IMPORT_PARAMETER_INCLUDE_DDIC_OBJECTS, abapSystemDescription.includeDdicObjects);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// Coverage is requested only when the description allows it for this update mode;
		// otherwise neither coverage parameter is set, so the clear flag is sent only together
		// with the add flag.
		if (abapSystemDescription.isIncludeTestCoverage(updateMode)) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, true);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}

}
