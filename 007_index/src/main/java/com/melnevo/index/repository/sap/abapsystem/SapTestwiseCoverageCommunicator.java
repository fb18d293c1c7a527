/*
 * Talks to the test impact functions of the SAP system configured for one project. The constructor
 * resolves the project's single SAP configuration id, its system description and the namespaces to
 * include and exclude, and stores them for later calls. Each public call builds a new
 * AbapTiaRfcExecuter for the function named by a postfix (START_REC, END_REC or GET_REPORT), runs
 * it and reads its return message; SAP communication failures are rethrown as SolmeRioException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapTiaRfcExecuter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.testimpact.ManualSapTestInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/** Provides communication toward the SAP system's api for test impact analysis. */
public class SapTestwiseCoverageCommunicator {

    /** Message indicating that the coverage report has not been generated yet. */
    public static final String MESSAGE_COVERAGE_REPORT_NOT_GENERATED_YET = "Coverage report not yet generated.";
    private final String sapUser;
    private final String sapConfigurationId;
    private final ServerOptionIndex serverOptionIndex;
    private final AbapSystemDescription abapSystemDescription;
    /**
     * Filled by inferIncludedNamespaces during construction and sent with each END_REC call.
     */
    private Collection<String> includedNamespaces;
    private Collection<String> excludedNamespaces;

    public SapTestwiseCoverageCommunicator(IProjectId projectId, String sapUser, IndexLayer indexLayer) throws StorageException {
        this.sapUser = sapUser;
        ExternalCredentialsIndex externalCredentialsIndex = (ExternalCredentialsIndex) indexLayer
                .openGlobalIndex(ExternalCredentialsIndex.class);
        serverOptionIndex = (ServerOptionIndex) indexLayer.openGlobalIndex(ServerOptionIndex.class);
        MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
        Map<String, IncludeExcludeAntPatternSupport> abapSystemConfiguration = AbapProjectUtils.resolveSapConfigurationIdsWithNamespacesForProject(
                externalCredentialsIndex, metaIndex);
        // The project must map to exactly one SAP configuration id; zero or several fail this
        // assertion.
        CCSMAssert.isTrue(
                abapSystemConfiguration.size() == 1, "SAP configuration ID is not unique for project '" + projectId
                        + "' (has " + abapSystemConfiguration.size() + " IDs).");

        // With exactly one entry, the first one from the iterator is the project's configuration.
        Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig = abapSystemConfiguration.entrySet().iterator().next();
        sapConfigurationId = sapConfig.getKey();

        abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);
        CCSMAssert.isNotNull(
                abapSystemDescription, "No SAP connection configuration found for id '" + sapConfigurationId + "'");

