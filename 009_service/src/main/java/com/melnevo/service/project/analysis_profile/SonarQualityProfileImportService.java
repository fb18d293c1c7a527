/*
 * Receives an uploaded Sonar quality profile as multipart XML and turns it into a stored SonarLint
 * analysis profile for one language. The endpoint collects the per-priority enablement choices
 * from the form, parses the XML and passes the root element to the private import. That import
 * determines the language, creates a configuration template and a new profile, maps each rule of
 * the XML to an enablement, applies those enablements to the profile's groups, and writes the
 * profile. The instance field summary is filled along the way: the overall count after rule
 * mapping, the imported and unsupported checks in enableRules, and the profile name after the
 * write. The endpoint returns that same summary object.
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
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Allows import of SonarQuality Profiles. */
@Path("api/import-sonar-profile")
public class SonarQualityProfileImportService extends ApiBase {

	/** Holds the entire summary of the import process including warnings and messages. */
	private final SonarQualityProfileImportSummary summary = new SonarQualityProfileImportSummary();

	/** Imports a Sonar quality profile from the given file contents. */
	@POST
	@Operation(
			summary = "Upload Sonar profile",
			description = "Uploads Sonar Quality Profiles which are then converted to Melnevo analysis profiles. " +
					"Returns a textual summary of the import process",
			tags = "Analysis profiles"
	)
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes("multipart/form-data")
	public SonarQualityProfileImportSummary importSonarProfile(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("profile") FormDataBodyPart profile,
			@BeanParam SonarQualityProfileImportParameters parameters
	) throws IOException, SAXException, ProjectConfigurationException, SolmeRioException {
		Map<String, String> groupToQualityIndicatorMapping = SonarLintMessageManager.getInstance()
				.getGroupToQualityIndicatorMapping();
		// Keys are the lower-case priority names ("info", "minor", "major", "critical",
		// "blocker"); a value is null when that form field was not sent.
		Map<String, EFindingEnablement> enablementMapping = parameters.getEnablementMapping();

		// A malformed upload fails here with SAXException before anything is created.
		Document document = XMLUtils.parse(new InputSource(profile.getEntityAs(InputStream.class)));
		Element documentElement = document.getDocumentElement();
		importSonarProfile(enablementMapping, documentElement, parameters.enableMelnevoDefaults,
				groupToQualityIndicatorMapping);
		// The summary was filled by the private import; it is only returned if the import and
		// write did not throw.
		return summary;
	}

