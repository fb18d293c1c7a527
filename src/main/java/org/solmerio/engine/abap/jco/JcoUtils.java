package org.solmerio.engine.abap.jco;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for the SAP Java Connector (JCo). Callers check {@link JcoReflectionUtils#isJCoLibraryLoaded()}
 * before they use them.
 */
public class JcoUtils {

	/** The function module of the Melnevo connector that exports the ABAP code. */
	private static final String EXPORT_FUNCTION_MODULE = "/CQSE/GET_MELNEVO_EXPORT";

	/** The function modules of the Melnevo connector that run a full export asynchronously as a background job. */
	private static final List<String> ASYNCHRONOUS_EXPORT_FUNCTION_MODULES = List.of("/CQSE/SCHEDULE_BTC_TS_EXPORT",
			"/CQSE/GET_ASYNC_TS_EXP_RESULT");

	/** The first and last line of a certificate in PEM format. */
	private static final String PEM_BOUNDARY_LINE_PATTERN = "-----(BEGIN|END) [A-Z0-9 ]+-----";

	private JcoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the version of the loaded JCo library (e.g. "3.1.9 (2024-04-02) ..."). */
	public static String getJcoVersion() {
		return JcoReflectionUtils.getJcoVersion()
				.orElseThrow(() -> new IllegalStateException("SAP JCo library not loaded"));
	}

	/**
	 * Puts a Base64 encoded certificate (e.g. the content of a PEM *.crt file) on a single line, as JCo expects it
	 * in its X.509 logon property: drops the BEGIN and END lines of the PEM format and all whitespace.
	 */
	public static String formatCertificateInSingleLine(String certificate) {
		return certificate.replaceAll(PEM_BOUNDARY_LINE_PATTERN, "").replaceAll("\\s", "");
	}

	/** Returns the JCo destination of the given name, whose properties the registered data provider supplies. */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			throw new SolmeRioException("Cannot get JCo destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/** Returns a new function object of the given function module of the destination's ABAP system. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		JCoFunction function;
		try {
			function = destination.getRepository().getFunction(functionName);
		} catch (JCoException e) {
			throw new SolmeRioException("Cannot access function module " + functionName + " of JCo destination "
					+ destination.getDestinationName() + ": " + e.getMessage(), e);
		}
		if (function == null) {
			throw new SolmeRioException("Function module " + functionName + " not found in the SAP system of JCo "
					+ "destination " + destination.getDestinationName());
		}
		return function;
	}

	/**
	 * Checks that the SAP system of the given destination holds the function modules of the Melnevo connector: the
	 * export, and, if full synchronizations run asynchronously, those that schedule and fetch the background export.
	 *
	 * @return a message naming the missing function modules, or null if all are there.
	 * @throws SolmeRioException if the SAP system cannot be accessed.
	 */
	public static String validateMelnevoConnectorIsAvailableOnSapSystem(String destinationName,
			boolean executeFullSynchronizationAsynchronously) throws SolmeRioException {
		List<String> requiredFunctionModules = new ArrayList<>();
		requiredFunctionModules.add(EXPORT_FUNCTION_MODULE);
		if (executeFullSynchronizationAsynchronously) {
			requiredFunctionModules.addAll(ASYNCHRONOUS_EXPORT_FUNCTION_MODULES);
		}

		JCoDestination destination = getJcoDestination(destinationName);
		List<String> missingFunctionModules = new ArrayList<>();
		try {
			JCoRepository repository = destination.getRepository();
			for (String functionModule : requiredFunctionModules) {
				if (repository.getFunction(functionModule) == null) {
					missingFunctionModules.add(functionModule);
				}
			}
		} catch (JCoException e) {
			throw new SolmeRioException("Cannot access SAP system of JCo destination " + destinationName + ": "
					+ e.getMessage(), e);
		}

		if (missingFunctionModules.isEmpty()) {
			return null;
		}
		return "The Melnevo connector is not (completely) installed in the SAP system: function module(s) "
				+ String.join(", ", missingFunctionModules) + " not found.";
	}
}
