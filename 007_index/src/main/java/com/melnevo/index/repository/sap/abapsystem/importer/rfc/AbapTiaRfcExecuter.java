/*
 * Runs a test impact analysis function module whose name is /CQSE/TIA_ followed by a
 * caller-supplied suffix. The global SAP connection options come from the server option registry
 * under "sap.abap.global". The imports are the user name plus every name/value pair in the
 * optional map; the public constants name parameters that callers can put into that map. After
 * execution, getReturnMessage reads the string export E_RETURN_MESSAGE.
 */
package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for the ABAP Test Impact Analysis Importer.
 */
public class AbapTiaRfcExecuter extends AbapRfcFunctionExecuterBase {

	/**
	 * For example, the suffix "RUN" makes the function name "/CQSE/TIA_RUN".
	 */
	public static final String FUNCTION_NAME_TIA_PREFIX = "/CQSE/TIA_";

	public static final String IMPORT_PARAMETER_USER_NAME = "I_USER_NAME";
	public static final String IMPORT_PARAMETER_TEST_KEY = "I_TEST_KEY";
	public static final String IMPORT_PARAMETER_DURATION = "I_DURATION";
	public static final String IMPORT_PARAMETER_RESULT = "I_RESULT";
	public static final String IMPORT_PARAMETER_TEST_NAME = "I_TEST_NAME";
	public static final String IMPORT_PARAMETER_TEST_OUTPUT = "I_MESSAGE";

	public static final String IMPORT_PARAMETER_INCLUDED_NAMESPACES = "I_INCLUDED_NAMESPACES";
	public static final String IMPORT_PARAMETER_EXCLUDED_NAMESPACES = "I_EXCLUDED_NAMESPACES";

	public static final String IMPORT_PARAMETER_SKIP_REPORT = "I_SKIP_REPORT";

	public static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_MESSAGE";
	public static final String EXPORT_PARAMETER_LOG = "E_LOG";

	private final String sapUser;
	/**
	 * Each entry is set with the plain string setter, so each key must be a parameter declared by
	 * the module. The map must not be null.
	 */
	private final Map<String, String> optionalParameters;

	public AbapTiaRfcExecuter(String user, String functionPostfix, String sapConfigurationId,
							  AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex, Map<String, String> optionalParameters)
			throws StorageException {
		// A StorageException from the option lookup propagates out of the constructor, so no
		// executor is created.
		super(sapConfigurationId, FUNCTION_NAME_TIA_PREFIX + functionPostfix, abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		this.sapUser = user;
		this.optionalParameters = optionalParameters;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_USER_NAME, sapUser);

		// The entries are applied after the user name, so a map entry keyed I_USER_NAME would
		// replace the value set just above.
		for (Map.Entry<String, String> parameter : optionalParameters.entrySet()) {
			setImportParameter(parameter.getKey(), parameter.getValue());
		}
	}

	public String getReturnMessage() {
		return getStringExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