	/** Imports the given documentElement as SonarQualityProfile and creates the resulting analysis profile. */
	private void importSonarProfile(Map<String, EFindingEnablement> enablementMapping, Element documentElement,
									boolean enableMelnevoDefaults,
									Map<String, String> groupToQualityIndicatorMapping)
			throws ProjectConfigurationException, SolmeRioException {
		// The language is needed first because both the support check and the template take the
		// one-element language set built from it.
		ELanguage language = determineLanguage(documentElement);
		Set<ELanguage> languages = Set.of(language);

		// Unavailable SonarLint or an unsupported language ends the request with a 400 response
		// before any profile is built.
		if (!EAnalysisTool.SONAR_LINT.isAvailableAndSupportsOneOf(languages)) {
			throw new BadRequestException(
					"Language " + language.getReadableName() + " not supported by Melnevo's SonarLint integration");
		}

		ConfigurationTemplate template = AnalysisProfileImportUtils
				.createConfigurationTemplate(EAnalysisTool.SONAR_LINT, languages, enableMelnevoDefaults,
						groupToQualityIndicatorMapping, getGlobalStorageSystem());

		// A profile without a name child fails here with NullPointerException.
		String profileName = getTextContentOfNamedChild(documentElement, "name");

		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, languages,
				Set.of(EAnalysisTool.SONAR_LINT));
		// Quality indicators and global options are created from the template before rules are
		// applied, so the analysis groups that enableRules looks up by name already exist.
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, template);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, template);

		// requireNonNull makes a profile without a rules element fail with NullPointerException
		// instead of importing nothing.
		Element rulesElement = XMLUtils.getNamedChild(documentElement, "rules");
		Map<String, EFindingEnablement> enablementByRuleId = getEnablementMapping(enablementMapping,
				Objects.requireNonNull(rulesElement));
		// overallChecks counts distinct rule keys after renaming and normalization, so two XML
		// rules that end up with the same key count once.
		summary.overallChecks = enablementByRuleId.size();
		enableRules(enablementByRuleId, language, analysisProfile, enableMelnevoDefaults, template);

		// The profile is written only after every enablement is set; profileName is filled after
		// the write returns.
		AnalysisProfileImportServiceUtils.writeProfile(analysisProfile, getGlobalStorageSystem(), getPermissions());
		summary.profileName = profileName;
	}

	/** Determines the language according to the document's 'language' tag. */
	private static ELanguage determineLanguage(Element documentElement) {
		String languageName = getTextContentOfNamedChild(documentElement, "language");
		// "js" is handled before the enum lookup; every other value must match an ELanguage
		// constant ignoring case.
		if (languageName.equalsIgnoreCase("js")) {
			return ELanguage.JAVASCRIPT;
		}

		ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageName);
		// An unknown language name ends the request with a 400 response that names the value.
		if (language == null) {
			throw new BadRequestException("Language " + languageName + " not supported");
		}
		return language;
	}

	/** Updates the given analysis profile with the enabled rules. */
	private void enableRules(Map<String, EFindingEnablement> enablementByRuleId, ELanguage language,
			AnalysisProfile analysisProfile, boolean enableMelnevoDefaults,
			ConfigurationTemplate configurationTemplate) throws ProjectConfigurationException {
		Map<String, AnalysisGroup> analysisGroupsByName = AnalysisProfileImportUtils
				.getAnalysisGroupsByName(analysisProfile);

		// usedRuleIds gets every known SonarLint rule of this language that has a default
		// enablement, whether or not the profile lists it; activatedSonarRules gets only those the
		// profile gives a non-null enablement.
		Set<String> usedRuleIds = new HashSet<>();
		Set<String> activatedSonarRules = new HashSet<>();

		SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
		Collection<CheckMapping> rules = messageManager.getRules();
		// The loop runs over the known SonarLint rules, not the profile's rules, so profile keys
		// with no match here are never applied and end up unsupported.
		for (CheckMapping rule : rules) {

			if (SonarLintMessageManager.getRuleLanguage(rule.checkId) != language) {
				continue;
			}

			// Rules without a default enablement are skipped before being recorded as used, so a
			// profile key matching one counts as unsupported.
			if (rule.defaultEnablement == null) {
				continue;
			}

			// Null when the profile does not list the rule, or when its priority had no enablement
			// in the form; both leave the option untouched. Example: a MAJOR rule with no
			// major-enablement value is marked used but is neither imported nor unsupported.
			EFindingEnablement enablement = enablementByRuleId.get(rule.checkId);
			usedRuleIds.add(rule.checkId);
			if (enablement == null) {
				continue;
			}

			activatedSonarRules.add(rule.checkId);

			// The group is found through the rule's findings group name; the option key is the
			// rule id and the value is the enablement's string form.
			AnalysisGroup analysisGroup = analysisGroupsByName
					.get(SonarLintMessageManager.getInstance().getFindingsGroupNameFor(rule.checkId));
			analysisGroup.setOptionValue(rule.checkId, enablement.toString());
		}

		// With defaults off, the template's default checks in every group are disabled, except the
		// rules activated above.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils
					.disableTemscaleDefaultChecks(analysisGroupsByName.values(), configurationTemplate,
							activatedSonarRules);
		}

		// Example: the profile yields 10 keys, 7 of them match known rules of the language with a
		// default, and 5 of those 7 have an enablement: imported 5, unsupported 3, overall 10.
		summary.importedChecks = activatedSonarRules.size();
		summary.unsupportedChecks = new ArrayList<>(CollectionUtils.subtract(enablementByRuleId.keySet(), usedRuleIds));
	}

	/** Converts the given SonarQuality profile to an Enablement Mapping. */
	private static Map<String, EFindingEnablement> getEnablementMapping(
			Map<String, EFindingEnablement> enablementMapping, Element rulesElement) throws SolmeRioException {
		// Maps deprecated combined rule keys to their current keys.
		Map<String, String> deprecatedRuleKeysMapping = SonarLintRulesExtractor.getDeprecatedRuleKeysMapping();
		Map<String, EFindingEnablement> enablementByRuleId = new HashMap<>();
		// Each element child of rules is one rule with repositoryKey, key and priority children;
		// any missing child makes requireNonNull throw.
		for (Element ruleElement : XMLUtils.elementNodes(rulesElement.getChildNodes())) {
			String repositoryKey = Objects.requireNonNull(XMLUtils.getNamedChild(ruleElement, "repositoryKey"))
					.getTextContent();
			// Combined as "repositoryKey:key"; repository "repo" with key "S1234" gives
			// "repo:S1234".
			String ruleKey =
					repositoryKey + ":" + Objects.requireNonNull(XMLUtils.getNamedChild(ruleElement, "key"))
							.getTextContent();

			// Renaming is checked on the full combined key, before the "S00" normalization; that
			// normalization replaces every occurrence in the whole string, so "repo:S00108"
			// becomes "repo:S108".
			if (deprecatedRuleKeysMapping.containsKey(ruleKey)) {
				ruleKey = deprecatedRuleKeysMapping.get(ruleKey);
			}
			// Normalizes rule ids of the form S00xx to Sxx
			ruleKey = ruleKey.replace("S00", "S");

			Element priorityElement = XMLUtils.getNamedChild(ruleElement, "priority");
			String priority = Objects.requireNonNull(priorityElement).getTextContent(); // INFO, BLOCKER...

			// The priority is lower-cased to match the parameter keys; an unknown priority or an
			// unsent form field stores null. A later rule with the same key overwrites an earlier
			// one.
			enablementByRuleId.put(ruleKey, enablementMapping.get(priority.toLowerCase()));
		}
		return enablementByRuleId;
	}

	/** Gets the text content of the named child node. */
	private static String getTextContentOfNamedChild(Element element, String childName) {
		// A missing child throws NullPointerException; getTextContent returns the text of all
		// descendants joined.
		return Objects.requireNonNull(XMLUtils.getNamedChild(element, childName)).getTextContent();
	}

	/** Summary of the Sonar Quality Profile import. */
	public static class SonarQualityProfileImportSummary {

		/** Number of rules that were imported. */
		@JsonProperty("importedChecks")
		private int importedChecks;

		/** Overall number of rules defined in the profile. */
		@JsonProperty("overallChecks")
		private int overallChecks;

		/** Rules that are used in the profile but not supported in Melnevo. */
		@JsonProperty("unsupportedChecks")
		private List<String> unsupportedChecks;

		/** Name of the imported profile. */
		@JsonProperty("profileName")
		private String profileName;

	}

	/**
	 * Parameters used to configure how SonarQuality profile is imported. This includes mapping from sonar severity
	 * level to Melnevo's EFindingEnablement.
	 */
	private static class SonarQualityProfileImportParameters {

		/** EFindingEnablement of rules of priority 'INFO' */
		@FormDataParam("info-enablement")
		private EFindingEnablement infoEnablement;

		/** EFindingEnablement of rules of priority 'MINOR' */
		@FormDataParam("minor-enablement")
		private EFindingEnablement minorEnablement;

		/** EFindingEnablement of rules of priority 'MAJOR' */
		@FormDataParam("major-enablement")
		private EFindingEnablement majorEnablement;

		/** EFindingEnablement of rules of priority 'CRITICAL' */
		@FormDataParam("critical-enablement")
		private EFindingEnablement criticalEnablement;

		/** EFindingEnablement of rules of priority 'BLOCKER' */
		@FormDataParam("blocker-enablement")
		private EFindingEnablement blockerEnablement;

		/** If true Melnevo's default enablement for the respective checks will be used. */
		@FormDataParam("enable-melnevo-defaults")
		private boolean enableMelnevoDefaults;

		public SonarQualityProfileImportParameters() {}

		/** Create a mapping for easier use in program. */
		private Map<String, EFindingEnablement> getEnablementMapping() {
			// The keys must match the lower-cased priority texts read in the outer
			// getEnablementMapping; fields that were not sent are stored as null.
			Map<String, EFindingEnablement> enablementMapping = new HashMap<>();
			enablementMapping.put("info", infoEnablement);
			enablementMapping.put("minor", minorEnablement);
			enablementMapping.put("major", majorEnablement);
			enablementMapping.put("critical", criticalEnablement);
			enablementMapping.put("blocker", blockerEnablement);
			return enablementMapping;
		}
	}
}
