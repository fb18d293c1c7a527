/*
 * Collects per-test coverage data from an ABAP TIA system through remote function calls. The
 * constructor picks the project's single SAP configuration, loads its connection description and
 * works out which namespaces to include and exclude. The public methods start a recording, stop it
 * with the test's metadata and namespaces, or fetch a test's report together with its log. All of
 * them go through executeAbapTiaFunction, which builds an AbapTiaRfcExecuter from the stored user,
 * configuration id and description and turns SapSystemCommunicationException into
 * SolmeRioException. The namespace fields are set only in the constructor and are read by the stop
 * call and the getters.
 */
package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.core.accounts.ExternalAccountIndex;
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
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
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

/** Class which is responsible to communicate with ABAP TIA to collect coverage information */
public class SapTestwiseCoverageCommunicator {
	/** Message used on failure if the coverage analysis report was not yet generated */
	public static final String MESSAGE_COVERAGE_REPORT_NOT_GENERATED_YET = "Coverage report not yet generated.";

	/**
	 * User on whose behalf each TIA call runs; it is passed to every executer this class creates.
	 */
	private final String sapUser;
	private final String sapConfigurationId;
	private final ServerOptionIndex serverOptionIndex;
	private final AbapSystemDescription abapSystemDescription;
	/**
	 * Not final because it is assigned in inferIncludedNamespaces, which the constructor calls
	 * after the final fields are set.
	 */
	private Collection<String> includedNamespaces;
	private Collection<String> excludedNamespaces;

	/** 認証/接続に使用する SAP システムのユーザー, プロジェクトID, インデックスレイヤー を指定する */
	public SapTestwiseCoverageCommunicator(IProjectId projectId, String sapUser, IndexLayer indexLayer)
			throws StorageException {
		this.sapUser = sapUser;

		// JCo のユーザー情報(通信先, 認証情報, Namespace存在の有無など)を格納する変数の準備
		ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		// Kept as a field because every RFC executer needs it; the account and meta indexes are
		// used only in this constructor.
		serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);

		// JCo のユーザー情報を初期化
		Map<String, IncludeExcludeAntPatternSupport> abapSystemConfiguration = AbapProjectUtils
				.resolveSapConfigurationIdsWithNamespacesForProject(externalAccountIndex, metaIndex);
		// Exactly one configuration must exist; with zero or several the assertion fails, so the
		// code below can take the first entry as the only one.
		CCSMAssert.isTrue(abapSystemConfiguration.size() == 1,
				"SAP configuration ID is not unique for project '" + projectId + "' (has "
						+ abapSystemConfiguration.size() + " IDs).");

		Entry<String, IncludeExcludeAntPatternSupport> sapConfig = abapSystemConfiguration.entrySet().iterator()
				.next();
		sapConfigurationId = sapConfig.getKey();
		// The connection description is looked up by the resolved id; a null result fails the
		// assertion below.
		abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
		CCSMAssert.isNotNull(abapSystemDescription,
				"No SAP connection configuration found for id '" + sapConfigurationId + "'");

