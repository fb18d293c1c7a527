/*
 * Exposes the dataflow analysis options (null-pointer, dead-store/unused-variable and
 * division-by-zero findings) as per-code-scope settings and turns them into project findings
 * schemas and an analysis trigger. During project setup, configureProjectInternal keeps only code
 * scopes whose configured languages include a control-flow-graph language. It stops early if no
 * scope remains or every finding is disabled in every remaining scope. Otherwise it registers the
 * findings schema entries and creates a parallel trigger for DataFlowFindingsSynchronizer,
 * carrying one parameter object per scope plus one enablement flag per analysis.
 * registerQualityIndicators separately groups the finding descriptors with their related options
 * into quality-indicator categories for the configuration template.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.CodeScopeAwareObjectBuilder;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionLanguages;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Enables configuration of the Dataflow analysis through an analysis profile */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Gate for the whole analysis: code scopes and templates whose languages share nothing with
	 * this set are skipped. The null-pointer and unused-variable findings are declared for exactly
	 * these languages.
	 */
	private static final EnumSet<ELanguage> CFG_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA, ELanguage.CPP, ELanguage.CPP_MS_CLI,
			ELanguage.C);

	/** Languages for which the division-by-zero analysis is enabled. */
	public static final EnumSet<ELanguage> DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA);

	/**
	 * Trigger parameter name under which each analysis receives its per-scope enablement flag;
	 * disableAnalysisIfAllFindingsAreDisabled looks names up here, so any analysis passed to it
	 * needs an entry.
	 */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_TRIGGER_PARAMETERS = new HashMap<>();

	static {
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store");
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer");
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DIVISION_BY_ZERO, "enable-division-by-zero");
	}

	/**
	 * Default true; copied per scope into the parameters and linked to the unused-variables
	 * finding in the template.
	 */
	@ConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, unused parameters are only reported for private and static methods. " +
			"Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. " +
			"Without such consistency, the analysis will produce too many false positives.", visibility = EConfigVisibility.ADVANCED)
	public CodeScopeAware<Boolean> reportUnusedStaticAndPrivateMethodParameters = CodeScopeAware
			.defaultCodeScopeWithValue(true);

	/**
	 * Default false; passed per scope to the parameters and linked to the unused-variables
	 * finding.
	 */
	@ConfigExposed(name = "Ignore parameters of protected methods", description = "Protected methods are often intended to be overwritten " +
			"and the base implementation may not use every parameter in the method signature.\n", visibility = EConfigVisibility.ADVANCED)
	public CodeScopeAware<Boolean> ignoreProtectedMethods = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Default false; forwarded per scope and grouped under the unused-variables finding.
	 */
	@ConfigExposed(name = "Ignore all assignments in declaration statements", description =
			"If this option is enabled, the analysis will not report dead-store findings on initial-value " +
					"assignments in declaration statements (e.g., on `int x=5; x=6;`). Note: initial-value assignments " +
					"with the language-default value (e.g., `int x=0;`) or a trivial value (see option 'Ignore " +
					"assignments of trivial values') are always ignored.\n", visibility = EConfigVisibility.ADVANCED)
	public CodeScopeAware<Boolean> ignoreAssignmentInDeclaration = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Default is an empty list, so no extra trivial values apply unless configured; the list is
	 * forwarded unchanged for every relevant scope regardless of language.
	 */
	@ConfigExposed(name = "Ignore assignments of trivial values", description = "If a variable is not read after a value " +
			"specified here gets assigned, it will not be reported as dead store.\nPossible values are, for example:\n" +
			"\t- Integer:\t0\n\t- String:\t\"\", String.Empty, string.Empty\n\t- Any:\t\tnull.\n" +
			"Values should be entered as a comma-separated list.\n" +
			"For example:\t String.Empty,\"\",null,0.", visibility = EConfigVisibility.ADVANCED)
	public CodeScopeAware<List<String>> trivialValues = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Default holds only "assert"; read only for scopes containing C# or Java, where it feeds the
	 * built-in C# and Java transformation builders.
	 */
	@ConfigExposed(name = "Custom assert methods", description = "The names of methods that provide assertTrue-like " +
			"functionality. Separated by a comma. Works only for C# and Java.\n", visibility = EConfigVisibility.EXPERT)
	@ConfigOptionLanguages(languages = { ELanguage.JAVA, ELanguage.CS })
	public CodeScopeAware<List<String>> customAsserts =
			CodeScopeAware.defaultCodeScopeWithValue(List.of("assert"));

	/**
	 * The default holds one C# and one Java transformation joined by "##". The value is parsed by
	 * parseUserDefinedTransformations and appended after the built-in assert patterns for scopes
	 * with C# or Java.
	 */
	@ConfigExposed(name = "Token stream transformations", description = "" +
			"Transformations that are applied to the token stream before parsing. This option can be used to handle, e.g. " +
			"custom null-checks or assert methods. Transformations are separated by '##'. Each transformation must be of the " +
			"form 'language#searchPattern#replacementPattern'. Patterns may contain variables that start with '$'. The tokens " +
			"matched to that variable in the search will be included in the appropriate places of the replacement pattern. " +
			"Variables can match one or more tokens, but if their name ends with a number, they are restricted to matching " +
			"exactly that number of tokens. Example: 'CS#assertNotNull($a1);#{if($a1 == null){ throw new AssertFailedException(); }}'. " +
			"If the search patterns of multiple transformations match to the same location in the code, only the first one is " +
			"applied (the order of the transformations is relevant). For C#, a block `{}` around the replacement pattern is " +
			"removed when this matches an `out Type Identifier` variable introduction to avoid scoping issues. " +
			"For C/C++ please use the option \"Predefined Preprocessor Marcos\" in the advanced options of the analysis " +
			"profile, e.g. `#define assertNotNull(x) { if(!(x)){exit(1);} }`.\n", visibility = EConfigVisibility.EXPERT)
	@ConfigOptionLanguages(languages = { ELanguage.JAVA, ELanguage.CS })
	public CodeScopeAware<String> transformations =
			CodeScopeAware.defaultCodeScopeWithValue("CS#assertNotNull($a);#{if($a == null){ throw new AssertFailedException(); }}"
					+ "##"
					+ "JAVA#assertNotNull($a);#{if($a == null){ throw new java.lang.AssertionError(); }}");

	/**
	 * Empty by default; forwarded for every relevant scope and always grouped with the
	 * null-pointer finding.
	 */
	@ConfigExposed(name = "Identifier-based null pointer finding filters", description =
			"The names of identifiers that should cause all null pointer problems to be filtered out for a method. " +
					"Separated by a comma.\n", visibility = EConfigVisibility.EXPERT)
	public CodeScopeAware<List<String>> identifierBasedFilters = CodeScopeAware.defaultCodeScopeWithValue(CollectionUtils.emptyList());

	/**
	 * Empty by default; forwarded for every relevant scope and always grouped with the
	 * null-pointer finding.
	 */
	@ConfigExposed(name = "Methods callable on 'null'", description = "The names of methods (comma-separated) that can be called on null " +
			"and thus should not cause null-pointer de-reference findings. Example: A C# extension method `isNullOrEmpty`\n", visibility = EConfigVisibility.EXPERT)
	public CodeScopeAware<List<String>> nullSafeMethodsFilters = CodeScopeAware.defaultCodeScopeWithValue(CollectionUtils.emptyList());

	/**
	 * Only consulted when the scope contains Java, together with jUnitVersion, when building the
	 * Java transformations.
	 */
	@ConfigExposed(name = "Java: JUnit asserts", dependentOptions = "JUnit: version", description =
			"Enables support for JUnit assert statements.\n")
	@ConfigOptionLanguages(languages = { ELanguage.JAVA })
	public CodeScopeAware<Boolean> usingJUnitAsserts = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Checked by JUnitVersionValidator, which accepts only the strings "4" and "5"; default 5.
	 */
	@ConfigExposed(name = "Java: JUnit version", validator = JUnitVersionValidator.class,
			description = "Specifies the version of JUnit. Supported values are 4 and 5.\n")
	@ConfigOptionLanguages(languages = { ELanguage.JAVA })
	public CodeScopeAware<Integer> jUnitVersion = CodeScopeAware.defaultCodeScopeWithValue(5);

	/**
	 * Only consulted when the scope contains C#, as the second argument of the C# transformation
	 * builder.
	 */
	@ConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description = "Enables support for NUnit, xUnit.NET and MSTest assert " +
			"statements.\n")
	@ConfigOptionLanguages(languages = { ELanguage.CS })
	public CodeScopeAware<Boolean> usingCSAsserts = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Applied to the parameters only when the scope contains C, C++ or C++/CLI; other scopes never
	 * set it.
	 */
	@ConfigExposed(name = "Ignore null-pointer dereference for pointers assigned by malloc", description = "When enabled, this option prevents " +
			"the creation of null-pointer dereference findings for pointers assigned by `malloc`, " +
			"unless followed by an explicit null-check.")
	@ConfigOptionLanguages(languages = { ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI })
	public CodeScopeAware<Boolean> ignoreMallocAssignments = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Empty by default; added to the parameters only for scopes containing a C/C++ language and
	 * grouped under the unused-variables finding only for such templates.
	 */
	@ConfigExposed(name = "Additional scope guard types", description = "Additional C/C++ RAII guard types (e.g., Qt's " +
			"`QScopedValueRollback`) whose declarations should not be reported as unused variables. Specify simple type " +
			"names without namespace or template arguments, separated by a comma. Built-in guards (`lock_guard`, " +
			"`scoped_lock`, `unique_lock`, `shared_lock`, `ScopedTrace`) are always recognized.", visibility = EConfigVisibility.ADVANCED)
	@ConfigOptionLanguages(languages = { ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI })
	public CodeScopeAware<List<String>> additionalScopeGuardTypes = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Descriptor of the dead-store/unused-variables finding, enabled as YELLOW by default. Its
	 * description is loaded from a resource next to this class; orElseThrow makes construction
	 * fail if that resource is absent.
	 */
	private final CodeScopeAware<FindingDescriptor> unusedVariablesFinding =
			CodeScopeAware
					.defaultCodeScopeWithValue(createFinding(
							"Unused variable or parameter",
							CheckDescriptionLoader
									.getCheckDescription(this.getClass(), "cqse-unused-variables.md")
									.orElseThrow(), EFindingEnablement.YELLOW,
							CFG_ENABLED_LANGUAGES));

	/**
	 * Null-pointer descriptor, RED by default, for the same control-flow-graph languages as the
	 * unused-variables finding.
	 */
	private final CodeScopeAware<FindingDescriptor> nullPointerFinding = CodeScopeAware
			.defaultCodeScopeWithValue(createFinding("Null pointer dereference",
					CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-null-pointer.md").orElseThrow(),
					EFindingEnablement.RED, CFG_ENABLED_LANGUAGES));

	/**
	 * Division-by-zero descriptor, RED by default, limited to C# and Java; schema entries and
	 * template groups for it are likewise added only when one of those two languages is present.
	 */
	private final CodeScopeAware<FindingDescriptor> divisionByZeroFinding = CodeScopeAware
			.defaultCodeScopeWithValue(createFinding("Possible division by zero",
					CheckDescriptionLoader
							.getCheckDescription(this.getClass(), "cqse-division-by-zero-dataflow.md").orElseThrow(),
					EFindingEnablement.RED, DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES));

	/**
	 * Every descriptor made here is attributed to the MELNEVO analysis tool.
	 */
	private static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement,
												   EnumSet<ELanguage> languages) {
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, languages, enablement, description);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Order matters: filter the scopes, skip if nothing would run, register the schemas, then
		// build and create the trigger with all parameters set.
		List<CodeScopeName> codeScopeNames = projectCreationProxy.getCodeScopeNames();
		CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope = projectCreationProxy.getConfiguredLanguages();
		List<CodeScopeName> relevantCodeScopeNames = filterCodeScopeNamesWithCfgEnabledLanguages(codeScopeNames,
				configuredLanguagesPerCodeScope);
		// Returning here creates neither schema entries nor a trigger, so a profile with, say,
		// only non-CFG languages leaves no trace of this analysis in the project.
		if (relevantCodeScopeNames.isEmpty() || allAnalysesDisabled(relevantCodeScopeNames)) {
			return;
		}

		registerFindingSchemas(projectCreationProxy, relevantCodeScopeNames, configuredLanguagesPerCodeScope);

		// Trigger runs DataFlowFindingsSynchronizer with parallel concurrency; its parameters must
		// be set before createTrigger is called.
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		setAnalysisParameters(triggerBuilder, relevantCodeScopeNames, configuredLanguagesPerCodeScope);
		projectCreationProxy.createTrigger(triggerBuilder);
	}

	private void setAnalysisParameters(TriggerBuilder triggerBuilder, List<CodeScopeName> relevantCodeScopeNames,
									   CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope) {
		// Stored under a single trigger parameter holding one DataflowConfigurationParameters
		// object per relevant scope.
		CodeScopeAware<DataflowConfigurationParameters> parametersBuilder = buildDataflowConfigurationParametersCodeScopeAware(
				relevantCodeScopeNames, configuredLanguagesPerCodeScope);
		triggerBuilder.setTriggerParameter("dataflow-analysis-configuration-parameters",
				parametersBuilder);

		// Each of the three analyses gets its own per-scope enablement flag, so the synchronizer
		// can skip an analysis in a scope where its finding is disabled.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding,
				relevantCodeScopeNames);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding,
				relevantCodeScopeNames);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DIVISION_BY_ZERO,
				divisionByZeroFinding, relevantCodeScopeNames);
	}

	private CodeScopeAware<DataflowConfigurationParameters> buildDataflowConfigurationParametersCodeScopeAware(
			List<CodeScopeName> relevantCodeScopeNames,
			CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope) {
		// Only relevant scopes receive contents here; the builder is constructed with null, unlike
		// the false used for the enablement flags.
		CodeScopeAwareObjectBuilder<DataflowConfigurationParameters> parametersBuilder = new CodeScopeAwareObjectBuilder<>(
				null);
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			parametersBuilder.setContents(codeScopeName, buildParametersForCodeScope(codeScopeName,
					configuredLanguagesPerCodeScope.getValue(codeScopeName)));
		}
		return parametersBuilder.build();
	}

	private void registerFindingSchemas(ProjectCreationProxy projectCreationProxy,
										List<CodeScopeName> relevantCodeScopeNames,
										CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope) {
		// Null-pointer and unused-variable entries go into every relevant scope under the
		// "Dataflow" group. Division by zero is added only if the scope has Java or C#, so a scope
		// with only C gets two entries.
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			Set<ELanguage> profileLanguages = configuredLanguagesPerCodeScope.getValue(codeScopeName);
			projectCreationProxy.addFindingsSchemaEntry("Dataflow",
					nullPointerFinding.getValue(codeScopeName).getName(),
					nullPointerFinding.getValue(codeScopeName), codeScopeName);
			projectCreationProxy.addFindingsSchemaEntry("Dataflow",
					unusedVariablesFinding.getValue(codeScopeName).getName(),
					unusedVariablesFinding.getValue(codeScopeName), codeScopeName);
			if (profileLanguages.contains(ELanguage.JAVA) || profileLanguages.contains(ELanguage.CS)) {
				projectCreationProxy.addFindingsSchemaEntry("Dataflow",
						divisionByZeroFinding.getValue(codeScopeName).getName(),
						divisionByZeroFinding.getValue(codeScopeName), codeScopeName);
			}
		}
	}

	private DataflowConfigurationParameters buildParametersForCodeScope(CodeScopeName codeScopeName,
																		Set<ELanguage> codeScopeLanguages) {
		// Combines the token transformations and the option values of one scope into a fresh
		// parameter object.
		DataflowConfigurationParameters parameters = new DataflowConfigurationParameters();
		parameters.addTokenTransformations(buildConfigurableTransformationPatterns(codeScopeName, codeScopeLanguages));
		parameters.setReportUnusedStaticAndPrivateMethodParameters(
				reportUnusedStaticAndPrivateMethodParameters.getValue(codeScopeName));
		parameters.setIgnoreProtectedMethods(ignoreProtectedMethods.getValue(codeScopeName));
		parameters.setIgnoreAssignmentInDeclaration(ignoreAssignmentInDeclaration.getValue(codeScopeName));
		// The malloc and scope-guard options are set only if the scope holds any C/C++ language;
		// for a Java-only scope they are not set at all.
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(codeScopeLanguages::contains)) {
			parameters.setIgnoreMallocAssignments(ignoreMallocAssignments.getValue(codeScopeName));
			parameters.addAdditionalScopeGuardTypes(additionalScopeGuardTypes.getValue(codeScopeName));
		}
		// These three list options are forwarded for every scope, whatever its languages.
		parameters.addTrivialValues(trivialValues.getValue(codeScopeName));
		parameters.addIdentifierBasedFilters(identifierBasedFilters.getValue(codeScopeName));
		parameters.addNullSafeMethodFilters(nullSafeMethodsFilters.getValue(codeScopeName));
		return parameters;
	}

	/**
	 * Filter code scopes with dataflow-analysis-enabled languages. Only code scopes with languages that can be analyzed
	 * using control flow graphs are included in the final list.
	 *
	 * @param codeScopeNames                  the list of code scope names to filter
	 * @param configuredLanguagesPerCodeScope a mapping of code scope names to their configured languages
	 * @return a list of code scopes that contain control-flow-graph-enabled languages
	 */
	private static List<CodeScopeName> filterCodeScopeNamesWithCfgEnabledLanguages(
			List<CodeScopeName> codeScopeNames, CodeScopeAware<Set<ELanguage>> configuredLanguagesPerCodeScope) {

		// Keeps the input order and includes a scope as soon as one of its configured languages is
		// in CFG_ENABLED_LANGUAGES. A scope configured with {JAVA} is kept; a scope whose set
		// holds none of the five is dropped.
		List<CodeScopeName> relevantCodeScopeNames = new ArrayList<>();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			Set<ELanguage> profileLanguages = configuredLanguagesPerCodeScope.getValue(codeScopeName);
			if (CFG_ENABLED_LANGUAGES.stream().anyMatch(profileLanguages::contains)) {
				relevantCodeScopeNames.add(codeScopeName);
			}
		}

		return relevantCodeScopeNames;
	}

	/**
	 * Returns false at the first scope where any of the three findings is enabled and true only if
	 * all are disabled everywhere; for an empty list it returns true, though the caller already
	 * returns before that on an empty list.
	 */
	private boolean allAnalysesDisabled(List<CodeScopeName> codeScopeNames) {
		for (CodeScopeName codeScopeName : codeScopeNames) {
			if (nullPointerFinding.getValue(codeScopeName).getEnablement().isEnabled()) {
				return false;
			}
			if (unusedVariablesFinding.getValue(codeScopeName).getEnablement().isEnabled()) {
				return false;
			}
			if (divisionByZeroFinding.getValue(codeScopeName).getEnablement().isEnabled()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the token transformation patterns for the given languages from the configured assert methods, assert
	 * framework support and user-defined transformations.
	 *
	 * @param profileLanguages the languages configured for the code scope
	 */
	@VisibleForTesting
	public List<String> buildConfigurableTransformationPatterns(CodeScopeName codeScopeName,
																Set<ELanguage> profileLanguages) {
		// Patterns are added in a fixed order: C# built-ins, then Java built-ins, then
		// user-defined ones. The transformations option's description says only the first matching
		// transformation applies at a location, so the built-ins take precedence.
		List<String> transformationPatterns = new ArrayList<>();

		if (profileLanguages.contains(ELanguage.CS)) {
			transformationPatterns
					.addAll(DataflowAnalysisTransformationPatterns.buildCsTransformations(
							customAsserts.getValue(codeScopeName), usingCSAsserts.getValue(codeScopeName)));
		}

		if (profileLanguages.contains(ELanguage.JAVA)) {
			transformationPatterns
					.addAll(DataflowAnalysisTransformationPatterns.buildJavaTransformations(
							customAsserts.getValue(codeScopeName), usingJUnitAsserts.getValue(codeScopeName),
							jUnitVersion.getValue(codeScopeName)));
		}

		// The user-defined string is parsed once even when the scope has both C# and Java; scopes
		// with neither get an empty list.
		if (profileLanguages.contains(ELanguage.CS) || profileLanguages.contains(ELanguage.JAVA)) {
			transformationPatterns
					.addAll(DataflowAnalysisTransformationPatterns.parseUserDefinedTransformations(transformations.getValue(codeScopeName)));
		}

		return transformationPatterns;
	}

	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder, EDataflowAnalysis analysis,
																CodeScopeAware<FindingDescriptor> descriptorsPerCodeScope,
																List<CodeScopeName> codeScopeNames) {
		// A scope without a descriptor (getValueOrNull returns null) is recorded as disabled
		// instead of failing.
		CodeScopeAwareObjectBuilder<Boolean> builder = new CodeScopeAwareObjectBuilder<>(false);
		for (CodeScopeName codeScopeName : codeScopeNames) {
			FindingDescriptor findingDescriptorInCodeScope = descriptorsPerCodeScope.getValueOrNull(codeScopeName);
			boolean isEnabledInCodeScope = findingDescriptorInCodeScope != null
					&& findingDescriptorInCodeScope.getEnablement().isEnabled();
			builder.setContents(codeScopeName, isEnabledInCodeScope);
		}
		// For example, with null pointer disabled in one scope and enabled in another,
		// "enable-null-pointer" maps the first scope to false and the second to true.
		triggerBuilder.setTriggerParameter(ENABLEMENT_TRIGGER_PARAMETERS.get(analysis), builder.build());
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Templates without any control-flow-graph language expose no options and no findings for
		// this analysis.
		if (CollectionUtils.intersectionSet(languages, CFG_ENABLED_LANGUAGES).isEmpty()) {
			return;
		}

		CodeScopeName codeScopeName = template.getCodeScope();
		// Exposes this object's options for the template's scope and languages before the
		// configuration is registered and before the options are fetched by field name below.
		super.autoExpose(codeScopeName, languages);
		template.registerConfiguration(this);

		FindingDescriptor nullPointer = nullPointerFinding.getValueWithDefault(codeScopeName);
		// The options linked to the null-pointer descriptor follow the same language conditions as
		// the group items added below, so a change to one list needs the same change to the other.
		linkFindingDescriptorOptions(nullPointer, codeScopeName, new String[] {"identifierBasedFilters", "nullSafeMethodsFilters"});
		if (languages.contains(ELanguage.JAVA) || languages.contains(ELanguage.CS)) {
			linkFindingDescriptorOptions(nullPointer, codeScopeName, new String[] {"customAsserts", "transformations"});
		}
		if (languages.contains(ELanguage.JAVA)) {
			linkFindingDescriptorOptions(nullPointer, codeScopeName, new String[] {"usingJUnitAsserts", "jUnitVersion"});
		}
		if (languages.contains(ELanguage.CS)) {
			linkFindingDescriptorOptions(nullPointer, codeScopeName, new String[] {"usingCSAsserts"});
		}
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			linkFindingDescriptorOptions(nullPointer, codeScopeName, new String[] {"ignoreMallocAssignments"});
		}
		// A LinkedHashSet keeps the descriptor first, followed by the options in the order they
		// are added.
		Set<ConfigurationItemBase> nullPointerGroupItems = new LinkedHashSet<>();
		nullPointerGroupItems.add(nullPointer);
		nullPointerGroupItems.add(getOptionForField("identifierBasedFilters", codeScopeName));
		nullPointerGroupItems.add(getOptionForField("nullSafeMethodsFilters", codeScopeName));
		if (languages.contains(ELanguage.JAVA) || languages.contains(ELanguage.CS)) {
			nullPointerGroupItems.add(getOptionForField("customAsserts", codeScopeName));
			nullPointerGroupItems.add(getOptionForField("transformations", codeScopeName));
		}
		if (languages.contains(ELanguage.JAVA)) {
			nullPointerGroupItems.add(getOptionForField("usingJUnitAsserts", codeScopeName));
			nullPointerGroupItems.add(getOptionForField("jUnitVersion", codeScopeName));
		}
		if (languages.contains(ELanguage.CS)) {
			nullPointerGroupItems.add(getOptionForField("usingCSAsserts", codeScopeName));
		}
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			nullPointerGroupItems.add(getOptionForField("ignoreMallocAssignments", codeScopeName));
		}
		// Null-pointer finding and its options appear under "Possible Bugs" in the "Correctness"
		// category.
		template.registerConfigurationItemsCodeScopeAware("Possible Bugs", "Correctness", nullPointerGroupItems);

		FindingDescriptor unusedVars = unusedVariablesFinding.getValueWithDefault(codeScopeName);
		// All four base options are linked for every language; the scope-guard option is added
		// only when a C/C++ language is present.
		linkFindingDescriptorOptions(unusedVars, codeScopeName,
				new String[] {"reportUnusedStaticAndPrivateMethodParameters", "ignoreAssignmentInDeclaration", "ignoreProtectedMethods", "trivialValues"});
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			linkFindingDescriptorOptions(unusedVars, codeScopeName, new String[] {"additionalScopeGuardTypes"});
		}
		List<ConfigurationItemBase> unusedVariablesGroupItems = new ArrayList<>();
		unusedVariablesGroupItems.add(unusedVars);
		unusedVariablesGroupItems.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters", codeScopeName));
		unusedVariablesGroupItems.add(getOptionForField("ignoreAssignmentInDeclaration", codeScopeName));
		unusedVariablesGroupItems.add(getOptionForField("ignoreProtectedMethods", codeScopeName));
		unusedVariablesGroupItems.add(getOptionForField("trivialValues", codeScopeName));
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			unusedVariablesGroupItems.add(getOptionForField("additionalScopeGuardTypes", codeScopeName));
		}
		// The unused-variables finding and its options form the "Unused Code" group under
		// "Comprehensibility".
		template.registerConfigurationItemsCodeScopeAware("Unused Code", "Comprehensibility", unusedVariablesGroupItems);

		// Division by zero is registered without any linked options and only for Java or C#,
		// matching its descriptor's languages.
		if (languages.contains(ELanguage.JAVA) || languages.contains(ELanguage.CS)) {
			template.registerConfigurationItemsCodeScopeAware("Possible Bugs", "Correctness",
					List.of(divisionByZeroFinding.getValueWithDefault(codeScopeName)));
		}
	}

	/**
	 * Compares the raw option string exactly: "5" passes, while "5.0", " 5" or "3" raise a
	 * ProjectConfigurationException naming the rejected value.
	 */
	public static class JUnitVersionValidator implements ConfigExposed.IOptionValueValidator {

		private static final Collection<String> SUPPORTED_VERSIONS = Set.of("4", "5");

		@Override
		public void validate(String value) throws ProjectConfigurationException {
			if (!SUPPORTED_VERSIONS.contains(value)) {
				throw new ProjectConfigurationException("Unsupported JUnit version: " + value);
			}
		}
	}
}
