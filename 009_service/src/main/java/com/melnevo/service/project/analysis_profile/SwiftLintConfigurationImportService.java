/*
 * Turns an uploaded SwiftLint YAML configuration into a stored SwiftLint analysis profile for
 * Swift. Two static sets are loaded once: the check mappings from a TSV resource, kept only if
 * they have a default enablement, and the SwiftLint default rule names from a text resource. Each
 * request builds an id-to-mapping map and a group-to-category map from those mappings.
 * importConfiguration then creates a template and a profile named after the uploaded file, parses
 * the YAML, and picks either the only_rules mode or the opt-in/disabled mode to work out an
 * enablement for every mapped check. It writes those into the groups, may disable the remaining
 * checks, and stores the profile. A new summary per request collects the profile name and
 * unsupported rule names.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.SwiftLintConfiguration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Allows import of SwiftLint Configurations. */
@Path("api/import-swiftlint-configuration")
public class SwiftLintConfigurationImportService extends ApiBase {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The supported check mappings that are translatable to a Melnevo analysis profile. */
	private static final Collection<CheckMapping> CHECK_MAPPINGS = readCheckMappings();

	/** The SwiftLint default rules, read from a resource file. */
	private static final Set<String> SWIFTLINT_DEFAULT_RULES = readSwiftLintDefaultRules();

	/**
	 * SafeConstructor limits the YAML to standard types, so the loaded document consists of plain
	 * maps, lists and scalars.
	 */
	private final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

	/** Imports a SwiftLint configuration from the given file contents. */
	@POST
	@Operation(
			summary = "Upload SwiftLint Configuration",
			description = "Uploads SwiftLint Configurations which are then converted to Melnevo analysis profiles. " +
					"Returns a textual summary of the import process",
			tags = "Analysis profiles"
	)
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes("multipart/form-data")
	public SwiftLintConfigurationImportSummary importSwiftLintConfiguration(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("configuration") FormDataBodyPart configuration,
			@FormDataParam("enable-melnevo-defaults") boolean enableMelnevoDefaults)
			throws ProjectConfigurationException, StorageException, IOException {
		SwiftLintConfigurationImportSummary importSummary = new SwiftLintConfigurationImportSummary();
		// Derived from the mappings: each group maps to the category of its checks; if checks in
		// one group have different categories, the last one read wins.
		Map<String, String> groupToQualityIndicatorMapping = getAnalysisGroupToQualityIndicatorMapping();
		// Collectors.toMap throws IllegalStateException if two mappings share a check id.
		Map<String, CheckMapping> checkMappingById = CHECK_MAPPINGS.stream()
				.collect(Collectors.toMap(checkMapping -> checkMapping.checkId, checkMapping -> checkMapping));
		importConfiguration(importSummary, groupToQualityIndicatorMapping, checkMappingById, configuration,
				enableMelnevoDefaults);
		return importSummary;
	}

	/** @see #SWIFTLINT_DEFAULT_RULES */
	private static @NonNull Set<String> readSwiftLintDefaultRules() {
		try {
			// Lines are read as UTF-8 and lines starting with "#" are dropped; blank lines are not
			// filtered out.
			return CollectionUtils.filterToSet(
					CollectionUtils.asHashSet(
							StringUtils.splitLines(FileSystemUtils
									.readStream(SwiftLintConfigurationImportService.class
											.getResourceAsStream("swiftlint-default-rules.txt"), StandardCharsets.UTF_8))),
					line -> !line.startsWith("#"));
		} catch (IOException e) {
			// With an empty set, the opt-in/disabled mode enables no default rules beyond the
			// mappings' own defaults.
			LOGGER.error("IO error reading SwiftLint default rules file: " + e, e);
			return Collections.emptySet();
		}
	}

