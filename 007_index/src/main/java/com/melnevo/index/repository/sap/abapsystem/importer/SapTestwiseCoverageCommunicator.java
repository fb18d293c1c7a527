/*
 * Drives test-wise coverage recording for one SAP user through remote function calls to an ABAP
 * TIA program, choosing the function by a postfix such as START_REC, END_REC or GET_REPORT. The
 * constructor resolves the project's single SAP configuration ID, the connection description and
 * the include and exclude namespaces. It fails an assertion if the project maps to more or fewer
 * than one ID, or if no description exists. Every call goes through executeAbapTiaFunction, which
 * builds a new executer each time and wraps communication failures in SolmeRioException.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.AbapTiaRfcExecuter;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;
import com.melnevo.index.testimpact.ManualSapTestInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Communicates with the installed TIA report program in
 * sap for updating the code coverage for a given user.
 */
public class SapTestwiseCoverageCommunicator {

	/**
	 * Message when complete coverage report has not been yet generated.
	 */
	public static final String MESSAGE_COVERAGE_REPORT_NOT_GENERATED_YET = "Coverage report not yet generated.";

	private final String sapUser;

	private final String sapConfigurationId;

	private final ServerOptionIndex serverOptionIndex;

	private final AbapSystemDescription abapSystemDescription;

	/**
	 * Set by inferIncludedNamespaces. It holds either the project's include patterns or the
	 * connector's custom namespaces, plus Y and Z when the default custom namespace is enabled.
	 */
	private Collection<String> includedNamespaces;

	private Collection<String> excludedNamespaces;

	public SapTestwiseCoverageCommunicator(IProjectId projectId, String sapUser,
			IndexLayer indexLayer)
			throws StorageException {
		this.sapUser = sapUser;

		var externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
		Map<String, IncludeExcludeAntPatternSupport> abapSystemConfiguration = AbapProjectUtils
				.resolveSapConfigurationIdsWithNamespacesForProject(externalCredentialsIndex, metaIndex);

		// A project mapped to two configuration IDs fails here with the message ending "(has 2
		// IDs)".
		CCSMAssert.isTrue(abapSystemConfiguration.size() == 1, "SAP configuration ID is not unique for project '"
				+ projectId + "' (has " + abapSystemConfiguration.size() + " IDs).");
		// Safe to take the first entry because the assertion above guarantees it is the only one.
		Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig = abapSystemConfiguration.entrySet().iterator()
				.next();
		sapConfigurationId = sapConfig.getKey();

		abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
		// The description is needed by every RFC call, so a missing connection configuration fails
		// here rather than on the first call.
		CCSMAssert.isNotNull(abapSystemDescription, "No SAP connection configuration found for id '" + sapConfigurationId + "'");

		inferIncludedNamespaces(sapConfig);
	}

	private void inferIncludedNamespaces(Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig) {
		var namespacesInAbapGitConnector = sapConfig.getValue().getIncludePatterns();
		excludedNamespaces = sapConfig.getValue().getExcludePatterns();
		// The connector's comma-separated namespace string is split and trimmed into a set, so "A,
		// B" becomes {"A", "B"}.
		var namespacesInAbapSystemConnector = Arrays
				.asList(abapSystemDescription.addtionalCustomNamespaces.split(",")).stream()
				.map(String::trim)
				.collect(Collectors.toSet());
		// Namespaces from the project configuration take precedence, and the connector's set is
		// used only when the project defines none.
		includedNamespaces = preferNamespaceDefinedInProjectConfiguration(namespacesInAbapGitConnector,
				namespacesInAbapSystemConnector);
		// Y and Z are added to whichever collection was chosen above.
		if (abapSystemDescription.includeDefaultCustomNamespace) {
			includedNamespaces.add("Y");
			includedNamespaces.add("Z");
		}
	}

	/**
	 * Starts coverage recording for the given user. Use
	 * {@link #stopCoverageRecordingForUser(ManualSapTestInfo, boolean)} to stop
	 * recording.
	 */
	public String startCoverageRecordingForUser()
			throws SolmeRioException {
		// Starting a recording needs no parameters beyond the user and configuration passed to the
		// executer.
		return retrieveAbapTiaAnswer("START_REC", CollectionUtils.emptyMap());
	}

