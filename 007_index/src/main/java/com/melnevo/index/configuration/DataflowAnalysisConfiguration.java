/*
 * Turns exposed options into findings schema entries, grouped configuration items and one parallel
 * trigger for three dataflow analyses: null-pointer dereference, unused variables (dead stores)
 * and division by zero. The constructor builds the null-pointer and unused-variable item groups,
 * and registerQualityIndicators adds language-dependent options to the null-pointer group before
 * registering the groups. configureProject documents the findings and builds the trigger with the
 * option values and the assembled token-stream transformation patterns. It then switches off each
 * analysis whose finding is disabled.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration for the dataflow analyses. This class exposes the options and translates them into the appropriate
 * findings and trigger-settings.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * These are the languages declared for the unused-variable and null-pointer findings.
	 * registerQualityIndicators also uses them to skip all item registration when none of these
	 * languages is present.
	 */
	private static final EnumSet<ELanguage> CFG_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA,
			ELanguage.CPP, ELanguage.C);

	/** The languages for which the division by zero analysis is enabled. */
	public static final EnumSet<ELanguage> DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS,
			ELanguage.JAVA);

	/** Maps the analysis ids to the trigger parameters they are registered to. */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_TRIGGER_PARAMETERS = new HashMap<>();

	static {
		// Only these three analyses have an enablement key.
		// disableAnalysisIfAllFindingsAreDisabled looks the key up here and sets it to false; for
		// example, DEAD_STORE maps to enable-dead-store.
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store");
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer");
		ENABLEMENT_TRIGGER_PARAMETERS.put(EDataflowAnalysis.DIVISION_BY_ZERO, "enable-division-by-zero");
	}

	/**
	 * Option to enable/disable unused parameters for overridable methods (C# override, Java @Override). Default value is
	 * true
	 */
	@ConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, unused parameters are only reported for private and static methods. "
			+ "Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. "
			+ "Without such consistency, the analysis will produce too many false positives.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/** Option to disable analysis of all protected methods. Default value is false */
	@ConfigExposed(name = "Ignore parameters of protected methods", description = "Protected methods are often intended to be overwritten and the base implementation may not use every parameter in the method signature", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public boolean ignoreProtectedMethods = false;

	/** Option to disable dead store reporting on variable assignments in the declaration. Default value is false */
	@ConfigExposed(name = "Ignore all assignments in declaration statements", description = ""
			+ "If this option is enabled, the analysis will not report dead-store findings on initial-value "
			+ "assignments in declaration statements (e.g., on `int x=5; x=6;`)"
			+ "Note: initial-value assignments with the language-default value (e.g., `int x=0;`) or a trivial value "
			+ "(see option 'Ignore assignments of trivial values') are always ignored.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public boolean ignoreAssignmentInDeclaration = false;

	/** Values for which variables assignment shall not be reported as dead store. */
	@ConfigExposed(name = "Ignore assignments of trivial values", description = ""
			+ "If a variable is not read after a value specified here gets assigned, it will not be reported as dead store.\n"
			+ "Possible values are for example:\n" + "\t- Integer:\t0\n" + "\t- String:\t\"\", String.Empty, string.Empty\n"
			+ "\t- Any:\t\tnull.\n"  + "Values should be entered as a comma-separated list.\n"
			+ "For example:\t String.Empty,\"\",null,0.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public List<String> trivialValues = new ArrayList<>();

	/** List of methods to count as asserts, comma separated */
	@ConfigExposed(name = "Custom assert methods", description = ""
			+ "The names of methods that provide assertTrue-like functionality. Separated by a comma. "
			+ "Works only for C# and Java.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public List<String> customAsserts = List.of("assert");

	/** Token stream transformation options, e.g. for assert or null-check methods. */
	@ConfigExposed(name = "Token stream transformations", description = ""
			+ "Transformations that are applied to the token stream before parsing. "
			+ "This option can be used to handle, e.g. custom null-checks or assert methods. "
			+ "Transformations are separated by '##'. Each transformation must be of the form "
			+ "'<language>#<search pattern>#<replacement pattern>'. Patterns may contain variables that start with '$'. The "
			+ "tokens matched to that variable in the search will be included in the appropriate places of the replacement pattern. "
			+ "Example: CS#assertNotNull($a);#{if($a == null){ throw new AssertFailedException(); }}. "
			+ "For C# a block `{}` around the replacement pattern is removed when this matches an `out Type Identifier` variable "
			+ "introduction to avoid scoping issues. "
			+ "This currently works only for Java, and C#. For C/C++ please use the option \"Predefined Preprocessor Marcos\" "
			+ "at the bottom of the analysis profile, e.g. #define assertNotNull(x) { if(!(x)){exit(1);} }", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String transformations = "CS#assertNotNull($a);#{if($a == null){ throw new AssertFailedException(); }}##JAVA"
			+ "#assertNotNull($a);#{if($a == null){ throw new java.lang.AssertionError(); }}";

	/** Identifiers in an expression that filter out all null-pointer problems in the corresponding method. */
	@ConfigExposed(name = "Identifier-based null pointer finding filters", description = ""
			+ "The names of identifiers that should cause all null pointer problems to be "
			+ "filtered out for a method. Separated by a comma.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * Methods that can be safely called on a null-pointer and thus should not cause null-pointer findings when used.
	 */
	@ConfigExposed(name = "Methods callable on 'null'", description = ""
			+ "The names of methods (comma-separated) that can be called on null and thus should "
			+ "not cause null-pointer de-reference findings. Example: A C# extension method `isNullOrEmpty`", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public List<String> nullSafeMethodsFilters = CollectionUtils.emptyList();

	/** Enables JUnit assertion checks. */
	@ConfigExposed(name = "Java: JUnit asserts", description = "Enables support for JUnit assert statements.", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/** Enables support for C#'s test asserts. */
	@ConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description = "Enables support for NUnit, xUnit.NET and MSTest assert statements.", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/** Suppresses null-pointer findings for pointers assigned by malloc without a following null-check. */
	@ConfigExposed(name = "Ignore null-pointer dereference for pointers assigned by malloc", description = ""
			+ "When enabled, this option prevents the creation of null-pointer dereference findings for pointers assigned by `malloc`, unless followed by an explicit null-check. ", visibility = ConfigExposed.EConfigVisibility.DEFAULT)
	public boolean ignoreMallocAssignments = false;

	/** We use a separate group for unused variables findings to allow disabling them easily. */
	private final List<ConfigurationItemBase> unusedVariablesGroupItems = new ArrayList<>();

	/** Finding that can be used in the schema of the unused variables findings. */
	private final FindingDescriptor unusedVariablesFinding = createFinding("Unused variable or parameter",
			CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-unused-variables.md").orElseThrow(),
			EFindingEnablement.YELLOW, CFG_ENABLED_LANGUAGES);

	/** We use a separate group for null-pointer findings to allow disabling them easily. */
	private final Set<ConfigurationItemBase> nullPointerGroupItems = new LinkedHashSet<>();

	/** Finding that can be used in the schema of the null-pointer findings. */
	private final FindingDescriptor nullPointerFinding = createFinding("Null pointer dereference",
			CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-null-pointer.md").orElseThrow(),
			EFindingEnablement.RED, CFG_ENABLED_LANGUAGES);

	/** Finding that can be used in the schema of the division by zero findings. */
	private final FindingDescriptor divisionByZeroFinding = createFinding("Possible division by zero",
			CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-division-by-zero-dataflow.md")
					.orElseThrow(),
			EFindingEnablement.RED, DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES);

	/**
	 * All dataflow findings are reported under the Melnevo tool.
	 */
	private static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement,
												   EnumSet<ELanguage> languages) {
		// The descriptor takes its arguments in a different order from this method, with languages
		// before enablement, and the tool is fixed.
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, languages, enablement, description);
	}

	/**
	 * Constructor
	 */
	public DataflowAnalysisConfiguration() {
		// Runs before the getOptionForField lookups below, which fetch options by the names of the
		// @ConfigExposed fields.
		autoExpose();

		// The finding goes in first, and the LinkedHashSet keeps insertion order.
		// registerQualityIndicators later appends language-dependent options to it, and the set
		// ignores a repeated add of an equal item.
		nullPointerGroupItems.add(nullPointerFinding);
		nullPointerGroupItems.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroupItems.add(getOptionForField("customAsserts"));
		nullPointerGroupItems.add(getOptionForField("transformations"));
		nullPointerGroupItems.add(getOptionForField("nullSafeMethodsFilters"));

		// Division by zero is added in registerQualityIndicators

		unusedVariablesGroupItems.add(unusedVariablesFinding);
		// The unused-variable group holds only the finding and these four dead-store options. The
		// assert-related options belong to the null-pointer group instead.
		unusedVariablesGroupItems.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
		unusedVariablesGroupItems.add(getOptionForField("ignoreAssignmentInDeclaration"));
		unusedVariablesGroupItems.add(getOptionForField("ignoreProtectedMethods"));
		unusedVariablesGroupItems.add(getOptionForField("trivialValues"));
	}

	@Override
	public void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException {
		// If all three findings are disabled, the method returns before adding schema entries or
		// creating a trigger. One enabled finding is enough to continue: with only division by
		// zero enabled, the trigger is still created, with the null-pointer and dead-store
		// analyses switched off.
		if (areAllDisabled(nullPointerFinding, unusedVariablesFinding, divisionByZeroFinding)) {
			return;
		}

		// document those findings in the findings schema
		projectCreationProxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(), nullPointerFinding);
		projectCreationProxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(),
				unusedVariablesFinding);

		// The profile's languages for the default code scope decide below whether the
		// division-by-zero finding is documented.
		@SuppressWarnings("unchecked")
		Set<ELanguage> profileLanguages = projectCreationProxy.getConfiguredLanguages().getValueForDefaultCodeScope();

		// Add division by zero finding entry only for languages for which we perform an analysis.
		if (profileLanguages.contains(ELanguage.JAVA) || profileLanguages.contains(ELanguage.CS)) {
			// This matches DIVISION_BY_ZERO_ANALYSIS_ENABLED_LANGUAGES. A profile with only C or
			// C++ gets no division-by-zero schema entry, though the trigger is still created if
			// another finding is enabled.
			projectCreationProxy.addFindingsSchemaEntry("Dataflow", divisionByZeroFinding.getName(),
					divisionByZeroFinding);
		}

		// The trigger carries every option value first; the calls below can only add false
		// enablement flags on top of it.
		TriggerBuilder triggerBuilder = configureTrigger();

		// Each analysis is tied to one finding and is turned off only when that finding is
		// disabled. Otherwise its enablement key is not set here at all.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DIVISION_BY_ZERO,
				divisionByZeroFinding);

		projectCreationProxy.createTrigger(triggerBuilder);
	}

	/** Creates a statement for the given language that implements the correct assert statement */
	@SuppressWarnings("UnnecessaryLocalVariable")
	private static String assertionForLanguage(ELanguage language, String ifCondition, String message) {
		// Only JAVA and CS are handled; every caller in this class passes one of them, and any
		// other language throws UnsupportedOperationException.
		switch (language) {
		case JAVA:
			if (message == null) {
				return "{ if (" + ifCondition + ") { throw new java.lang.AssertionError(); } }";
			}

			// The message expression goes into a generated local before the condition, so it is
			// evaluated once and ahead of the check. The surrounding braces keep that local scoped
			// to the replaced statement.
			return "{ String __melnevo_generated_assertion_message = " + message + "; " + "if (" + ifCondition
					+ ") { throw new java.lang.AssertionError(__melnevo_generated_assertion_message); } }";
		case CS:
			if (message == null) {
				return "{ if (" + ifCondition + ") { throw new AssertFailedException(); } }";
			}

			// Same shape as the Java variant, using C#'s lowercase string type and
			// AssertFailedException.
			return "{ string __melnevo_generated_assertion_message = " + message + "; " + "if (" + ifCondition
					+ ") { throw new AssertFailedException(__melnevo_generated_assertion_message); } }";
		default:
			throw new UnsupportedOperationException("Missing support for language: " + language);
		}
	}

	/**
	 * Adds transformations for the assert method {@code name}, each with and without an "Assert." prefix and with and
	 * without a message argument.
	 */
	@SuppressWarnings("unchecked")
	private static void addXUnitAssertTransformation(List<String> transformations, ELanguage language, String name,
			String pattern, String patternWithMessage, String ifCondition) {
		// Both replacements share one failure condition, and the variant with a message uses the
		// pattern variable $b as the message expression. For example, with JAVA, assertTrue and
		// !($a), the search 'Assert.assertTrue($b, $a);' maps to a block that stores $b and throws
		// AssertionError with it when !($a) holds.
		String replacement = assertionForLanguage(language, ifCondition, null);
		String replacementWithMessage = assertionForLanguage(language, ifCondition, "$b");
		// Each call adds four entries in this order: prefixed with a message, bare with a message,
		// prefixed without, bare without.
		addTransformation(transformations, language, "Assert." + name + patternWithMessage, replacementWithMessage);
		addTransformation(transformations, language, name + patternWithMessage, replacementWithMessage);
		addTransformation(transformations, language, "Assert." + name + pattern, replacement);
		addTransformation(transformations, language, name + pattern, replacement);
	}

	/**
	 * Returns the patterns that should be passed to the dataflow analysis.
	 */
	@VisibleForTesting
	List<String> buildTransformationPatterns() {
		// With the defaults (customAsserts holding "assert", both test-assert flags false and the
		// default transformations string) the list gets 13 entries. These are 2 for Java assert
		// statements, 9 for the custom name and 2 user-defined ones.
		List<String> transformations = new ArrayList<>();

		// Rewrites Java assert statements, with and without the ': message' part, into an explicit
		// if that throws AssertionError when the condition is false.
		addTransformation(transformations, ELanguage.JAVA, "assert $a : $b;",
				"{ if (!($a)) { throw new java.lang.AssertionError($b); } }");
		addTransformation(transformations, ELanguage.JAVA, "assert $a;",
				"{ if (!($a)) { throw new java.lang.AssertionError(); } }");

		// custom assert methods for C# and Java
		for (String assertName : customAsserts) {
			// Each custom name also gets this plain single-argument C# form. The loop below then
			// adds four more variants for each of C# and Java, giving 9 entries per name.
			addTransformation(transformations, ELanguage.CS, assertName + "($a);",
					"{ if (!($a)) { throw new AssertFailedException(); } }");
			for (ELanguage language : EnumSet.of(ELanguage.CS, ELanguage.JAVA)) {
				addXUnitAssertTransformation(transformations, language, assertName, "($a);", "($a, $b);", "!($a)");
			}
		}

		// JUnit takes the message first, hence '($b, $a);' as the pattern with a message, while
		// the C# block below puts it last. ifCondition is the failing case: assertNotNull throws
		// when $a == null.
		if (usingJUnitAsserts) {
			addXUnitAssertTransformation(transformations, ELanguage.JAVA, "assertNotNull", "($a);", "($b, $a);",
					"$a == null");
			addXUnitAssertTransformation(transformations, ELanguage.JAVA, "assertNull", "($a);", "($b, $a);",
					"$a != null");
			addXUnitAssertTransformation(transformations, ELanguage.JAVA, "assertTrue", "($a);", "($b, $a);", "!($a)");
			addXUnitAssertTransformation(transformations, ELanguage.JAVA, "assertFalse", "($a);", "($b, $a);", "$a");
		}

		// Covers both the Is-prefixed names and the bare names. These are eight calls of four
		// entries each, so the block adds 32 entries.
		if (usingCSAsserts) {
			addXUnitAssertTransformation(transformations, ELanguage.CS, "IsNotNull", "($a);", "($a, $b);", "$a == null");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "IsNull", "($a);", "($a, $b);", "$a != null");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "IsTrue", "($a);", "($a, $b);", "!($a)");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "IsFalse", "($a);", "($a, $b);", "$a");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "NotNull", "($a);", "($a, $b);", "$a == null");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "Null", "($a);", "($a, $b);", "$a != null");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "True", "($a);", "($a, $b);", "!($a)");
			addXUnitAssertTransformation(transformations, ELanguage.CS, "False", "($a);", "($a, $b);", "$a");
		}

		// User-defined patterns come last and are appended as written, without going through
		// getStringRepresentationForTokenTransformation.
		addUserDefinedTransformations(transformations);
		return transformations;
	}

	/** Reads patterns specified by user. */
	private void addUserDefinedTransformations(List<String> allTransformations) {
		// A null or empty option adds no user-defined patterns.
		if (StringUtils.isEmpty(transformations)) {
			return;
		}

		// String.split drops trailing empty pieces, so a trailing '##' adds nothing. An empty
		// piece before or between separators is kept, as in "a####b", which gives a, an empty
		// string and b.
		allTransformations.addAll(Arrays.asList(transformations.split("##")));
	}

	/**
	 * Constructs a String representation of the token transformation and appends it to the given list.
	 */
	private static void addTransformation(List<String> transformations, ELanguage language, String searchPattern,
			String replacementPattern) {
		// Each entry is the single string that DataflowConfigurationParameters builds from the
		// language and both patterns.
		transformations.add(DataflowConfigurationParameters
				.getStringRepresentationForTokenTransformation(language, searchPattern, replacementPattern));
	}

	/**
	 * Builds the parallel trigger for DataFlowFindingsSynchronizer and attaches the transformation
	 * list plus each dataflow option under its key. List-valued options are wrapped with
	 * ITriggerParameter.of, while booleans are passed directly.
	 */
	private TriggerBuilder configureTrigger() {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		// The pattern list is rebuilt from the current option values on every call.
		triggerBuilder.setTriggerParameter("transformation",
				ITriggerParameter.of(buildTransformationPatterns()));

		triggerBuilder.setTriggerParameter("reportUnusedStaticAndPrivateMethodParameters",
				reportUnusedStaticAndPrivateMethodParameters);
		triggerBuilder.setTriggerParameter("ignoreProtectedMethods",
				ignoreProtectedMethods);
		triggerBuilder.setTriggerParameter("ignoreAssignmentInDeclaration",
				ignoreAssignmentInDeclaration);
		triggerBuilder.setTriggerParameter("ignoreMallocAssignments",
				ignoreMallocAssignments);
		triggerBuilder.setTriggerParameter("trivialValues",
				ITriggerParameter.of(trivialValues));
		triggerBuilder.setTriggerParameter("identifierBasedFilter",
				ITriggerParameter.of(identifierBasedFilters));
		triggerBuilder.setTriggerParameter("nullSaveMethodFilter",
				ITriggerParameter.of(nullSafeMethodsFilters));

		return triggerBuilder;
	}

	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
																EDataflowAnalysis analysis, FindingDescriptor... descriptors) {
		// An empty descriptor array also counts as all disabled. Every caller here passes exactly
		// one descriptor.
		if (areAllDisabled(descriptors)) {
			triggerBuilder.setTriggerParameter(ENABLEMENT_TRIGGER_PARAMETERS.get(analysis), false);
		}
	}

	/**
	 * Returns false at the first enabled descriptor; only if none is enabled does the loop finish
	 * and return true.
	 */
	private static boolean areAllDisabled(FindingDescriptor... descriptors) {
		for (FindingDescriptor descriptor : descriptors) {
			if (descriptor.getEnablement().isEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The configuration itself is registered for any language set, before the language check
		// below can return.
		template.registerConfiguration(this);

		// An empty intersection, such as a set with none of C#, Java, C++ or C, registers no item
		// groups at all.
		if (CollectionUtils.intersectionSet(languages, new Collection[] { CFG_ENABLED_LANGUAGES }).isEmpty()) {
			return;
		}

		// Options are added only for the languages they concern: JUnit asserts for Java, test
		// asserts for C#, and malloc handling for C or C++. They land after the items added in the
		// constructor.
		if (languages.contains(ELanguage.JAVA)) {
			nullPointerGroupItems.add(getOptionForField("usingJUnitAsserts"));
		}
		if (languages.contains(ELanguage.CS)) {
			nullPointerGroupItems.add(getOptionForField("usingCSAsserts"));
		}
		if (languages.contains(ELanguage.CPP) || languages.contains(ELanguage.C)) {
			nullPointerGroupItems.add(getOptionForField("ignoreMallocAssignments"));
		}

		// Unused variables and null pointers are registered as separate groups so that each can be
		// switched off on its own.
		template.registerConfigurationItems("Unused Code", "Comprehensibility", unusedVariablesGroupItems);
		template.registerConfigurationItems("Possible Bugs", "Correctness", nullPointerGroupItems);

		if (languages.contains(ELanguage.JAVA) || languages.contains(ELanguage.CS)) {
			// Division by zero is registered as its own one-item list under the same group and
			// category as the null-pointer items, and only when Java or C# is present.
			template.registerConfigurationItems("Possible Bugs", "Correctness", List.of(divisionByZeroFinding));
		}
	}

}
