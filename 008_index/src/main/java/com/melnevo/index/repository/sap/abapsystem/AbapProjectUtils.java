package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapChangeRetriever;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Provides access to Melnevo project settings that relate to SAP.
 */
public final class AbapProjectUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Pattern that matches up to the SAP configuration ID out of an URL. */
    private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");

    /**
     * The default abaplint version to use in case we cannot determine the ABAP lint version from the connected SAP
     * systems.
     */
    public static final String DEFAULT_ABAPLINT_ANALYSIS_VERSION = "v740sp08";

    /**
     * This is a simple heuristic check to validate an SAP system-ID - likely encountered in a transport request.
     */
    @VisibleForTesting
    public static final Pattern IS_LIKELY_SAP_SYSTEM_ID_PATTERN = Pattern.compile("^[A-Z][A-Z0-9]{2}$");

    private AbapProjectUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

    /**
     * Resolve the configuration ids which are used by the given project.
     *
     * @return a map of SAP configuration id to the included namespaces.
     */
    public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject(
            ExternalAccountIndex externalAccountIndex, MetaIndex metaIndex) throws StorageException {
        ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex);
        Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();
        for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
            Optional<String> configurationId = parseSapConfigurationId(connector, externalAccountIndex);
            // A connector with no id, or with an empty id, is skipped; when two connectors share
            // an id, the later connector's namespaces replace the earlier ones.
            if (configurationId.isEmpty() || StringUtils.isEmpty(configurationId.get())) {
                continue;
            }
            // Both the include list and the exclude list are reduced to ABAP namespaces, so
            // non-ABAP patterns in the connector do not affect the result.
            IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(false,
                    parseAbapNamespace(connector.getOptionValue("Included file names")),
                    parseAbapNamespace(connector.getOptionValue("Excluded file names")));
            configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
        }

        return configurationIdsWithNamespaces;
    }

    /**
     * Resolve the configuration ids which are used by the given project.
     */
    public static Set<String> resolveSapConfigurationIdsForProject(ExternalAccountIndex externalAccountIndex,
            MetaIndex metaIndex) throws StorageException {
        Set<String> sapConfigIds = new HashSet<>();
        ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex);
        for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
            Optional<String> configurationId = parseSapConfigurationId(connector, externalAccountIndex);
            if (configurationId.isEmpty() || StringUtils.isEmpty(configurationId.get())) {
                continue;
            }
            sapConfigIds.add(configurationId.get());
        }

        return sapConfigIds;
    }

    private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration,
            ExternalAccountIndex externalAccountIndex) throws StorageException {
        // Only ABAP-GIT and Git connectors can carry a configuration id; every other connector
        // type yields empty.
        if (connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
            return Optional.ofNullable(connectorConfiguration.getOptionValue("SAP connection"));
        } else if (connectorConfiguration.isRepositoryType(ERepositoryConnector.GIT)) {
            String accountIdentifier = connectorConfiguration.getOptionValue("Account");
            Optional<ExternalAccount> externalAccount = Optional.ofNullable(
                    externalAccountIndex.getExternalAccount(accountIdentifier));
            if (externalAccount.isEmpty()) {
                // A Git connector whose account cannot be resolved aborts the whole resolution
                // with a server error rather than being skipped.
                throw new InternalServerErrorException("No external accounts " + accountIdentifier + " found.");
            }
            String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
            // The account URI is given a trailing slash before the suffix is appended, and the
            // separators are then normalized, so the pattern sees a single path regardless of how
            // either part was written.
            String uri = UniformPathUtils.normalizeAllSeparators(
                    StringUtils.ensureEndsWith(externalAccount.get().uri, "/") + pathSuffix);
            Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(uri);
            // find() with the lazy group takes the text between the first "/sap.abap.system/" and
            // the next "/git"; for example ".../sap.abap.system/ABC/git" yields "ABC".
            if (matcher.find()) {
                return Optional.ofNullable(matcher.group(1));
            }
        }
        return Optional.empty();
    }

    /**
     * Parses the namespace out of an abap import included or excluded file names filter. For instance, for name
     * space "/FOO/", it should contain "/foo/**" or "/foo/*.abap" (lower case letters needed). Exclamation marks in
     * the pattern are treated as slashes.
     */
    @VisibleForTesting
    static List<String> parseAbapNamespace(String filesPattern) {
        if (StringUtils.isEmpty(filesPattern)) {
            return CollectionUtils.emptyList();
        }
        // The list is split on commas and line breaks; blank entries and "#" comment entries are
        // dropped by the filters below.
        String[] filePatterns = filesPattern.split("[,\\r\\n]");
        Predicate<String> isAbapFilePattern = pattern -> !pattern.startsWith("#") && (pattern.endsWith(
                "*.abap") || pattern.endsWith("**"));
        // The namespace is the text before the first '*'; '!' becomes '/', and runs of slashes
        // collapse, so "!foo!*.abap" yields "/foo/" and then "/FOO/" after upper-casing.
        Function<String, String> parseNamespace = pattern -> pattern.substring(0, pattern.indexOf('*'))
                .replace('!', '/').replaceAll("\\/+", "/");

        return Arrays.stream(filePatterns).map(String::trim).map(String::toLowerCase).map(
                pattern -> StringUtils.stripPrefix(pattern, "**/")).filter(isAbapFilePattern).map(parseNamespace).map(
                String::toUpperCase).filter(namespace -> !namespace.isEmpty()).distinct().collect(Collectors.toList());
    }

    /**
     * Returns the projects among the visible projects of the given {@link ServicePermissions} that are using the SAP
     * system with the given {@code sapSystemId}.
     */
    public static List<PublicProjectId> getProjects(String sapSystemId, IndexLayer indexLayer,
            ServicePermissions permissions) throws StorageException {
        List<PublicProjectId> projects = new ArrayList<>();
        for (ProjectInfo project : permissions.getVisibleProjects()) {
            // Projects without an SAP system map to null here, so calling with a null sapSystemId
            // returns exactly those projects.
            String sapSystemIdFromProject = getSapSystemIdFromConnector(project, indexLayer).orElse(null);
            if (Objects.equals(sapSystemIdFromProject, sapSystemId)) {
                projects.add(project.getPrimaryPublicId());
            }
        }
        // The result is sorted so callers receive a stable order.
        Collections.sort(projects);
        return projects;
    }

    /**
     * Detects the SAP system ID from the Melnevo project. The result is non-empty iff a non-empty SAP system ID
     * string was found in the connectors of the project.
     *
     * @see #parseSapConfigurationId(ConnectorConfiguration, ExternalAccountIndex)
     */
    public static Optional<String> getSapSystemIdFromConnector(ProjectInfo projectInfo, IndexLayer indexLayer)
            throws StorageException {
        ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
        ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
        ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
        for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
            // Only the first connector that yields an id decides the result; any later SAP
            // connectors in the project are ignored.
            String configurationId = parseSapConfigurationId(connectorConfiguration, externalAccountIndex).orElse(null);
            if (configurationId != null) {
                Optional<String> sapSystemId = getSapSystemIdFromGlobalSapSettings(configurationId, serverOptionIndex);
                // if there are no global sap server options, assume that the config id is the system id (this is the
                // case for ABAP_GIT connector configurations)
                if (sapSystemId.isEmpty() && IS_LIKELY_SAP_SYSTEM_ID_PATTERN.matcher(configurationId).matches()) {
                    sapSystemId = Optional.of(configurationId);
                }
                return sapSystemId;
            }
        }
        return Optional.empty();
    }

    private static Optional<String> getSapSystemIdFromGlobalSapSettings(String configurationId,
            ServerOptionIndex serverOptionIndex) throws StorageException {
        AbapSystemDescription sapServerOption = getAbapSystemDescriptionFromGlobalSettings(configurationId,
                serverOptionIndex);
        // An option with an empty R/3 name counts as absent.
        if (sapServerOption != null && !sapServerOption.jcoR3Name.isEmpty()) {
            return Optional.of(sapServerOption.jcoR3Name);
        }
        return Optional.empty();
    }

    public static @Nullable AbapSystemDescription getAbapSystemDescriptionFromGlobalSettings(String configurationId,
            ServerOptionIndex serverOptionIndex) throws StorageException {
        return ServerOptionRegistry.getInstance().getOption("server", "sap.abap.system",
                configurationId, AbapSystemDescription.class, serverOptionIndex);
    }

    /**
     * Schedule a profile execution for all projects that have an ABAP-GIT with the same
     * {@code sapConnectionIdentifier}.
     */
    public static boolean updateProjects(String sapConnectionIdentifier, IndexLayer indexLayer)
            throws StorageException {
        boolean isAnyProjectUpdated = false;
        ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
        for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
            ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);
            for (ConnectorConfiguration connectorConfiguration : projectConfig.getConnectors()) {
                if (!connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT)) {
                    continue;
                }
                // The identifier comes first, so a connector with no SAP connection value simply
                // fails to match.
                if (!sapConnectionIdentifier.equals(
                        connectorConfiguration.getOptionValue("SAP connection"))) {
                    continue;
                }
                // The trigger name must match the name under which the ABAP change retriever
                // trigger is registered, or the scheduling has no effect.
                String triggerName = connectorConfiguration.getIdentifier() + "-" + AbapChangeRetriever.class
                        .getSimpleName();
                ISchedulerCommunicator.getInstance().scheduleExternallyStartedPeriodicTrigger(indexLayer, projectInfo
                        .getInternalId(), triggerName, SchedulingReason.of("ABAP project updated"));
                isAnyProjectUpdated = true;
            }
        }
        return isAnyProjectUpdated;
    }

    /** Schedules a profile update for all projects that have an import path matching the given SAP system. */
    @Deprecated
    public static void updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
        String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());
        SchedulingReason schedulingReason = SchedulingReason.of("ABAP system update detected");
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, schedulingReason);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer,
                schedulingReason);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer,
                schedulingReason);
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer,
                schedulingReason);
    }

    /**
     * Attempts to infer the ABAP version version to be used for parsing, by querying all SAP connections in the
     * provided repository configuration for their version and picking the lowest compatible abaplint syntax version.
     * Falls back to {@link #DEFAULT_ABAPLINT_ANALYSIS_VERSION} if no version can be determined.
     */
    public static String getAbapVersionFromIndex(SapVersionIndex sapVersionIndex, Set<String> sapConfigurationIds) {
        try {
            List<SapVersion> relevantVersions = sapVersionIndex.getVersionsByConnectionId().entrySet().stream()
                    .filter(entry -> sapConfigurationIds.contains(entry.getKey())).map(Map.Entry::getValue).toList();
            // When no configured connection has a stored version, the method falls back to the
            // default and logs a warning.
            if (relevantVersions.isEmpty()) {
                LOGGER.warn(
                        "Could not determine the used ABAP version automatically: No SAP system is connected.\n"
                                + "Defaulting to abaplint syntax version {}.\n"
                                + "To set a specific abaplint syntax version, please provide it in the analysis profile via the option `{}`.",
                        DEFAULT_ABAPLINT_ANALYSIS_VERSION,
                        "ABAPLint default language");
                return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
            }
            Set<String> abapLanguageVersions = extractAbapLanguageVersion(relevantVersions);
            return getLowestAbapLintCompatibleVersion(sapConfigurationIds, abapLanguageVersions);
        } catch (StorageException e) {
            LOGGER.warn("""
                    Could not determine the used ABAP version automatically.
                    Defaulting to abaplint syntax version {}.
                    Please check the worker log for connection issues.""", DEFAULT_ABAPLINT_ANALYSIS_VERSION);
            return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
        }
    }

    @VisibleForTesting
    static Set<String> extractAbapLanguageVersion(List<SapVersion> relevantVersions) {
        Set<String> abapLanguageVersions = new HashSet<>();
        for (SapVersion sapVersion : relevantVersions) {
            // When the basis version is the literal "unknown", the application server version is
            // translated instead, so for example "75C" contributes "752".
            if (Objects.equals(sapVersion.getBasisVersion(), "unknown")) {
                abapLanguageVersions.add(
                        translateApplicationServerVersionIntoAbapVersion(sapVersion.getApplicationServerVersion()));
            } else {
                abapLanguageVersions.add(sapVersion.getBasisVersion());
            }
        }
        return abapLanguageVersions;
    }

    /**
     * Determine the lowest abaplint compatible version from a set of ABAP versions.
     *
     * @param sapConfigurationIds The SAP configuration IDs to be used in the logging message
     * @param abapVersions        The ABAP versions to be analyzed for abaplint compatibility
     */
    @VisibleForTesting
    static String getLowestAbapLintCompatibleVersion(Set<String> sapConfigurationIds, Set<String> abapVersions) {
        Set<String> abapLintVersions = getCompatibleAbapLintVersions(abapVersions);
        String formattedAbapVersions =
                StringUtils.pluralize("version", abapVersions.size()) + ": " + StringUtils.joinDifferentLastDelimiter(
                        abapVersions.stream().distinct().toList(), ", ", " and ");
        // When none of the ABAP versions maps to an abaplint version, the default is returned.
        if (abapLintVersions.isEmpty()) {
            LOGGER.warn("Could not determine any abaplint-compatible version for ABAP {}. Defaulting to {}",
                    formattedAbapVersions, DEFAULT_ABAPLINT_ANALYSIS_VERSION);
            return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
        }
        // The versions are compared as strings, so "v702" sorts before "v740sp02", which sorts
        // before "v750"; this is the order in which the lowest version is picked.
        String version = abapLintVersions.stream().sorted().findFirst().get();

        String formattedConnectionIds = StringUtils.pluralize("system", sapConfigurationIds.size()) + ": " +
                                        StringUtils.joinDifferentLastDelimiter(sapConfigurationIds.stream().toList(),
                                                ", ", " and ");
        String formattedAbapLintVersions =
                StringUtils.pluralize("version", abapLintVersions.size()) + ": " + StringUtils.joinDifferentLastDelimiter(
                        abapLintVersions.stream().toList(), ", ", " and ");


        String message = """
                This project uses SAP %s with ABAP %s.
                abaplint syntax version %s chosen from applicable abaplint syntax %s.""".formatted(formattedConnectionIds,
                formattedAbapVersions, version, formattedAbapLintVersions);
        // A warning is logged only when more than one abaplint version fits, because the choice is
        // then ambiguous.
        if (abapLintVersions.size() > 1) {
            message += """
                    
                    To set a specific abaplint syntax version, please provide an abaplint.json file manually, either in the repository or in the analysis profile.""";
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
        return version;
    }

    /**
     * Compute the abaplint syntax version grammar to be used for the given SAP system version (e.g.
     * {@link SapVersion#getApplicationServerVersion()} or {@link SapVersion#getBasisVersion()}.
     * <p>
     * The result is either <ul> <li>an empty Optional if no compatible abaplint syntax version could be found.</li>
     * <li>a valid abaplint version number (e.g. {@code v700}).</li> </ul>
     *
     * @see #getCompatibleAbapLintVersions(Collection)
     */
    @VisibleForTesting
    static Optional<String> getCompatibleAbapLintVersion(String version) {
        // Only the first three characters pick the grammar, so "75A..." and "750..." differ here;
        // a version shorter than three characters throws StringIndexOutOfBoundsException, which is
        // not caught.
        String threeDigitVersion = version.substring(0, 3);
        return switch (threeDigitVersion) {
            case "700", "702", "750", "751", "752", "753", "754", "755", "756", "757", "758" ->
                    Optional.of("v" + threeDigitVersion);
            case "740" -> Optional.of(getAbapLintCompatibleToAbapKernel740(version));
            case "816" ->
                // ABAP Kernel version 8.16 uses the abaplint syntax version v7.58
                    Optional.of("v758");
            default ->
                // unknown/unmapped version
                    Optional.empty();
        };
    }

    /** @see #getCompatibleAbapLintVersion(String) */
    @VisibleForTesting
    static Set<String> getCompatibleAbapLintVersions(Collection<String> abapVersions) {
        return abapVersions.stream().map(AbapProjectUtils::getCompatibleAbapLintVersion).filter(Optional::isPresent)
                .map(Optional::get).collect(Collectors.toSet());
    }

    private static String getAbapLintCompatibleToAbapKernel740(String version) {
        // versions mapping for ABAP Kernel 7.40
        try {
            // Characters from index 6 onward are read as the support package number; a version
            // like "7400008" gives 8 and maps to the default v740sp08, while a version shorter
            // than six characters throws StringIndexOutOfBoundsException rather than
            // NumberFormatException.
            int supportPackageNumber = Integer.parseInt(version.substring(6));
            // Support packages 0 and 1 map to v702, 2 to 4 map to v740sp02, 5 to 7 map to
            // v740sp05, and 8 or above map to the default.
            if (supportPackageNumber < 2) {
                return "v702";
            } else if (supportPackageNumber < 5) {
                return "v740sp02";
            } else if (supportPackageNumber >= 8) {
                return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
            } else {
                return "v740sp05";
            }
        } catch (NumberFormatException e) {
            LOGGER.warn("Could not determine the ABAP Platform version from {}. Defaulting to {}", version,
                    DEFAULT_ABAPLINT_ANALYSIS_VERSION, e);
            return DEFAULT_ABAPLINT_ANALYSIS_VERSION;
        }
    }

    /**
     * Translates an application server version (e.g. {@code 75A}) into the corresponding ABAP
     * {@linkplain SapVersion#getBasisVersion() basis version} (e.g. {@code 750}). Versions not starting with
     * {@code 75} are returned unchanged.
     *
     * @param threeDigitVersion a three-digit long version
     * @return A three-digit long version
     */
    @Deprecated
    @VisibleForTesting
    static String translateApplicationServerVersionIntoAbapVersion(String threeDigitVersion) {
        if (!threeDigitVersion.startsWith("75")) {
            return threeDigitVersion;
        }
        // Each key from "75A" to "75I" is replaced wherever it appears; a version such as "750"
        // that contains no key is returned unchanged.
        return StringUtils.replaceFromMap(threeDigitVersion,
                Map.of("75A", "750", "75B", "751", "75C", "752", "75D", "753", "75E", "754", "75F", "755", "75G", "756",
                        "75H", "757", "75I", "758"));
    }

    public static ProjectConfiguration createTestConfiguration(PublicProjectId publicProjectId, String sapSystemId) {
        ProjectConfiguration projectConfiguration = new ProjectConfiguration(publicProjectId.toString(),
                publicProjectId, "Some analysis profile");
        ConnectorConfiguration connectorConfiguration = new ConnectorConfiguration(
                ERepositoryConnector.ABAP_GIT.getReadableName(), "ABAP-GIT Connector");
        connectorConfiguration.setOptionValue("SAP connection", sapSystemId);
        projectConfiguration.addConnector(connectorConfiguration);
        return projectConfiguration;
    }
}
