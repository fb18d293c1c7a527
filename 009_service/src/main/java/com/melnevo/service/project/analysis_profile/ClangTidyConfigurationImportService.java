/*
 * Converts an uploaded .clang-tidy YAML file into a Melnevo analysis profile through a multipart
 * POST endpoint, and reports what could not be carried over. The upload is parsed with SnakeYAML
 * into plain maps. The target profile is then either an existing profile loaded by name or a new
 * one built from a configuration template. Next, the Checks and WarningsAsErrors fields are
 * applied to the profile's analysis groups, followed by CheckOptions, and the profile is written
 * back. Static tables are read once from a TSV resource when the class is initialised and split
 * into importable mappings and ignored mappings. The helpers fill one shared summary object as
 * they run.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Service for converting .clang-tidy configuration files into Melnevo analysis
 * profiles.
 */
@Path("api/import-clang-tidy-configuration")
public class ClangTidyConfigurationImportService extends ApiBase {

	/** Name prefix of the clang-diagnostic-* checks. */
	private static final String CLANG_DIAGNOSTIC_PREFIX = "clang-diagnostic-";

	/**
	 * The new profile is created for these languages, and the configuration template is requested
	 * for the same set.
	 */
	private static final Set<ELanguage> CLANG_TIDY_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * All clang-tidy check mappings, loaded from the clang-tidy/check-mappings.tsv
	 * resource file.
	 */
	private static final Map<String, CheckMapping> ALL_CHECK_MAPPINGS = readAllCheckMappings();
	/**
	 * Only mappings with a non-null effective default enablement are importable. Together with
	 * IGNORED_CHECK_IDS this splits ALL_CHECK_MAPPINGS into two disjoint parts.
	 */
	private static final Collection<CheckMapping> CHECK_MAPPINGS = ALL_CHECK_MAPPINGS.values().stream()
			.filter(m -> m.getEffectiveDefaultEnablement() != null)
			.collect(Collectors.toList());
	/**
	 * Collectors.toMap throws IllegalStateException during class initialisation if two importable
	 * mappings share a checkId.
	 */
	private static final Map<String, CheckMapping> CHECK_MAPPING_BY_ID =
			CHECK_MAPPINGS.stream().collect(Collectors.toMap(m -> m.checkId, m -> m));

	/**
	 * These known checks have no default enablement. They are used only to decide whether an
	 * unmatched Checks token is reported as skipped rather than unsupported.
	 */
	private static final Set<String> IGNORED_CHECK_IDS = ALL_CHECK_MAPPINGS.values().stream()
			.filter(m -> m.getEffectiveDefaultEnablement() == null)
			.map(m -> m.checkId)
			.collect(Collectors.toUnmodifiableSet());

	/**
	 * Maps dotted clang-tidy option keys of the form check.Option to Melnevo config item names. A
	 * key that is missing here is reported as an unsupported option.
	 */
	private static final Map<String, String> OPTION_ID_TO_READABLE_NAME =
			ClangTidyConfiguration.buildOptionIdToReadableNameMap();

	/**
	 * SafeConstructor restricts loading to standard YAML types, so the result contains only maps,
	 * lists and scalars and never arbitrary Java objects.
	 */
	private final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

