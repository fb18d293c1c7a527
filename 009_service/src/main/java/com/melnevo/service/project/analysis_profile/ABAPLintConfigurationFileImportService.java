/*
 * Turns uploaded abaplint JSON configuration files into analysis profiles, one profile per file,
 * and reports for each file which rules and rule options could be carried over. The endpoint reads
 * the abaplint tool's group-to-indicator mapping and finding descriptors once for the default code
 * scope and hands them to the per-file import. For each file, a configuration template is built
 * and an empty profile is filled with its quality indicators and global options. The file's rules
 * are then applied to the profile's analysis groups, and the profile is validated and stored with
 * the caller as owner. A summary object is filled in along the way and returned as JSON.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.findings.abaplint.ABAPLintConfigurationFile;
import com.melnevo.index.findings.abaplint.ABAPLintConfigurationFileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for the import of abaplint configuration files.
 */
@Path("api/import-abaplint-configuration")
public class ABAPLintConfigurationFileImportService extends ApiBase {

	/**
	 * Imports abaplint configuration files and returns a summary for each imported configuration file.
	 */
	@POST
	@Operation(summary = "Upload AbapLint configuration files", description = "Uploads AbapLint configuration files which are then converted to Melnevo analysis profiles. "
			+ "Returns a textual summary of the import process", tags = "Analysis profiles")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public List<ABAPLintConfigurationFileImportSummary> importAbapLintConfigurationFile(
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam(value = "configuration-files") List<FormDataBodyPart> configurationFiles,
			@FormDataParam(value = "enable-melnevo-defaults") boolean enableMelnevoDefaults)
			throws ProjectConfigurationException, JsonSerializationException, StorageException {
		// The tool configuration is processed for the default code scope before the three lookups
		// below read from it, and all uploaded files share the resulting tables.
		ABAPLintConfiguration configuration = ABAPLintConfiguration.getInstance();
		configuration.processMappingsAndDescription(CodeScopeAware.DEFAULT_CODE_SCOPE);
		Map<String, String> groupToQualityIndicator = configuration
				.getGroupToQualityIndicator(CodeScopeAware.DEFAULT_CODE_SCOPE);
		Map<String, FindingDescriptor> findingDescriptorsByFindingGroup = configuration
				.getFindingDescriptorsByFindingGroup(CodeScopeAware.DEFAULT_CODE_SCOPE);
		ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup = configuration
				.getFindingDescriptorsByAnalysisGroup(CodeScopeAware.DEFAULT_CODE_SCOPE);

		List<ABAPLintConfigurationFileImportSummary> result = new ArrayList<>();
		// Files are imported one after another and each profile is stored as soon as it is built,
		// so an exception on a later file ends the request while profiles from earlier files stay
		// written.
		for (FormDataBodyPart data : configurationFiles) {
			result.add(importConfigurationFile(data, enableMelnevoDefaults, groupToQualityIndicator,
					findingDescriptorsByAnalysisGroup, findingDescriptorsByFindingGroup));
		}
		return result;
	}