		// Must come after abapSystemDescription is assigned, because the inference reads its
		// custom namespaces and default-namespace flag.
		inferIncludedNamespaces(sapConfig);
	}

	/** Infers the includes based on the Abap-Git-Connector configuration and the ABAP System configuration */
	private void inferIncludedNamespaces(Entry<String, IncludeExcludeAntPatternSupport> sapConfig) {
		List<String> namespacesInAbapGitConnector = sapConfig.getValue().getIncludePatterns();
		// Exclude patterns from the project configuration are used as they are, with no fallback
		// to the system configuration.
		excludedNamespaces = sapConfig.getValue().getExcludePatterns();
		// Splits the comma-separated list and trims each entry, e.g. " /ABC/ , /DEF/" becomes
		// {"/ABC/", "/DEF/"}; the set drops duplicates.
		Set<String> namespacesInAbapSystemConnector = Arrays
				.asList(abapSystemDescription.addtionalCustomNamespaces.split(",")).stream().map(String::trim)
				.collect(Collectors.toSet());

		// Prefer the namespaces defined in the Abap Git Connector Service configuration
		includedNamespaces = preferNamespaceDefinedInProjectConfiguration(namespacesInAbapGitConnector,
				namespacesInAbapSystemConnector);
		// Y and Z are added whichever source won the preference step above.
		if (abapSystemDescription.includeDefaultCustomNamespace) {
			includedNamespaces.add("Y");
			includedNamespaces.add("Z");
		}
	}

	/** Starts the coverage recording on the TIA system and returns its response. */
	public String startCoverageRecordingForUser() throws SolmeRioException {
		// Starting a recording needs no import parameters.
		return retrieveAbapTiaAnswer("START_REC", CollectionUtils.emptyMap());
	}

	/** Stops the coverage recording on the TIA system and returns its response. */
	public String stopCoverageRecordingForUser(ManualSapTestInfo testInfo, boolean skipReport) throws SolmeRioException {
		Map<String, String> parameters = new HashMap<>();
		// The same key identifies the test later in getCoverageReportWithLog.
		parameters.put("I_TEST_KEY", testInfo.makeKey());
		// %f writes six decimals in the default locale, e.g. a duration of 1.5 becomes "1.500000".
		parameters.put("I_DURATION", String.format("%f", testInfo.getDuration()));
		// A missing result is reported to the system as ERROR.
		parameters.put("I_RESULT",
				Optional.ofNullable(testInfo.getResult()).orElse(ETestExecutionResult.ERROR).toString());
		// Null output becomes an empty message; the text is JSON-escaped before it is sent.
		parameters.put("I_MESSAGE", StringEscapeUtils.escapeJson(Optional.ofNullable(testInfo.getOutput()).orElse("")));
		parameters.put("I_TEST_NAME", StringEscapeUtils.escapeJson(testInfo.getName()));
		parameters.put("I_INCLUDED_NAMESPACES", formatNamespacesForRfcCall(includedNamespaces));
		parameters.put("I_EXCLUDED_NAMESPACES", formatNamespacesForRfcCall(excludedNamespaces));

		// ABAP flags use 'X' for true and a blank for false.
		if (skipReport) {
			parameters.put("I_SKIP_REPORT", Character.toString('X'));
		} else {
			parameters.put("I_SKIP_REPORT", Character.toString(' '));
		}

		return retrieveAbapTiaAnswer("END_REC", parameters);
	}

	/** Gets the coverage report for the test and returns its response. */
	public Pair<String, String> getCoverageReportWithLog(String testKey) throws SolmeRioException {
		// Returns the executer itself rather than only the message so the E_LOG export parameter
		// can be read afterwards.
		AbapTiaRfcExecuter tiaRfcExecuter = executeAbapTiaFunction("GET_REPORT",
				Collections.singletonMap("I_TEST_KEY", testKey));

		// First element is the return message, second is the log.
		return new Pair<>(tiaRfcExecuter.getReturnMessage(), tiaRfcExecuter.getStringExportParameter("E_LOG"));
	}

	/**
	 * Shortcut for calls whose only needed result is the return message.
	 */
	private String retrieveAbapTiaAnswer(String functionPostfix, Map<String, String> parameters) throws SolmeRioException {
		return executeAbapTiaFunction(functionPostfix, parameters).getReturnMessage();
	}

	/**
	 * A new executer is built for each call, so this class keeps no connection or function state
	 * between calls.
	 */
	private AbapTiaRfcExecuter executeAbapTiaFunction(String functionPostfix, Map<String, String> parameters)
			throws SolmeRioException {
		try {
			AbapTiaRfcExecuter tiaRfcExecuter = new AbapTiaRfcExecuter(sapUser, functionPostfix, sapConfigurationId,
					abapSystemDescription, serverOptionIndex, parameters);
			tiaRfcExecuter.executeRfcFunction();
			return tiaRfcExecuter;
		} catch (SapSystemCommunicationException e) {
			// Wraps communication failures so callers only handle SolmeRioException.
			throw new SolmeRioException("Remote function call on SAP server failed.", e);
		}
	}

	private static String formatNamespacesForRfcCall(Collection<String> namespaces) {
		// For example ["Y", "Z"] becomes "Y,Z", and an empty collection becomes an empty string.
		return String.join(",", namespaces);
	}

	/**
	 * The two sources are not merged: a non-empty project list wins outright, otherwise the
	 * system's list is used.
	 */
	private static Collection<String> preferNamespaceDefinedInProjectConfiguration(
			Collection<String> namespacesInProjectConfig, Collection<String> namespacesInAbapConnector) {
		if (namespacesInProjectConfig.isEmpty()) {
			return namespacesInAbapConnector;
		} else {
			return namespacesInProjectConfig;
		}
	}

	/** Returns a list of namespaces that should be included in the coverage recording */
	public Collection<String> getIncludedNamespaces() {
		return includedNamespaces;
	}

	/** Returns a list of namespaces that should be excluded from the coverage recording */
	public Collection<String> getExcludedNamespaces() {
		return excludedNamespaces;
	}

}
