package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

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
 * This class serves as base class for all Melnevo RFC function modules.
 */
public abstract class AbapRfcFunctionExecuterBase {

	protected final AbapSystemDescription abapSystemDescription;
	private final GlobalSapSystemConnectionOption globalSapOption;
	private final String functionName;

	protected final String connectionName;

	/**
	 * Stays null until getDestinationAndSetJcoFunctionAndImportParameters runs, so the export
	 * getters and import setters must only be used after a call to executeRfcFunction.
	 */
	private JCoFunction function;

	/**
	 * Constructor.
	 */
	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName, AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * Returns the destination to connect to the AS ABAP System.
	 *
	 * @throws SapSystemCommunicationException if the provided option does not work.
	 */
	public JCoDestination getDestination() throws SapSystemCommunicationException {
		// Check the JCo library first, so a missing native library gives a clear message instead
		// of a failure deeper in the JCo calls.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			throw new SapSystemCommunicationException("SAP JCo library not loaded.");
		}

		// The data provider receives this connection's properties before the destination is looked
		// up by the same name; with the steps swapped, the lookup would see no or stale
		// properties.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName, abapSystemDescription, globalSapOption);
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			// The SolmeRioException cause is dropped here, so only the connection name reaches the
			// caller.
			throw new SapSystemCommunicationException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/**
	 * Calls the provided RFC function module.
	 *
	 * @throws SapSystemCommunicationException if the provided option does not work.
	 */
	public void executeRfcFunction() throws SapSystemCommunicationException {
		// The JCo connect timeout is set globally, and only when the configured logon timeout is
		// valid; otherwise whatever value was set before still applies.
		if (GlobalSapSystemConnectionOption.isLogonConnectionTimeoutValid(globalSapOption.abapSystemLogonTimeout)) {
			JCo.setProperty("jrfc.client_connect_timeout", String.valueOf(globalSapOption.abapSystemLogonTimeout));
		}

		// Destination, function and import parameters are all prepared before the call, because
		// the parameter list belongs to the fetched function.
		JCoDestination destination = getDestinationAndSetJcoFunctionAndImportParameters();

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new SapSystemCommunicationException(
					"Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Order matters: the destination is needed to fetch the function, and the function must exist
	 * before setImportParameters can write to it.
	 */
	private JCoDestination getDestinationAndSetJcoFunctionAndImportParameters()
			throws SapSystemCommunicationException {
		JCoDestination destination = getDestination();

		try {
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

	/**
	 * Returns the raw byte array export parameter from the called abap function.
	 */
	public byte[] getByteArrayExportParameter(String parameterName) {
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/**
	 * Returns the bool export parameter from the called abap function.
	 */
	public boolean getBooleanExportParameter(String parameterName) {
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/**
	 * Returns the string export parameter from the called abap function.
	 */
	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	/**
	 * Returns the int export parameter from the called abap function.
	 */
	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/**
	 * This methods allows the subclass to set the import parameters for the
	 * corresponding RFC function module.
	 */
	protected abstract void setImportParameters() throws SolmeRioException;

	/**
	 * Sets a string import parameter for the corresponding RFC function module.
	 */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Sets a byte array import parameter for the corresponding RFC function module.
	 */
	protected void setImportParameter(String name, byte[] value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Sets a boolean import parameter for the corresponding RFC function module.
	 */
	protected void setImportParameter(String name, boolean value) {
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/**
	 * Sets a boolean import parameter for the corresponding RFC function module if
	 * it exists.
	 * <p>
	 * Use this for optional features.
	 */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * Sets a string import parameter for the corresponding RFC function module if
	 * it exists.
	 * <p>
	 * Use this for optional features.
	 */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * Checks if the called RFC function has a specific import parameter.
	 */
	private boolean hasImportParameter(String name) {
		// Linear scan over the module's declared import parameters, so older module versions that
		// lack an optional parameter are skipped rather than failing.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