	/**
	 * Stops coverage recording for the given user. If
	 * parameter {@code skipReport} false, a report will be
	 * generated, otherwise only recording will be stopped.
	 *
	 * @param testInfo The test that has been run
	 */
	public String stopCoverageRecordingForUser(ManualSapTestInfo testInfo, boolean skipReport)
			throws SolmeRioException {
		var params = new HashMap<String, String>();
		params.put("I_TEST_KEY", testInfo.makeKey());
		// %f always writes six decimals, so a duration of 1.5 becomes "1.500000".
		params.put("I_DURATION", String.format("%f", testInfo.getDuration()));
		// A missing result is reported as ERROR and missing output as an empty message, so no
		// parameter is null. Message and name are JSON-escaped.
		params.put("I_RESULT", Optional.ofNullable(testInfo.getResult()).orElse(ETestExecutionResult.ERROR).toString());
		params.put("I_MESSAGE", StringEscapeUtils.escapeJson(Optional.ofNullable(testInfo.getOutput()).orElse("")));
		params.put("I_TEST_NAME", StringEscapeUtils.escapeJson(testInfo.getName()));
		params.put("I_INCLUDED_NAMESPACES", formatNamespacesForRfcCall(includedNamespaces));
		params.put("I_EXCLUDED_NAMESPACES", formatNamespacesForRfcCall(excludedNamespaces));
		// Follows the ABAP flag convention: "X" means true and a blank means false, so skipReport
		// true sends "X".
		var reportParameter = ' ';
		if (skipReport) {
			reportParameter = 'X';
		}
		params.put("I_SKIP_REPORT", Character.toString(reportParameter));

		return retrieveAbapTiaAnswer("END_REC", params);
	}

	/**
	 * @return A pair, the string return value and the log (contains debugging
	 * information).
	 */
	public Pair<String, String> getCoverageReportWithLog(String testKey)
			throws SolmeRioException {
		// Unlike the other calls, this one keeps the executer so it can read the E_LOG export
		// parameter as well as the return message.
		AbapTiaRfcExecuter tiaRfcExecuter = executeAbapTiaFunction("GET_REPORT",
				Collections.singletonMap("I_TEST_KEY", testKey));
		return new Pair<>(tiaRfcExecuter.getReturnMessage(), tiaRfcExecuter.getStringExportParameter("E_LOG"));
	}

	/**
	 * Executes the RFC function to communicate with the ABAP TIA program and
	 * retrieves the message the program answers with.
	 */
	private String retrieveAbapTiaAnswer(String functionPostfix, Map<String, String> parameters) throws SolmeRioException {
		return executeAbapTiaFunction(functionPostfix, parameters).getReturnMessage();
	}

	/**
	 * Executes the RFC function to communicate with the ABAP TIA program.
	 */
	private AbapTiaRfcExecuter executeAbapTiaFunction(String functionPostfix, Map<String, String> parameters)
			throws SolmeRioException {

		try {
			// A new executer is created for each call, and executeRfcFunction must run before its
			// return message is read.
			var tiaRfcExecuter = new AbapTiaRfcExecuter(sapUser, functionPostfix, sapConfigurationId,
					abapSystemDescription, serverOptionIndex, parameters);
			tiaRfcExecuter.executeRfcFunction();
			return tiaRfcExecuter;
		} catch (SapSystemCommunicationException e) {
			// Communication failures are wrapped so callers only deal with SolmeRioException.
			throw new SolmeRioException("Remote function call on SAP server failed.", e);
		}
	}

	private static String formatNamespacesForRfcCall(Collection<String> namespaces) {
		// Namespaces are joined without spaces, so [Y, Z] becomes "Y,Z".
		return String.join(",", namespaces);
	}

	private static Collection<String> preferNamespaceDefinedInProjectConfiguration
			(Collection<String> namespacesInProjectConfig, Collection<String> namespacesInAbapConnector) {
		// An empty project configuration means no namespaces are configured there, so the
		// connector's list applies.
		if (namespacesInProjectConfig.isEmpty()) {
			return namespacesInAbapConnector;
		}
		return namespacesInProjectConfig;
	}

	public Collection<String> getIncludedNamespaces() {
		return includedNamespaces;
	}

	public Collection<String> getExcludedNamespaces() {
		return excludedNamespaces;
	}
}