	/**
	 * Requires the CREATE_ANALYSIS_PROFILES global permission. Parse errors, a missing profile on
	 * merge, and a CheckOptions value that is not a list all surface as 400 Bad Request. Storage
	 * and configuration exceptions propagate unchanged.
	 */
	@POST
	@Operation(summary = "Upload clang-tidy configuration", description = "Uploads a .clang-tidy configuration file which is then converted to a Melnevo analysis profile. Returns a summary of the import process.", tags = {
			"Analysis profiles"
	})
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public ClangTidyConfigurationImportSummary importClangTidyConfiguration(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary")) @FormDataParam("configuration") FormDataBodyPart configuration,
			@Parameter(description = "Name of the analysis profile to create.") @FormDataParam("profile-name") @Nullable String profileNameOverride,
			@Parameter(description = "If true, Melnevo's default checks are included in addition to those from the uploaded configuration. If false, the profile will only contain checks derived from the uploaded configuration.") @FormDataParam("enable-melnevo-defaults") boolean enableMelnevoDefaults,
			@Parameter(description = "If true, merges the uploaded configuration into the existing profile with the given name.") @FormDataParam("merge-with-existing") boolean mergeWithExisting)
			throws ProjectConfigurationException, StorageException {
		// A null or blank override falls back to the upload's file name. For example, an upload
		// named project.clang-tidy gives the profile name project.
		String profileName = profileNameOverride != null && !profileNameOverride.isBlank()
				? profileNameOverride
				: deriveProfileName(configuration.getContentDisposition().getFileName());

		// Parsing happens before any storage access, so a malformed upload is rejected before a
		// profile is looked up or created.
		Map<String, Object> parsedYaml = parseClangTidyYaml(configuration);

		var summary = new ClangTidyConfigurationImportSummary(profileName);

		// This stays null on the merge path and later serves as the marker that the profile was
		// newly created.
		ConfigurationTemplate configurationTemplate = null;
		AnalysisProfile analysisProfile;
		if (mergeWithExisting) {
			// When merging, the existing profile's groups and option values are kept, and only the
			// fields present in the upload overwrite them.
			analysisProfile = getGlobalStorageSystem().openGlobalIndex(AnalysisProfileIndex.class)
					.getProfile(profileName);

			if (analysisProfile == null) {
				throw new BadRequestException("Analysis profile '" + profileName + "' does not exist.");
			}
		} else {
			// Each group is mapped to the category of its check mappings so that the template can
			// assign quality indicators.
			Map<String, String> groupToQualityIndicatorMapping = buildGroupToQualityIndicatorMapping();
			configurationTemplate =
					AnalysisProfileImportServiceUtils.getConfigurationTemplate(EAnalysisTool.CLANG_TIDY,
							CLANG_TIDY_LANGUAGES, enableMelnevoDefaults, groupToQualityIndicatorMapping,
							getGlobalStorageSystem());

			// The new profile is limited to the clang-tidy tool. Indicators and global options
			// have to be created from the template before groups are looked up below.
			analysisProfile = new AnalysisProfile(profileName, CLANG_TIDY_LANGUAGES, Set.of(EAnalysisTool.CLANG_TIDY));
			AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
			AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);
		}

		// Both apply steps find groups by the group name stored in each check mapping. Mappings
		// whose group is missing from the profile are skipped without being reported.
		Map<String, AnalysisGroup> analysisGroupsByName =
				AnalysisProfileImportUtils.getAnalysisGroupsByName(analysisProfile);

		// Both steps change option values on these groups in place. Check enablement is written
		// before check-specific options.
		applyChecks(parsedYaml, CHECK_MAPPING_BY_ID, analysisGroupsByName, summary);
		applyCheckOptions(parsedYaml, CHECK_MAPPING_BY_ID, analysisGroupsByName, summary);

		// Default checks are disabled only on newly created profiles, so a merged profile keeps
		// its current defaults. The importable check IDs are passed along with the groups.
		if (configurationTemplate != null && !enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils.disableTemscaleDefaultChecks(analysisGroupsByName.values(),
					configurationTemplate, CHECK_MAPPING_BY_ID.keySet());
		}