        // Runs last because it reads abapSystemDescription, assigned just above.
        inferIncludedNamespaces(sapConfig);
    }

    private void inferIncludedNamespaces(Map.Entry<String, IncludeExcludeAntPatternSupport> sapConfig) {
        List<String> namespacesInAbapGitConnector = sapConfig.getValue().getIncludePatterns();
        excludedNamespaces = sapConfig.getValue().getExcludePatterns();
        // Splits the connector's comma-separated list and trims each part, so 'ZA, ZB' gives {ZA,
        // ZB}; an empty setting gives a set holding one empty string.
        Set<String> namespacesInAbapSystemConnector = Arrays
                .asList(abapSystemDescription.addtionalCustomNamespaces.split(",")).stream().map(String::trim)
                .collect(Collectors.toSet());
        // Exclusions always come from the project configuration, while inclusions fall back to the
        // connector's list.
        includedNamespaces = preferNamespaceDefinedInProjectConfiguration(
                namespacesInAbapGitConnector, namespacesInAbapSystemConnector);

        // Y and Z are added to whichever collection was chosen, on top of its entries.
        if (abapSystemDescription.includeDefaultCustomNamespace) {
            includedNamespaces.add("Y");
            includedNamespaces.add("Z");
        }
    }

    /** Starts the code coverage recording for the user. */
    public String startCoverageRecordingForUser() throws SolmeRioException {
        return retrieveAbapTiaAnswer("START_REC", CollectionUtils.emptyMap());
    }

    /**
     * Stops the coverage recording for the user and passes the given test information to the SAP
     * system. If skipReport is set, the SAP system is told to skip the report.
     */
    public String stopCoverageRecordingForUser(ManualSapTestInfo testInfo, boolean skipReport) throws SolmeRioException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("I_TEST_KEY", testInfo.makeKey());
        // %f prints six decimals in the default locale, for example 2.5 becomes 2.500000.
        parameters.put("I_DURATION", String.format("%f", testInfo.getDuration()));
        // A missing result is sent as ERROR, and missing output as an empty string, before JSON
        // escaping.
        parameters.put("I_RESULT", Optional.ofNullable(testInfo.getResult()).orElse(ETestExecutionResult.ERROR).toString());
        parameters.put("I_MESSAGE", StringEscapeUtils.escapeJson(Optional.ofNullable(testInfo.getOutput()).orElse("")));
        parameters.put("I_TEST_NAME", StringEscapeUtils.escapeJson(testInfo.getName()));
        // Both namespace lists are sent as comma-joined strings, for example Y and Z become Y,Z.
        parameters.put("I_INCLUDED_NAMESPACES", formatNamespacesForRfcCall(includedNamespaces));
        parameters.put("I_EXCLUDED_NAMESPACES", formatNamespacesForRfcCall(excludedNamespaces));
        // The flag uses the ABAP convention of X for true and a space for false.
        if (skipReport) {
            parameters.put("I_SKIP_REPORT", Character.toString('X'));
        } else {
            parameters.put("I_SKIP_REPORT", Character.toString(' '));
        }
        return retrieveAbapTiaAnswer("END_REC", parameters);
    }

    /** Get coverage report for the given test key. */
    public Pair<String, String> getCoverageReportWithLog(String testKey) throws SolmeRioException {
        AbapTiaRfcExecuter tiaRfcExecuter = executeAbapTiaFunction("GET_REPORT", Collections.singletonMap("I_TEST_KEY", testKey));
        // Pairs the function's return message with its E_LOG export parameter, both read from the
        // executer after it ran.
        return new Pair<>(
                tiaRfcExecuter.getReturnMessage(), tiaRfcExecuter.getStringExportParameter("E_LOG"));
    }

    /** Returns the resulting message from executing the TIA RFC function with the given postfix. */
    private String retrieveAbapTiaAnswer(String functionPostfix, Map<String, String> parameters) throws SolmeRioException {
        return executeAbapTiaFunction(functionPostfix, parameters).getReturnMessage();
    }

    /** Returns the executed ABAP TIA RFC function that has the given postfix. */
    private AbapTiaRfcExecuter executeAbapTiaFunction(String functionPostfix, Map<String, String> parameters)
            throws SolmeRioException {
        try {
            // A fresh executer per call carries the user, configuration, description, server
            // options and parameters.
            AbapTiaRfcExecuter tiaRfcExecuter = new AbapTiaRfcExecuter(
                    sapUser, functionPostfix, sapConfigurationId, abapSystemDescription, serverOptionIndex, parameters);
            tiaRfcExecuter.executeRfcFunction();
            // Returned after execution so callers can read its return message or export
            // parameters.
            return tiaRfcExecuter;
        } catch (SapSystemCommunicationException e) {
            throw new SolmeRioException("Remote function call on SAP server failed.", e);
        }
    }

    private static String formatNamespacesForRfcCall(Collection<String> namespaces) {
        return String.join(",", namespaces);
    }

    /**
     * Returns the namespaces from the project configuration, or the ones from the ABAP connector if
     * the project configuration defines none.
     */
    private static Collection<String> preferNamespaceDefinedInProjectConfiguration(
            Collection<String> namespacesInProjectConfig, Collection<String> namespacesInAbapConnector) {
        if (namespacesInProjectConfig.isEmpty()) {
            return namespacesInAbapConnector;
        }
        return namespacesInProjectConfig;
    }

    /**
     * Returns the field itself, including any Y and Z added during construction.
     */
    public Collection<String> getIncludedNamespaces() {
        return includedNamespaces;
    }

    public Collection<String> getExcludedNamespaces() {
        return excludedNamespaces;
    }
}
