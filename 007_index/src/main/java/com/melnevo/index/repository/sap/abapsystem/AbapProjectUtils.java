package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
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
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RepositoryUpdateUtils;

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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helpers that map project connectors to SAP configuration IDs and system IDs, trigger updates,
 * and choose an abaplint syntax version.
 */
public class AbapProjectUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The lazy group takes the segment between "sap.abap.system/" and the next "/git", for example
	 * ".../sap.abap.system/CB1/git" gives "CB1".
	 */
	private static final Pattern CONFIGURATION_ID_PATTERN = Pattern.compile("^.*/sap.abap.system/(.*?)/git");
	public static final String DEFAULT_ABAPLINT_VERSION = "v740sp08";

	/**
	 * A letter followed by two letters or digits, for example "CB1". It is used as a fallback to
	 * treat a configuration ID as the system ID.
	 */
	@VisibleForTesting
	public static final Pattern IS_LIKELY_SAP_SYSTEM_ID_PATTERN = Pattern.compile(
			// 3 characters indicate an SAP system (Example: CB1)
			"^[A-Z][A-Z0-9]{2}$"
	);

	/**
	 * This method resolves all Sap Configurations connected to this Project
	 *
	 * @see #resolveSapConfigurationIdsForProject
	 * @see #parseAbapNamespace
	 */
	public static Map<String, IncludeExcludeAntPatternSupport> resolveSapConfigurationIdsWithNamespacesForProject(
			ExternalCredentialsIndex externalCredentialsIndex, MetaIndex metaIndex) throws StorageException {
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex, false);

		Map<String, IncludeExcludeAntPatternSupport> configurationIdsWithNamespaces = new HashMap<>();

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			Optional<String> configurationId = parseSapConfigurationId(connector, externalCredentialsIndex);
			// Connectors that are not SAP, and ABAP Git connectors with an empty SAP connection,
			// are skipped.
			if (configurationId.isEmpty() || StringUtils.isEmpty(configurationId.get())) {
				continue;
			}

			IncludeExcludeAntPatternSupport includesAndExcludes = new IncludeExcludeAntPatternSupport(
					false, parseAbapNamespace(connector.getOptionValue("Included file names")),
					parseAbapNamespace(connector.getOptionValue("Excluded file names"))
			);
			// If two connectors share a configuration ID, the later connector's patterns replace
			// the earlier ones.
			configurationIdsWithNamespaces.put(configurationId.get(), includesAndExcludes);
		}
		return configurationIdsWithNamespaces;
	}

	/**
	 * This method resolves all Sap Configurations connected to this Project
	 *
	 * @see #parseSapConfigurationId
	 */
	public static Set<String> resolveSapConfigurationIdsForProject(
			ExternalCredentialsIndex externalCredentialsIndex, MetaIndex metaIndex) throws StorageException {
		Set<String> sapConfigIds = new HashSet<>();
		ProjectConfiguration projectConfig = ProjectConfigurationUtils.getProjectConfiguration(metaIndex, false);

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			Optional<String> configurationId = parseSapConfigurationId(connector, externalCredentialsIndex);
			if (configurationId.isEmpty() || StringUtils.isEmpty(configurationId.get())) {
				continue;
			}
			sapConfigIds.add(configurationId.get());
		}
		return sapConfigIds;
	}

	private static Optional<String> parseSapConfigurationId(ConnectorConfiguration connectorConfiguration,
															ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// ABAP Git connectors name their configuration directly, while plain Git connectors only
		// qualify if their account URI plus path suffix points into the sap.abap.system directory.
		if (connectorConfiguration.getType().equals(ERepositoryConnector.ABAP_GIT.getReadableName())) {
			return Optional.ofNullable(connectorConfiguration.getOptionValue("SAP connection"));
		} else if (connectorConfiguration.getType().equals(ERepositoryConnector.GIT.getReadableName())) {
			// only supports Git connectors pointing to an SAP repository (.../sap.abap.system/<configuration id>/git)
			String accountIdentifier = connectorConfiguration.getOptionValue("Account");
			Optional<ExternalCredentials> externalCredentials = Optional.ofNullable(
					externalCredentialsIndex.getExternalCredentials(accountIdentifier));
			if (externalCredentials.isEmpty()) {
				// A Git connector with an unknown account is reported as a server error rather
				// than skipped.
				throw new InternalServerErrorException("No external accounts " + accountIdentifier + " found.");
			}
			String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
			// ensureEndsWith prevents the URI and the suffix from being glued together without a
			// separator, and separators are normalized so the "/" pattern also matches Windows
			// paths.
			String uri = UniformPathUtils.normalizeAllSeparators(
					StringUtils.ensureEndsWith(externalCredentials.get().uri, "/") + pathSuffix);
			Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(uri);
			if (matcher.find()) {
				return Optional.ofNullable(matcher.group(1));
			}
		}
		return Optional.empty();
	}

	@VisibleForTesting
	static List<String> parseAbapNamespace(String filesPattern) {
		if (StringUtils.isEmpty(filesPattern)) {
			return CollectionUtils.emptyList();
		}
		// Patterns may be separated by commas or line breaks, so both list styles are accepted.
		String[] filePatterns = filesPattern.split("[,\\r\\n]");

		// Comment lines starting with "#" are ignored, and only patterns aimed at ABAP files or
		// whole subtrees count.
		Predicate<String> isAbapFilePattern = patternString -> !patternString.startsWith("#") &&
				(patternString.endsWith("*.abap") || patternString.endsWith("**"));
		Function<String, String> parseNamespace =
				patternString -> patternString.substring(0, patternString.indexOf('*')).replace('!', '/')
						.replaceAll("\\/+", "/");
		return Arrays.stream(filePatterns).map(String::trim).map(String::toLowerCase)
				.map(patternString -> StringUtils.stripPrefix(patternString, "**/")).filter(isAbapFilePattern)
				.map(parseNamespace).map(String::toUpperCase).filter(namespace -> !namespace.isEmpty()).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Uses the service permissions of the requesting entity to look for all projects, that have the given SAP
	 * system with the given
	 * identifier connected.
	 *
	 * @param sapSystemId Identifier of the SAP-System
	 * @param indexLayer Used to resolve the project/system
	 * @param permissions Used to include projects the user can see
	 */
	public static List<PublicProjectId> getProjects(String sapSystemId, IndexLayer indexLayer,
													ServicePermissions permissions) throws StorageException {
		List<PublicProjectId> projects = new ArrayList<>();
		for (ProjectInfo project : permissions.getVisibleProjects()) {
			// found project connected to given SAP-System
			String sapSystemIdFromProject = getSapSystemIdFromConnector(project, indexLayer).orElse(null);
			if (Objects.equals(sapSystemIdFromProject, sapSystemId)) {
				projects.add(project.getPrimaryPublicId());
			}
		}

		// Sorting gives callers a stable order, independent of the order of visible projects.
		Collections.sort(projects);
		return projects;
	}

	/** Returns the SAP-System ID of the given project if a SAP-System is connected, otherwise empty. */
	public static Optional<String> getSapSystemIdFromConnector(ProjectInfo projectInfo, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);

		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			String configurationId =
					parseSapConfigurationId(connectorConfiguration, externalCredentialsIndex).orElse(null);

			// Only the first SAP-related connector of a project decides the result, and later
			// connectors are not looked at.
			if (configurationId != null) {
				Optional<String> sapSystemId = getSapSystemIdFromGlobalSapSettings(configurationId, serverOptionIndex);
				// If the global settings have no R/3 name, a configuration ID that looks like a
				// system ID, such as "CB1", is used instead.
				if (sapSystemId.isEmpty() && IS_LIKELY_SAP_SYSTEM_ID_PATTERN.matcher(configurationId).matches()) {
					sapSystemId = Optional.of(configurationId);
				}
				return sapSystemId;
			}
		}

		return Optional.empty();
	}

	/**
	 * Retrieves the SAP-System ID from the global sap setting.
	 *
	 * @param configurationId created/entered sap Configuration ID
	 */
	private static Optional<String> getSapSystemIdFromGlobalSapSettings(String configurationId,
																		ServerOptionIndex serverOptionIndex)
			throws StorageException {
		AbapSystemDescription sapServerOption =
				getAbapSystemDescriptionFromGlobalSettings(configurationId, serverOptionIndex);

		// An empty jcoR3Name is treated like a missing description.
		if (sapServerOption != null && !sapServerOption.jcoR3Name.isEmpty()) {
			return Optional.of(sapServerOption.jcoR3Name);
		}
		return Optional.empty();
	}

	/** Retrieves the Sap System Description with the SapSystemId from the global sap setting. */
	public static @Nullable AbapSystemDescription getAbapSystemDescriptionFromGlobalSettings(String configurationId,
																							 ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance()
				.getOption(
						"server", "sap.abap.system",
						configurationId, AbapSystemDescription.class, serverOptionIndex
				);
	}

	/**
	 * Triggers the update of all projects that are connected to the given SAP system.
	 *
	 * @param sapConnectionIdentifier Identifier of the SAP-System whose projects should be updated.
	 * @param indexLayer Used to resolve the projects/systems
	 * @return <code>true</code> if a project was found and updated, <code>false</code> if no projects were found that
	 * use this sap system
	 */
	public static boolean updateProjects(String sapConnectionIdentifier, IndexLayer indexLayer)
			throws StorageException {
		boolean isAnyProjectUpdated = false;
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// find all projects in Melnevo
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			ProjectConfiguration projectConfig = ProjectUtils.retrieveProjectConfig(projectInfo, indexLayer);

			// iterate over all connectors in project to check if abap repository connector is configured and uses the
			//  given sap system
			for (ConnectorConfiguration connectorConfiguration : projectConfig.getConnectors()) {
				// not a abap git connector configuration
				if (!ERepositoryConnector.ABAP_GIT.getReadableName().equals(connectorConfiguration.getType())) {
					continue;
				}
				// triggered system not connected to this abap git connector
				if (!sapConnectionIdentifier.equals(
						connectorConfiguration.getOptionValue("SAP connection"))) {
					continue;
				}

				// The trigger name must match the one the connector registers: "<connector
				// id>-AbapChangeRetriever".
				String triggerName =
						connectorConfiguration.getIdentifier() + "-" + AbapChangeRetriever.class.getSimpleName();
				ISchedulerCommunicator.getInstance()
						.scheduleExternallyStartedTrigger(indexLayer, projectInfo.getInternalId(), triggerName);

				isAnyProjectUpdated = true;
			}
		}
		return isAnyProjectUpdated;
	}

	/**
	 * Schedules all triggers that are affected by the given repository update.
	 */
	@Deprecated
	public static void updateProjects(File repositoryLocation, IndexLayer indexLayer) throws StorageException {
		String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, null);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, null);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, null);
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer, null);
	}

	public static String getAbapVersionFromIndex(SapVersionIndex sapVersionIndex, Set<String> sapConfigurationIds) {
		try {
			// Only versions of this project's SAP configurations are considered, and duplicates
			// are kept here.
			List<String> usedAbapVersions =
					sapVersionIndex.getVersionsByConnectionId().entrySet().stream()
							.filter(entry -> sapConfigurationIds.contains(entry.getKey()))
							.map(Map.Entry::getValue)
							.map(SapVersion::getAbapVersion)
							.collect(Collectors.toList());
			if (usedAbapVersions.isEmpty()) {
				LOGGER.warn("Could not determine the used ABAP version automatically: No SAP system is connected." +
						"\nDefaulting to abaplint syntax version " + DEFAULT_ABAPLINT_VERSION + "." +
						"\nTo set a specific abaplint syntax version, please provide it in the analysis profile via " +
						"the option `ABAPLint default language`.");
				return DEFAULT_ABAPLINT_VERSION;
			}
			return getLowestAbapLintCompatibleVersion(sapConfigurationIds, usedAbapVersions);
		} catch (StorageException e) {
			LOGGER.warn("Could not determine the used ABAP version automatically." +
					"\nDefaulting to abaplint syntax version " + DEFAULT_ABAPLINT_VERSION + "." +
					"\nPlease check the worker log for connection issues.");
			return DEFAULT_ABAPLINT_VERSION;
		}
	}

	/**
	 * Returns the lowest abapLint compatible version of the given ABAP versions. If abaplint compatibility cannot be
	 * determined, a default version is returned.
	 */
	private static String getLowestAbapLintCompatibleVersion(Set<String> sapConfigurationIds,
															 List<String> abapVersions) {
		List<String> abapLintVersions = getCompatibleAbapLintVersions(abapVersions);

		String formattedAbapVersions = StringUtils.joinDifferentLastDelimiter(
				abapVersions.stream().distinct().toList(), ", ", " and ");

		if (abapLintVersions.isEmpty()) {
			LOGGER.warn(
					"Could not determine some abaplint compatible version for ABAP " + StringUtils.pluralize(
							"version", abapVersions.size()) + ": " + formattedAbapVersions + ". Defaulting to "
							+ DEFAULT_ABAPLINT_VERSION);
			return DEFAULT_ABAPLINT_VERSION;
		}

		// Picks the lexicographically smallest version, the most conservative syntax. For example
		// "v740sp05" sorts before "v750", and "v740sp02" sorts before "v740sp05".
		String version = abapLintVersions.stream().sorted().findFirst().get();

		String message =
				"This project uses SAP " + StringUtils.pluralize("system", sapConfigurationIds.size()) + ": " +
						StringUtils.joinDifferentLastDelimiter(sapConfigurationIds.stream().toList(), ", ",
								" and ");
		message += " with ABAP " + StringUtils.pluralize("version", abapVersions.size()) + ": " +
				formattedAbapVersions;
		message += "\nabaplint syntax version " + version + " chosen from applicable abaplint syntax " +
				StringUtils.pluralize("version", abapLintVersions.size()) + ": " +
				StringUtils.joinDifferentLastDelimiter(abapLintVersions, ", ", " and ") + ".";

		// More than one candidate means the choice was ambiguous, so it is logged as a warning
		// with a hint on overriding it.
		if (abapLintVersions.size() > 1) {
			message +=
					"\nTo set a specific abaplint syntax version, please provide an abaplint.json file manually, " +
							"either in the repository or in the analysis profile.";
			LOGGER.warn(message);
		} else {
			LOGGER.info(message);
		}

		return version;
	}

	/**
	 * Returns the compatible abaplint version of the given ABAP version. If abaplint compatibility cannot be
	 * determined, return an empty optional string.
	 */
	@VisibleForTesting
	static Optional<String> getCompatibleAbapLintVersion(String version) {
		// cut off revision / support stack version
		String threeDigitVersion = version.substring(0, 3);
		// An S/4HANA component such as "10A" is mapped to its ABAP release before the switch, for
		// example "10A" becomes "750".
		threeDigitVersion = resolveAbapVersionFromS4HanaComponent(threeDigitVersion);
		return switch (threeDigitVersion) {
			case "757", "756", "755", "754", "753", "752", "751", "750", "702", "700" ->
					Optional.of("v".concat(threeDigitVersion));
			// 740 is split by support package because abaplint has several 740 sub-versions.
			case "740" -> Optional.of(getAbapLintCompatibleToAbapKernel740(version));
			default -> Optional.empty();
		};
	}

	/** Returns the compatible abaplint versions for the given ABAP versions, if some abaplint version is compatible. */
	@VisibleForTesting
	static List<String> getCompatibleAbapLintVersions(Collection<String> abapVersions) {
		return abapVersions.stream()
				.map(AbapProjectUtils::getCompatibleAbapLintVersion)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.toList();
	}

	// For abap version 740, we have to resolve the support package number to one of the supported subversions
	//  from abaplint
	private static String getAbapLintCompatibleToAbapKernel740(String version) {
		try {
			// The characters from index 6 onward are read as the support package, for example
			// "7400012" gives 12 and maps to "v750". A version shorter than 6 characters throws
			// StringIndexOutOfBoundsException, which is not caught here.
			int supportPackageNumber = Integer.parseInt(version.substring(6).toLowerCase());
			// Support packages 0 to 2 map to sp02, 3 to 5 to sp05, 6 to 8 to sp08, and above 8 to
			// v750.
			if (supportPackageNumber <= 2) {
				return "v740sp02";
			} else if (supportPackageNumber <= 5) {
				return "v740sp05";
			} else if (supportPackageNumber > 8) {
				return "v750";
			} else {
				return "v740sp08";
			}
		} catch (NumberFormatException e) {
			// fallback for support package numbers that cannot be parsed
			return "v750";
		}
	}

	/**
	 * Maps the last letter of S/4HANA component versions to a matching ABAP version.
	 * If no match can be found, the most recent version is returned.
	 */
	private static String resolveAbapVersionFromS4HanaComponent(String version) {
		// Only the last of the three characters decides the mapping, and digits mean a plain ABAP
		// release.
		char lastCharacter = version.charAt(version.length() - 1);
		if (Character.isDigit(lastCharacter)) {
			return version;
		}
		return switch (lastCharacter) {
			case 'A' -> "750";
			case 'B' -> "751";
			case 'C' -> "752";
			case 'D' -> "753";
			case 'E' -> "754";
			case 'F' -> "755";
			case 'G' -> "756";
			default -> // default to most recent version
					"757";
		};
	}

	/**
	 * Builds a minimal project with one ABAP Git connector bound to the given SAP system.
	 */
	public static ProjectConfiguration createTestConfiguration(PublicProjectId publicProjectId, String sapSystemId) {
		ProjectConfiguration projectConfiguration =
				new ProjectConfiguration(publicProjectId.toString(), publicProjectId, "Some analysis profile");
		ConnectorConfiguration connectorConfiguration =
				new ConnectorConfiguration(ERepositoryConnector.ABAP_GIT.getReadableName(), "ABAP-GIT Connector");
		connectorConfiguration.setOptionValue("SAP connection", sapSystemId);
		projectConfiguration.addConnector(connectorConfiguration);
		return projectConfiguration;
	}
}