		// The summary is returned only after the write succeeds.
		AnalysisProfileImportServiceUtils.writeProfile(analysisProfile, getGlobalStorageSystem(), getPermissions());
		return summary;
	}

	private Map<String, Object> parseClangTidyYaml(FormDataBodyPart configuration) {
		Map<String, Object> parsedYaml;
		try {
			// Because load is generic, a top-level list or scalar fails only at this assignment to
			// a Map. That failure shows up as the ClassCastException handled below.
			parsedYaml = yaml.load(configuration.getEntityAs(InputStream.class));
		} catch (YAMLException e) {
			// catches both syntactic and semantic YAML errors, which we treat as bad request directly to the caller
			throw new BadRequestException("The uploaded file is not a valid YAML file.", e);
		} catch (ClassCastException e) {
			// catches the case where the top-level YAML structure is not a mapping (e.g., it's a list or a scalar)
			throw new BadRequestException("Invalid .clang-tidy file: expected a YAML mapping at the top level.", e);
		}
		// An empty document or one containing only comments loads as null.
		if (parsedYaml == null) {
			throw new BadRequestException("Invalid .clang-tidy file: the file is empty.");
		}
		return parsedYaml;
	}

	/** Parses the {@code Checks} field and sets the result in the corresponding options of the Melnevo groups. */
	private static void applyChecks(Map<String, Object> parsedYaml, Map<String, CheckMapping> checkMappingById,
									Map<String, AnalysisGroup> analysisGroupsByName,
									ClangTidyConfigurationImportSummary summary) {
		// If Checks is absent, no check enablement is changed. If it is present, every importable
		// check gets a value, and unlisted checks are explicitly set to OFF, even when merging.
		Object checksObj = parsedYaml.get("Checks");
		if (checksObj == null) {
			return;
		}
		String checksString = String.valueOf(checksObj);
		Map<String, Boolean> isEnabled = buildEnabledMap(checksString, checkMappingById.keySet(), summary);
		Map<String, EFindingEnablement> enablementByCheckId = resolveEnablement(isEnabled);
		applyWarningsAsErrors(parsedYaml, isEnabled, enablementByCheckId);

		// resolveEnablement adds an entry for every importable mapping, so the lookup below never
		// returns null.
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			AnalysisGroup group = analysisGroupsByName.get(checkMapping.group);
			if (group == null) {
				continue;
			}
			// The option name of a check's enablement option is the check ID itself.
			if (!group.getOptionNames().contains(checkMapping.checkId)) {
				continue;
			}
			group.setOptionValue(checkMapping.checkId, enablementByCheckId.get(checkMapping.checkId).toString());
		}
	}

	/** Builds a map indicating which check IDs are enabled given the {@code Checks} string. */
	private static Map<String, Boolean> buildEnabledMap(String checksString, Set<String> knownCheckIds,
														ClangTidyConfigurationImportSummary summary) {
		// Every known check starts disabled, so a check counts as enabled only if a token in the
		// Checks string turns it on.
		Map<String, Boolean> isEnabled = new HashMap<>();
		for (String checkId : knownCheckIds) {
			isEnabled.put(checkId, false);
		}
		// Tokens are applied from left to right, and later tokens override earlier ones. For
		// example, "-*,bugprone-*,-bugprone-foo" first disables everything, then enables all
		// bugprone checks except bugprone-foo.
		for (String token : checksString.split(",")) {
			token = token.trim();
			if (token.isEmpty()) {
				continue;
			}
			// A negative token only disables checks and is never reported, even if it matches
			// nothing.
			if (token.startsWith("-")) {
				String pattern = token.substring(1);
				expandGlob(pattern, knownCheckIds).forEach(id -> isEnabled.put(id, false));
			} else {
				Set<String> matched = expandGlob(token, knownCheckIds);
				matched.forEach(id -> isEnabled.put(id, true));
				// Only positive tokens that match no importable check are reported. For example,
				// "unknown-check" is added to unsupportedChecks, while "clang-diagnostic-unused"
				// is silently dropped.
				if (matched.isEmpty() && !token.startsWith(CLANG_DIAGNOSTIC_PREFIX)) {
					// If a token enables only ignored checks, we skip these checks but track them.
					// If a token matches neither a known nor an ignored check, we add it to the list of unsupported checks.
					// Tokens with the `clang-diagnostic-` prefix are not reported.
					Set<String> ignoredMatches = expandGlob(token, IGNORED_CHECK_IDS);
					if (ignoredMatches.isEmpty()) {
						summary.unsupportedChecks.add(token);
					} else {
						summary.skippedEnablingDisabledChecks.addAll(ignoredMatches);
					}
				}
			}
		}
		return isEnabled;
	}

	/** Maps each enabled check to a Melnevo error level based on its default enablement. */
	private static Map<String, EFindingEnablement> resolveEnablement(Map<String, Boolean> isEnabled) {
		// The result contains an entry for every importable check, enabled or not.
		Map<String, EFindingEnablement> enablementByCheckId = new HashMap<>();
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			if (isEnabled.get(checkMapping.checkId)) {
				EFindingEnablement effective = checkMapping.getEffectiveDefaultEnablement();
				// A check that is enabled explicitly but has OFF as its default is raised to
				// YELLOW, so enabling it has an effect. Any other default, such as RED, is kept as
				// it is.
				EFindingEnablement resolved = effective == EFindingEnablement.OFF ? EFindingEnablement.YELLOW : effective;
				enablementByCheckId.put(checkMapping.checkId, resolved);
			} else {
				enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.OFF);
			}
		}
		return enablementByCheckId;
	}

	/** Bumps errors up to RED for checks that are listed in {@code WarningsAsErrors}.
	 * Note that we definitively don't want warnings from disabled checks to be enabled through {@code WarningsAsErrors}.
	 * */
	private static void applyWarningsAsErrors(Map<String, Object> parsedYaml,
											  Map<String, Boolean> isEnabled,
											  Map<String, EFindingEnablement> enablementByCheckId) {
		// This runs after resolveEnablement, so it can only raise levels. A missing or blank
		// WarningsAsErrors changes nothing.
		Object warningsAsErrorsObj = parsedYaml.get("WarningsAsErrors");
		if (warningsAsErrorsObj == null) {
			return;
		}
		String warningsAsErrors = String.valueOf(warningsAsErrorsObj).trim();
		if (warningsAsErrors.isEmpty()) {
			return;
		}
		List<String> patterns = Arrays.stream(warningsAsErrors.split(","))
				.map(String::trim)
				.filter(p -> !p.isEmpty())
				.toList();

		// Treat a bare wildcard like an empty WarningsAsErrors
		boolean isAllWarnings = patterns.stream().anyMatch(p -> p.equals("*"));
		// A "*" pattern anywhere in the list, even combined with other patterns, leaves all levels
		// unchanged.
		if (isAllWarnings) {
			return;
		}
		for (String pattern : patterns) {
			for (CheckMapping checkMapping : CHECK_MAPPINGS) {
				// Only enabled checks currently at YELLOW are raised. Checks at OFF are never
				// switched on through this field, and checks already at RED stay RED.
				if (isEnabled.get(checkMapping.checkId) && matchesGlob(checkMapping.checkId, pattern)) {
					if (enablementByCheckId.get(checkMapping.checkId) == EFindingEnablement.YELLOW) {
						enablementByCheckId.put(checkMapping.checkId, EFindingEnablement.RED);
					}
				}
			}
		}
	}

	/** Parses the {@code CheckOptions} field and sets option values on the corresponding Melnevo groups. */
	private static void applyCheckOptions(Map<String, Object> parsedYaml, Map<String, CheckMapping> checkMappingById,
										  Map<String, AnalysisGroup> analysisGroupsByName, ClangTidyConfigurationImportSummary summary) {
		// If CheckOptions is absent, no option values are changed.
		Object checkOptionsValue = parsedYaml.get("CheckOptions");
		if (checkOptionsValue == null) {
			return;
		}
		// Entries of the sequence that are not maps are skipped silently. An entry without a key
		// produces the string "null", which has no dot and is therefore reported as unsupported.
		if (!(checkOptionsValue instanceof List<?>)) {
			throw new BadRequestException("Invalid .clang-tidy file: 'CheckOptions' must be a YAML sequence.");
		}
		List<?> checkOptionsList = (List<?>) checkOptionsValue;

		for (Object entry : checkOptionsList) {
			if (!(entry instanceof Map<?, ?> optionEntry)) {
				continue;
			}
			String optionId = String.valueOf(optionEntry.get("key"));

			// Options of clang-diagnostic checks are skipped without being reported.
			if (optionId.startsWith(CLANG_DIAGNOSTIC_PREFIX)) {
				continue;
			}
			String configItemName = determineConfigItemName(optionId, summary);
			if (configItemName == null) {
				continue;
			}
			// The check ID is the text before the first dot. For example,
			// readability-identifier-naming.ClassCase gives readability-identifier-naming.
			// determineConfigItemName only returns a name for dotted keys, so indexOf is never -1
			// here.
			String checkId = optionId.substring(0, optionId.indexOf('.'));
			CheckMapping checkMapping = checkMappingById.get(checkId);
			// Options whose check is not importable are dropped here without being added to the
			// summary.
			if (checkMapping == null) {
				continue;
			}
			AnalysisGroup group = analysisGroupsByName.get(checkMapping.group);
			if (group == null) {
				continue;
			}
			if (!group.getOptionNames().contains(configItemName)) {
				continue;
			}
			// The value is stored in its string form, so a missing value becomes "null".
			group.setOptionValue(configItemName, String.valueOf(optionEntry.get("value")));
		}
	}

	@Nullable
	private static String determineConfigItemName(String optionId,
												  ClangTidyConfigurationImportSummary summary) {
		// Keys without a dot cannot name a check option and are reported as unsupported.
		if (optionId.indexOf('.') < 0) {
			summary.unsupportedOptions.add(optionId);
			return null;
		}
		String configItemName = OPTION_ID_TO_READABLE_NAME.get(optionId);
		if (configItemName == null) {
			summary.unsupportedOptions.add(optionId);
			return null;
		}
		return configItemName;
	}

	/**
	 * Expands a glob pattern (containing {@code *} wildcards) into a
	 * set of matching check IDs by using regex.
	 * Each {@code *} matches any (possibly empty) sequence of characters.
	 */
	private static Set<String> expandGlob(String globPattern, Set<String> allCheckIds) {
		// Each call scans every ID in the given set and compiles one regex per ID.
		Set<String> matched = new HashSet<>();
		for (String checkId : allCheckIds) {
			if (matchesGlob(checkId, globPattern)) {
				matched.add(checkId);
			}
		}
		return matched;
	}

	/** Checks whether a check ID matches a glob pattern using case-sensitive regex matching. */
	private static boolean matchesGlob(String checkId, String globPattern) {
		// Everything except * is quoted between \Q and \E and therefore matched literally, and
		// matches() requires the whole ID to match. For example, "bugprone-*" becomes
		// \Qbugprone-\E.*\Q\E, which matches bugprone-use-after-move but not misc-bugprone-x.
		String regex = "\\Q" + globPattern.replace("*", "\\E.*\\Q") + "\\E";
		return checkId.matches(regex);
	}

	/** Derives a human-readable profile name from the file name. */
	private static String deriveProfileName(String fileName) {
		// For ".clang-tidy", dropping the leading dot leaves "clang-tidy", which does not end with
		// ".clang-tidy" and so is returned unchanged. For "a.clang-tidy", the result is "a". Only
		// a name that ends up empty, such as ".", falls back to the default.
		if (fileName.startsWith(".")) {
			fileName = fileName.substring(1);
		}
		fileName = StringUtils.stripSuffix(fileName, ".clang-tidy");
		return fileName.isEmpty() ? "clang-tidy" : fileName;
	}

	private static Map<String, String> buildGroupToQualityIndicatorMapping() {
		Map<String, String> mapping = new HashMap<>();
		// If importable mappings of the same group name different categories, the category of the
		// last mapping iterated wins.
		for (CheckMapping checkMapping : CHECK_MAPPINGS) {
			mapping.put(checkMapping.group, checkMapping.category);
		}
		return mapping;
	}

	/**
	 * This runs during static initialisation. The TSV path is resolved relative to
	 * ClangTidyConfiguration.
	 */
	private static Map<String, CheckMapping> readAllCheckMappings() {
		Resource mappingsFile =
				Resource.of(ClangTidyConfiguration.class, "clang-tidy/check-mappings.tsv");
		return CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
	}

	/** Summary of an import operation for the client. */
	public static class ClangTidyConfigurationImportSummary {
		@JsonProperty("profileName")
		private final String profileName;

		@JsonProperty("unsupportedChecks")
		private final Set<String> unsupportedChecks = new HashSet<>();

		/**
		 * This is a List, so a check matched by several enabling tokens can appear more than once.
		 * The other two collections are sets and deduplicate.
		 */
		@JsonProperty("skippedEnablingDisabledChecks")
		private final List<String> skippedEnablingDisabledChecks = new ArrayList<>();

		@JsonProperty("unsupportedOptions")
		private final Set<String> unsupportedOptions = new HashSet<>();

		/**
		 * The constructor sets only the profile name. All three collections start empty.
		 */
		@JsonCreator
		public ClangTidyConfigurationImportSummary(@JsonProperty("profileName") String profileName) {
			this.profileName = profileName;
		}
	}
}
