package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import eu.galriro.check.framework.abap.AbapUtils;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class which is responsible to call a RFC function on an ABAP system
 */
public abstract class AbapRfcFunctionExecuterBase {

	/** All information that are needed to connect to an ABAP system. */
	protected final AbapSystemDescription abapSystemDescription;

	/** All information that are globally set inside the GlobalSapSystemConnectionOption. */
	private final GlobalSapSystemConnectionOption globalSapOption;

	/**
	 * Access to the JCO function module on the SAP system. Is initialized by
	 * {@link #getDestinationAndSetJcoFunctionAndImportParameters()}.
	 */
	private JCoFunction function;

	/** Contains the name of the SAP RFC function. */
	private final String functionName;

	/** The id of the SAP system configuration */
	protected final String connectionName;

	/**
	 * @param connectionName
	 *            used to create the destination in JCO
	 * @param functionName
	 *            of the SAP RFC function
	 * @param abapSystemDescription
	 *            the parameters for connecting a system
	 * @param globalSapOption
	 *            the global SAP connection options
	 */
	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * Returns the destination containing the connection data to an SAP system.
	 */
	public JCoDestination getDestination() throws SapSystemCommunicationException {
		// Checked first, so a missing JCo library gives a clear error instead of failing inside
		// JCo.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			throw new SapSystemCommunicationException("SAP JCo library not loaded.");
		}

		// Properties are registered under connectionName before the lookup, so the destination
		// reflects the current system description.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName,
				abapSystemDescription, globalSapOption);

		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			// The underlying SolmeRioException is not attached as cause; only the connection name is
			// reported.
			throw new SapSystemCommunicationException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/**
	 * Executes the RFC function on the SAP system. If the call fails, an {@link SapSystemCommunicationException} is
	 * thrown.
	 */
	public void executeRfcFunction() throws SapSystemCommunicationException {
		// The JCo property is global, so an invalid timeout leaves whatever value was set before.
		if (GlobalSapSystemConnectionOption.isLogonConnectionTimeoutValid(globalSapOption.abapSystemLogonTimeout)) {
			JCo.setProperty("jrfc.client_connect_timeout", String.valueOf(globalSapOption.abapSystemLogonTimeout));
		}

		// Also assigns function, which the catch block and every export getter rely on.
		JCoDestination destination = getDestinationAndSetJcoFunctionAndImportParameters();
		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new SapSystemCommunicationException(
					"Error during executing ABAP function " + function.getName(), e);
		}
	}

	/** Retrieves the destination, looks up the RFC function and sets its import parameters. */
	private JCoDestination getDestinationAndSetJcoFunctionAndImportParameters() throws SapSystemCommunicationException {
		JCoDestination destination = getDestination();
		try {
			// Must precede setImportParameters, whose setters all read function.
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

	/** Returns the export parameter with the given name as byte array. */
	public byte[] getByteArrayExportParameter(String parameterName) {
		// Export getters are only meaningful after executeRfcFunction; before it function is null.
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/** Returns the export parameter with the given name as boolean. */
	public boolean getBooleanExportParameter(String parameterName) {
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/** Returns the export parameter with the given name as string. */
	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	/** Returns the export parameter with the given name as int. */
	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/**
	 * Sets the import parameters for the RFC call.
	 */
	protected abstract void setImportParameters() throws SolmeRioException;

	/** Convenience method for setting a string */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/** Convenience method for setting a byte array */
	protected void setImportParameter(String name, byte[] value) {
		function.getImportParameterList().setValue(name, value);
	}

	/** Convenience method for setting a boolean */
	protected void setImportParameter(String name, boolean value) {
		// Converted to ABAP's character boolean before sending.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/**
	 * Convenience method for setting a boolean only if the function module has this import parameter.
	 */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * Convenience method for setting a string only if the function module has this import parameter.
	 */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Checks if there is an import parameter available. */
	private boolean hasImportParameter(String name) {
		// Linear scan per lookup; parameter lists are small and each name is checked at most once
		// per call.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