	private ABAPLintConfigurationFileImportSummary importConfigurationFile(FormDataBodyPart data,
			boolean enableMelnevoDefaults, Map<String, String> groupToQualityIndicator,
			ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup,
			Map<String, FindingDescriptor> findingDescriptorsByFindingGroup)
			throws ProjectConfigurationException, JsonSerializationException, StorageException {
		// The file name must contain ".json", and everything before its first occurrence becomes
		// the profile name, e.g. "strict.json" gives "strict" and "a.json.bak" gives "a".
		String profileName = data.getFormDataContentDisposition().getFileName();
		profileName = profileName.substring(0, profileName.indexOf(".json"));

		// The template fixes which indicators and groups the profile gets; with defaults disabled
		// it holds only the groups named in the abaplint mapping.
		ConfigurationTemplate configurationTemplate = AnalysisProfileImportServiceUtils.getConfigurationTemplate(
				EAnalysisTool.ABAPLINT, Set.of(ELanguage.ABAP), enableMelnevoDefaults, groupToQualityIndicator,
				getGlobalStorageSystem());
		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, Set.of(ELanguage.ABAP),
				Set.of(EAnalysisTool.ABAPLINT));
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, configurationTemplate);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, configurationTemplate);

		// Groups from every indicator are indexed by name so rules can be written into them;
		// Collectors.toMap throws if two indicators hold groups with the same name.
		Map<String, AnalysisGroup> analysisGroupsByName = analysisProfile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.collect(Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity()));
		ABAPLintConfigurationFileImportSummary summary = new ABAPLintConfigurationFileImportSummary(profileName);
		addRulesAndLanguageVersionFromConfigurationFileToAnalysisProfile(data, findingDescriptorsByAnalysisGroup,
				summary, analysisProfile, analysisGroupsByName);
		// Without Melnevo defaults, every finding option from the template that is not an
		// abaplint check is switched off, leaving only the imported abaplint rules active.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils.disableTemscaleDefaultChecks(analysisGroupsByName.values(),
					configurationTemplate, findingDescriptorsByFindingGroup.keySet());
		}
		// Validation and storing happen only after all rules are applied and the default checks
		// are handled, and the stored profile is then owned by the calling user.
		AnalysisProfileImportServiceUtils.writeProfile(analysisProfile, getGlobalStorageSystem(), getPermissions());
		return summary;
	}

	/**
	 * Parses the uploaded bytes as an abaplint configuration and walks every known abaplint
	 * descriptor group by group. Descriptors whose name is a rule in the file are imported with
	 * their options, and all others are set to OFF. Rules in the file that match no descriptor end
	 * up in unsupportedChecks. Example: a file with rules a, b and c, where only a and b have
	 * descriptors, gives overallChecks 3, importedChecks 2 and unsupportedChecks [c].
	 */
	private static void addRulesAndLanguageVersionFromConfigurationFileToAnalysisProfile(FormDataBodyPart data,
			ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup,
			ABAPLintConfigurationFileImportSummary summary, AnalysisProfile analysisProfile,
			Map<String, AnalysisGroup> analysisGroupsByName) throws JsonSerializationException {
		ABAPLintConfigurationFile abapLintConfigurationFile = JsonUtils.deserializeFromJson(
				StringUtils.bytesToString(data.getEntityAs(byte[].class)), ABAPLintConfigurationFile.class);
		Map<String, LinkedHashMap<String, Object>> rulesFromAbapLintConfigurationFile = abapLintConfigurationFile
				.getRules();
		// Counts every rule in the file, whether supported or not.
		summary.overallChecks = rulesFromAbapLintConfigurationFile.size();
		// Collects the rule ids matched to a descriptor, so the remaining rule ids can be reported
		// as unsupported.
		Set<String> usedRuleIds = new HashSet<>();
		for (String analysisGroup : findingDescriptorsByAnalysisGroup.getKeys()) {
			for (FindingDescriptor findingDescriptor : findingDescriptorsByAnalysisGroup.getCollection(analysisGroup)) {
				String checkId = findingDescriptor.getName();
				if (abapLintConfigurationFile.hasCheck(checkId)) {
					addCheckWithOptions(summary, abapLintConfigurationFile, analysisGroupsByName, usedRuleIds,
							analysisGroup, findingDescriptor, checkId);
				} else {
					// The check is turned off if it is not part of the abaplint configuration file.
					analysisGroupsByName.get(analysisGroup).setOptionValue(checkId, EFindingEnablement.OFF.toString());
				}
			}
		}
		summary.unsupportedChecks.addAll(CollectionUtils.subtract(rulesFromAbapLintConfigurationFile.keySet(),
				usedRuleIds));
		// The file's language version, if present, is stored as the profile-level option "abaplint
		// default language"; otherwise that option is left untouched here.
		if (abapLintConfigurationFile.hasLanguageVersion()) {
			analysisProfile.getOptions().put("abaplint default language",
					abapLintConfigurationFile.getLanguageVersion());
		}
	}

	/**
	 * Marks one rule as imported, sets its enablement in its analysis group and copies those of
	 * the rule's options that the descriptor declares.
	 */
	private static void addCheckWithOptions(ABAPLintConfigurationFileImportSummary summary,
			ABAPLintConfigurationFile abapLintConfigurationFile, Map<String, AnalysisGroup> analysisGroupsByName,
			Set<String> usedRuleIds, String analysisGroup, FindingDescriptor findingDescriptor, String checkId) {
		usedRuleIds.add(checkId);
		summary.importedChecks++;
		// The enablement is taken from the descriptor's default, not from the file; a default of
		// OFF would leave an imported rule disabled, so it is raised to YELLOW and listed in
		// checksWithDefaultSeverity.
		if (findingDescriptor.getDefaultFindingEnablement() == EFindingEnablement.OFF) {
			// Checks that are off by default are imported as YELLOW.
			summary.checksWithDefaultSeverity.add(checkId);
			analysisGroupsByName.get(analysisGroup).setOptionValue(checkId, EFindingEnablement.YELLOW.toString());
		} else {
			analysisGroupsByName.get(analysisGroup).setOptionValue(checkId,
					findingDescriptor.getDefaultFindingEnablement().toString());
		}
		// Maps each option the descriptor references to its declared type; these names are already
		// prefixed, which is why the file's option names are prefixed before lookup.
		Map<String, String> knownCheckOptionTypesByName = findingDescriptor.getReferencedOptions().stream()
				.collect(Collectors.toMap(ConfigurationItemBase::getName,
						ConfigOptionDescriptorBase::getType));
		for (String optionName : abapLintConfigurationFile.getRuleOptions(checkId).keySet()) {
			if (optionName.equals("severity") || optionName.equals("exclude")) {
				// The severity option is already imported while importing the rule.
				// The exclude option is not supported.
				continue;
			}
			String prefixedCheckOptionId = ABAPLintConfigurationFileUtils.prefixCheckOptionId(checkId, optionName);
			if (!knownCheckOptionTypesByName.containsKey(prefixedCheckOptionId)) {
				// Options the descriptor does not declare are reported in the summary rather than
				// failing the import.
				summary.unsupportedOptions.add(prefixedCheckOptionId);
			} else {
				// The raw JSON value is turned into a string according to the option's declared
				// type before being stored in the group.
				analysisGroupsByName.get(analysisGroup).setOptionValue(prefixedCheckOptionId,
						abapLintConfigurationFile.getOptionValueAsString(checkId, optionName,
								knownCheckOptionTypesByName.get(prefixedCheckOptionId)));
			}
		}
	}

	/**
	 * Contains all important information from a import summary for {@link ABAPLintConfigurationFile}. Will be converted
	 * to JSON and returned by {@link ABAPLintConfigurationFileImportService#importAbapLintConfigurationFile}.
	 */
	public static class ABAPLintConfigurationFileImportSummary {
		@JsonProperty("profileName")
		private final String profileName;

		@JsonProperty("overallChecks")
		private int overallChecks = 0;

		@JsonProperty("importedChecks")
		private int importedChecks = 0;

		/**
		 * Rule ids from the file that no abaplint descriptor knows.
		 */
		@JsonProperty("unsupportedChecks")
		private final List<String> unsupportedChecks = new ArrayList<>();

		/**
		 * Prefixed option ids from imported rules that the rule's descriptor does not declare.
		 */
		@JsonProperty("unsupportedOptions")
		private final List<String> unsupportedOptions = new ArrayList<>();

		/**
		 * Imported rules whose descriptor default is OFF and which were therefore set to YELLOW.
		 */
		@JsonProperty("checksWithDefaultSeverity")
		private final List<String> checksWithDefaultSeverity = new ArrayList<>();

		/**
		 * Lets Jackson build a summary from JSON; only the profile name is passed to the
		 * constructor.
		 */
		@JsonCreator
		public ABAPLintConfigurationFileImportSummary(@JsonProperty("profileName") String profileName) {
			this.profileName = profileName;
		}
	}
}
