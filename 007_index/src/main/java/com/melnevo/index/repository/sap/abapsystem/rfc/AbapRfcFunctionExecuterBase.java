package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for all classes that execute RFC function modules.
 */
public abstract class AbapRfcFunctionExecuterBase {

	/** ABAP system description option. */
	protected final AbapSystemDescription abapSystemDescription;

	/** Global SAP connection options. */
	private final GlobalSapSystemConnectionOption globalSapOption;

	/**
	 * JCO Function; null until getDestinationAndSetJcoFunctionAndImportParameters was
	 * called.
	 */
	private JCoFunction function;

	/** Name of the function to be executed. */
	private final String functionName;

	/** Name of the SAP JCO connection. */
	protected final String connectionName;

	/** Constructor */
	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * Returns the JCo destination that can be used to invoke function modules.
	 */
	public JCoDestination getDestination() throws SapSystemCommunicationException {
		// Fails early with a clear message when the JCo library is missing, instead of failing on
		// first class use.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			throw new SapSystemCommunicationException("SAP JCo library not loaded.");
		}

		// Destination properties are refreshed from the current description on every call, so
		// configuration changes take effect before the lookup by name.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName,
				abapSystemDescription, globalSapOption);
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			// The cause is dropped here; only the connection name reaches the caller.
			throw new SapSystemCommunicationException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/**
	 * Executes the RFC function module.
	 */
	public void executeRfcFunction() throws SapSystemCommunicationException {
		// Applies the connection-specific logon timeout if it lies within the valid range.
		if (globalSapOption.abapSystemLogonTimeout >= 1 && globalSapOption.abapSystemLogonTimeout <= 3600) {
			// The property is global to JCo, so it also applies to other connections until
			// changed; values outside 1 to 3600 leave the previous setting in place.
			JCo.setProperty("jrfc.client_connect_timeout", String.valueOf(globalSapOption.abapSystemLogonTimeout));
		}
		// This must run before execute, because it assigns the function that export getters and
		// parameter setters use.
		JCoDestination destination = getDestinationAndSetJcoFunctionAndImportParameters();

		try {
			function.execute(destination);

		} catch (JCoException e) {
			throw new SapSystemCommunicationException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	private JCoDestination getDestinationAndSetJcoFunctionAndImportParameters() throws SapSystemCommunicationException {
		JCoDestination destination = getDestination();

		try {
			// A new function object is fetched on each execution, so export values from an earlier
			// call are replaced.
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException("Error when accessing RFC function", e);
		}

		try {
			setImportParameters();
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException(
					"Error while initializing parameters for RFC function call " + function.getName(), e);
		}
		return destination;
	}

	/** Returns a field from the export parameter lists with the given name. */
	public byte[] getByteArrayExportParameter(String parameterName) {
		// Export getters require a prior executeRfcFunction; before that, function is null.
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/** Returns a field from the export parameter lists with the given name. */
	public boolean getBooleanExportParameter(String parameterName) {
		// The ABAP flag is a single character converted via AbapUtils.toBoolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/** Returns a field from the export parameter lists with the given name. */
	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	/** Returns a field from the export parameter lists with the given name. */
	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/** Sets all input parameters of the executed function module. */
	protected abstract void setImportParameters() throws SolmeRioException;

	/** Sets the given input parameter. */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/** Sets the given input parameter. */
	protected void setImportParameter(String name, byte[] value) {
		function.getImportParameterList().setValue(name, value);
	}

	/** Sets the given input parameter. */
	protected void setImportParameter(String name, boolean value) {
		// Java booleans are converted to the ABAP flag representation before sending.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/** Set import parameter if available. */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Set import parameter if available. */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Returns whether the parameter exists. */
	private boolean hasImportParameter(String name) {
		// Linear search over the import list; only called during parameter setup, where the
		// function is already set.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