	private void importConfiguration(SwiftLintConfigurationImportSummary importSummary,
									 Map<String, String> groupToQualityIndicatorMapping,
									 Map<String, CheckMapping> checkMappingById,
									 FormDataBodyPart configuration, boolean enableMelnevoDefaults)
			throws ProjectConfigurationException, StorageException {
		ConfigurationTemplate configurationTemplate =
				AnalysisProfileImportUtils.createConfigurationTemplate(EAnalysisTool.SWIFT_LINT,
						EnumSet.of(ELanguage.SWIFT), enableMelnevoDefaults, groupToQualityIndicatorMapping,
						getGlobalStorageSystem());

		// The profile is named after the uploaded file, minus a ".yml" suffix.
		AnalysisProfile analysisProfile =
				createAnalysisProfile(getAnalysisProfileName(configuration), configurationTemplate);
		importSummary.profileNames.add(analysisProfile.getName());
		Map<String, AnalysisGroup> analysisGroupsByName =
				AnalysisProfileImportUtils.getAnalysisGroupsByName(analysisProfile);

		// The top level of the YAML must be a mapping; rule lists and per-rule settings are read
		// from it by key.
		Map<String, Object> configurationYaml = yaml.load(configuration.getEntityAs(InputStream.class));
		Set<String> disabledRules = getRuleList(configurationYaml, "disabled_rules");
		Set<String> optInRules = getRuleList(configurationYaml, "opt_in_rules");
		Set<String> onlyRules = getRuleList(configurationYaml, "only_rules");
		// A non-empty only_rules list takes precedence, and disabled_rules and opt_in_rules are
		// then ignored.
		if (!CollectionUtils.isNullOrEmpty(onlyRules)) {
			importOnlyGivenRules(importSummary, checkMappingById, analysisGroupsByName, onlyRules, configurationYaml);
		} else {
			importOptInAndDisabledRules(importSummary, checkMappingById, analysisGroupsByName, disabledRules, optInRules,
					configurationYaml);
		}

		// With defaults off, every check in the groups whose id has no mapping is disabled through
		// the template.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportUtils.disableAllChecksExcept(analysisGroupsByName.values(), checkMappingById.keySet(),
					configurationTemplate);
		}

		AnalysisProfileImportUtils.writeProfile(analysisProfile, getIndexLayer(), getPermissions());
	}

	/**
	 * Starts from the default enablement of all checks, enables the SwiftLint default rules and the opt-in rules and
	 * turns off the disabled rules. Rules with 'error' severity are set to red, all others to yellow.
	 */
	private static void importOptInAndDisabledRules(SwiftLintConfigurationImportSummary importSummary,
													Map<String, CheckMapping> checkMappingById,
													Map<String, AnalysisGroup> analysisGroupsByName,
													Set<String> disabledRules, Set<String> optInRules,
													Map<String, Object> configurationYaml) {
		// Every mapped check starts from its default enablement, so each mapping id has a non-null
		// entry for setCheckEnablement.
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		CHECK_MAPPINGS.forEach(checkMapping -> enablementByCheckId.put(checkMapping.checkId,
				checkMapping.defaultEnablement));
		// Listed rules without a mapping are reported as unsupported; they still enter the map
		// below, but setCheckEnablement reads only mapped ids, so they have no effect.
		importSummary.unsupportedChecks
				.addAll(new ArrayList<>(CollectionUtils.subtract(disabledRules, checkMappingById.keySet())));
		importSummary.unsupportedChecks
				.addAll(new ArrayList<>(CollectionUtils.subtract(optInRules, checkMappingById.keySet())));
		// Order matters: default rules, then opt-ins, then disabled rules, so a rule listed in
		// disabled_rules ends OFF even if it is a default or opt-in rule.
		for (String swiftLintDefaultRule : SWIFTLINT_DEFAULT_RULES) {
			enablementByCheckId.put(swiftLintDefaultRule, getRuleEnablement(swiftLintDefaultRule, configurationYaml));
		}
		for (String optInRule : optInRules) {
			enablementByCheckId.put(optInRule, getRuleEnablement(optInRule, configurationYaml));
		}
		for (String disabledRule : disabledRules) {
			enablementByCheckId.put(disabledRule, EFindingEnablement.OFF);
		}
		setCheckEnablement(analysisGroupsByName, enablementByCheckId);
	}

	private static EFindingEnablement getRuleEnablement(String rule, Map<String, Object> configurationYaml) {
		// A missing key becomes "null" and gives YELLOW. A nested map such as {severity: error}
		// prints as "{severity=error}", so the contains check matches it; "warning" gives YELLOW
		// and "error" gives RED.
		String yamlSetting = String.valueOf(configurationYaml.get(rule));
		if ("error".equals(yamlSetting) || yamlSetting.contains("severity=error")) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	/**
	 * Enables only the given supported rules (red for 'error' severity, yellow otherwise) and turns off all other
	 * checks.
	 */
	private static void importOnlyGivenRules(SwiftLintConfigurationImportSummary importSummary,
											 Map<String, CheckMapping> checkMappingById,
											 Map<String, AnalysisGroup> analysisGroupsByName, Set<String> onlyRules,
											 Map<String, Object> configurationYaml) {
		// Only rules with a mapping can be enabled; the rest are listed as unsupported.
		importSummary.unsupportedChecks
				.addAll(new ArrayList<>(CollectionUtils.subtract(onlyRules, checkMappingById.keySet())));
		Set<String> supportedRules = CollectionUtils.intersectionSet(onlyRules, checkMappingById.keySet());
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		// Every mapped check starts OFF, so anything not named in only_rules stays disabled.
		CHECK_MAPPINGS.forEach(checkMapping -> enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.OFF));
		supportedRules
				.forEach(rule -> enablementByCheckId.put(rule, getRuleEnablement(rule, configurationYaml)));
		setCheckEnablement(analysisGroupsByName, enablementByCheckId);
	}

	/** Returns the name of the analysis profile. */
	private static String getAnalysisProfileName(FormDataBodyPart bodyPart) {
		// The name comes from the Content-Disposition file name: "rules.yml" gives "rules", while
		// a ".yaml" file keeps its suffix.
		return StringUtils.stripSuffix(bodyPart.getContentDisposition().getFileName(), ".yml");
	}

	/** Set the enablement of the given checks in their respective analysis group. */
	private static void setCheckEnablement(Map<String, AnalysisGroup> analysisGroupsByName,
										   Map<String, EFindingEnablement> enablementByCheckId) {
		// Both callers put every mapping id into enablementByCheckId first, so get never returns
		// null here; each mapping's group must also exist in analysisGroupsByName.
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			String groupName = checkMapping.group;
			analysisGroupsByName.get(groupName)
					.setOptionValue(checkMapping.checkId, enablementByCheckId.get(checkMapping.checkId).toString());
		}
	}

	/** Maps each analysis group of the check mappings to the category of its checks. */
	private static Map<String, String> getAnalysisGroupToQualityIndicatorMapping() {
		Map<String, String> groupToQualityIndicatorMapping = new HashMap<>();
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			groupToQualityIndicatorMapping.put(checkMapping.group, checkMapping.category);
		}
		return groupToQualityIndicatorMapping;
	}

	/**
	 * Quality indicators and global options come from the template; they must exist before groups
	 * are looked up by name.
	 */
	private static @NonNull AnalysisProfile createAnalysisProfile(String profileName,
																  ConfigurationTemplate configurationTemplate) {
		AnalysisProfile analysisProfile =
				new AnalysisProfile(profileName, EnumSet.of(ELanguage.SWIFT), Set.of(EAnalysisTool.SWIFT_LINT));
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);
		return analysisProfile;
	}

	private static Set<String> getRuleList(Map<String, Object> parsedYaml, String ruleListName) {
		// The key must hold a YAML list; a missing key gives an empty set, and each entry is
		// turned into its string form.
		List<?> rules = (List<?>) parsedYaml.get(ruleListName);
		if (rules == null) {
			return Collections.emptySet();
		}
		return CollectionUtils.mapToSet(rules, Object::toString);
	}

	/** Read all mappings from the mappings TSV file. Only return mappings that have a default enablement. */
	private static Collection<CheckMapping> readCheckMappings() {
		// The resource path is resolved relative to the SwiftLintConfiguration class.
		Resource mappingsFile = Resource.of(SwiftLintConfiguration.class, "message/swiftlint/check-mappings.tsv");
		// Mappings without a default enablement are dropped, so all later code can rely on a
		// non-null defaultEnablement.
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile).values().stream()
				.filter(mapping -> mapping.defaultEnablement != null).collect(Collectors.toList());
	}

	/** Holds the entire summary of the import process including warnings and messages. */
	public static class SwiftLintConfigurationImportSummary {

		/** Rules of the configuration that are not supported. */
		@JsonProperty("unsupportedChecks")
		private Set<String> unsupportedChecks = new HashSet<>();

		/** The newly generated profile names. */
		@JsonProperty("profileNames")
		private List<String> profileNames = new ArrayList<>();

		/**
		 * Only the endpoint creates instances, and it creates a new one for each request.
		 */
		private SwiftLintConfigurationImportSummary() {
			// nothing to initialize
		}

	}

}
