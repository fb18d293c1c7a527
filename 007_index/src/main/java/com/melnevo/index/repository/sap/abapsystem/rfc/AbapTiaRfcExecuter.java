package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** Executes TIA RFC functions. */
public class AbapTiaRfcExecuter extends AbapRfcFunctionExecuterBase {

	/** RFC function name prefix. */
	public static final String FUNCTION_NAME_TIA_PREFIX = "/CQSE/TIA_";

	/** I_ parameter for SAP user. */
	public static final String IMPORT_PARAMETER_USER_NAME = "I_USER_NAME";

	/** I_ parameter for test key. */
	public static final String IMPORT_PARAMETER_TEST_KEY = "I_TEST_KEY";

	/** I_ parameter for test duration. */
	public static final String IMPORT_PARAMETER_DURATION = "I_DURATION";

	/** I_ parameter for test result. */
	public static final String IMPORT_PARAMETER_RESULT = "I_RESULT";

	/** I_ parameter for test name. */
	public static final String IMPORT_PARAMETER_TEST_NAME = "I_TEST_NAME";

	/** I_ parameter for test output. */
	public static final String IMPORT_PARAMETER_TEST_OUTPUT = "I_MESSAGE";

	/** I_ parameter for included namespaces. */
	public static final String IMPORT_PARAMETER_INCLUDED_NAMESPACES = "I_INCLUDED_NAMESPACES";

	/** I_ parameter for excluded namespaces. */
	public static final String IMPORT_PARAMETER_EXCLUDED_NAMESPACES = "I_EXCLUDED_NAMESPACES";

	/** I_ parameter for skipping report generation. */
	public static final String IMPORT_PARAMETER_SKIP_REPORT = "I_SKIP_REPORT";

	/** E_ parameter for return message. */
	public static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_MESSAGE";

	/** E_ parameter for log message. */
	public static final String EXPORT_PARAMETER_LOG = "E_LOG";

	/** SAP user name. */
	private final String sapUser;

	/** Optional function parameters. */
	private final Map<String, String> optionalParameters;

	/** Constructor */
	public AbapTiaRfcExecuter(String user, String functionPostfix, String sapConfigurationId,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex,
			Map<String, String> optionalParameters) throws StorageException {
		// The function module name is the TIA prefix plus the postfix, and global connection
		// options are read from server options at construction, which may throw StorageException.
		super(sapConfigurationId, FUNCTION_NAME_TIA_PREFIX + functionPostfix, abapSystemDescription,
				ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, serverOptionIndex));
		sapUser = user;
		this.optionalParameters = optionalParameters;
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() {
		// The user is always set; optional parameters follow, so an optional entry with the same
		// key overrides it.
		setImportParameter(IMPORT_PARAMETER_USER_NAME, sapUser);
		for (Map.Entry<String, String> parameter : optionalParameters.entrySet()) {
			// Keys are sent as given; every key must exist on the module or setting it fails.
			setImportParameter(parameter.getKey(), parameter.getValue());
		}
	}

	/** Returns the returned message from TIA */
	public String getReturnMessage() {
		// Valid only after executeRfcFunction has run.
		return getStringExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}

}
