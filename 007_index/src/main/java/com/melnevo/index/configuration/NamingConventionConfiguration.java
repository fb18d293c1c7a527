/*
 * Builds default regular-expression naming rules for nine languages, checks each once, and stores
 * them in one shared list that options read and write by index. For each language, a descriptor
 * holds its finding and one option per token class that has a rule. Each option keeps its index
 * into that list, and the trigger parameters are read through the same index. Construction must
 * fill the list before the options are exposed. configureProject creates one parallel
 * NamingConventionSynchronizer trigger only if at least one language's finding is enabled, and
 * registerQualityIndicators shows groups only for the languages the project uses.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.naming.ENamingConventionTokenClass;
import com.melnevo.index.naming.NamingConventionGroup;
import com.melnevo.index.naming.NamingConventionSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Project configuration for naming conventions
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	private static final String ALLOW_ALL = ".*";
	private static final String UPPERCASE_START = "[A-Z][a-zA-Z0-9]*";
	/**
	 * C# namespaces are dot-separated segments, each with an optional leading @ and at least two
	 * characters, because \w+ needs one or more characters after the first; "System.Collections"
	 * matches.
	 */
	private static final String CS_NAMESPACE = "@?[a-z_A-Z]\\w+(?:\\.@?[a-z_A-Z]\\w+)*";
	/**
	 * C and C++ namespaces are segments joined by "::", each starting with a letter; "std::chrono"
	 * matches.
	 */
	private static final String CPP_NAMESPACE = "[a-zA-Z][a-z_A-Z0-9]*(::[a-zA-Z][a-z_A-Z0-9]*)*";
	private static final String LOWERCASE_START = "[a-z][a-zA-Z0-9]*";
	private static final String OPTIONAL_UNDERSCORE = "_?";
	private static final String OR = "|";
	private static final String UNDERSCORE_ONLY = "_";
	/**
	 * Allows dots after a lowercase first letter, so a JavaScript method name such as
	 * "console.log" matches.
	 */
	private static final String LOWERCASE_START_AND_DOT = "[a-z][\\.a-zA-Z0-9]*";
	private static final String ALL_UPPERCASE = "[A-Z][_A-Z0-9]*";
	private static final String ALL_LOWERCASE_AND_DOT = "[a-z][a-z_0-9.]*";
	private static final String OPTIONAL_AT = "@?";

	private static final String DOLLAR = "\\$";

	/**
	 * An OScript type is either a capitalised identifier or text that may contain spaces, enclosed
	 * in #' and '#, such as "#'My Type'#".
	 */
	private static final String OSCRIPT_TYPE_NAME = "([A-Z][a-zA-Z0-9]*|#'[a-zA-Z0-9 ]+'#)";
	/**
	 * An OScript package is an all-uppercase first segment followed by optional "::"-joined type
	 * names; "CORE::Util" matches.
	 */
	private static final String OSCRIPT_PACKAGE_NAME = "[A-Z]+(::" + OSCRIPT_TYPE_NAME + ")*";

	/** The convention descriptors, one per supported language. */
	private final List<NamingConventionDescriptor> conventions = new ArrayList<>();

	/** Holds all regexes for naming conventions on any language. */
	private final List<String> regexes = new ArrayList<>();

	/** Constructor to add all generic Naming Conventions rules to the configuration. */
	public NamingConventionConfiguration() {
		// The order of these calls sets which positions in regexes each language's rules take. It
		// also sets the order in which findings, options and trigger parameters are processed.
		conventions.add(createJavaConvention());
		conventions.add(createCppConvention());
		conventions.add(createCConvention());
		conventions.add(createCsConvention());
		conventions.add(createJavaScriptConvention());
		conventions.add(createMatlabConvention());
		conventions.add(createPhpConvention());
		conventions.add(createGosuConvention());
		conventions.add(createOScriptConvention());

		// Exposure runs after every convention is built, so each option's index already points at
		// its stored regex.
		for (NamingConventionDescriptor convention : conventions) {
			convention.exposeFindingsAndOptions();
		}
	}

	/**
	 * EnumMap iterates its keys in enum declaration order, not the order of put calls, so within a
	 * language the regex indices follow the enum order. Null values are skipped, and that token
	 * class then gets no option.
	 */
	private NamingConventionDescriptor createConvention(ELanguage language, String languageName, EnumMap<ENamingConventionTokenClass, String> ruleMap) {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(language, languageName);
		for (ENamingConventionTokenClass tokenClass : ruleMap.keySet()) {
			String regex = ruleMap.get(tokenClass);
			if (regex != null) {
				convention.addRule(NamingConventionGroup.create(language, tokenClass), regex);
			}
		}
		return convention;
	}

	/** Creates and returns the Gosu naming convention rules. */
	private NamingConventionDescriptor createGosuConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		// The attribute rule puts OPTIONAL_UNDERSCORE before LOWERCASE_START, so both "_count" and
		// "count" match.
		ruleMap.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_UNDERSCORE + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.GOSU, "Gosu", ruleMap);
	}

	private NamingConventionDescriptor createOScriptConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		// OScript methods must start with an uppercase letter, unlike the Java-like languages.
		ruleMap.put(ENamingConventionTokenClass.MODULES, OSCRIPT_PACKAGE_NAME);
		ruleMap.put(ENamingConventionTokenClass.TYPES, OSCRIPT_TYPE_NAME);
		ruleMap.put(ENamingConventionTokenClass.METHODS, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.OSCRIPT, "OScript", ruleMap);
	}

	/** Creates and returns the Java naming convention rules. */
	private NamingConventionDescriptor createJavaConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		ruleMap.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.JAVA, "Java", ruleMap);
	}

	/** Creates and returns the Matlab naming convention rules. */
	private NamingConventionDescriptor createMatlabConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		// Matlab constrains only types, methods and parameters; every other token class accepts
		// any name.
		ruleMap.put(ENamingConventionTokenClass.TYPES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.MODULES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALLOW_ALL);

		return createConvention(ELanguage.MATLAB, "Matlab", ruleMap);
	}

	/** Creates and returns the C++ naming convention rules. */
	private NamingConventionDescriptor createCppConvention() {
		// C++ and C share one rule table, but each call builds its own descriptor with separate
		// regex entries, so editing the C++ options leaves the C rules unchanged.
		return createCppOrCConvention(ELanguage.CPP, "C++");
	}

	/** Creates and returns the C naming convention rules. */
	private NamingConventionDescriptor createCConvention() {
		return createCppOrCConvention(ELanguage.C, "C");
	}

	/** Creates and returns the C++ or C naming convention rules. */
	private NamingConventionDescriptor createCppOrCConvention(ELanguage language, String languageName) {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		ruleMap.put(ENamingConventionTokenClass.MODULES, CPP_NAMESPACE);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(language, languageName, ruleMap);
	}

	/** Creates and returns the C# naming convention rules. */
	private NamingConventionDescriptor createCsConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		ruleMap.put(ENamingConventionTokenClass.MODULES, CS_NAMESPACE);
		ruleMap.put(ENamingConventionTokenClass.TYPES, OPTIONAL_AT + UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, OPTIONAL_AT + UPPERCASE_START);
		// The top-level alternation accepts either an optionally @-prefixed lowercase-start name
		// or a single underscore.
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, OPTIONAL_AT + LOWERCASE_START + OR + UNDERSCORE_ONLY);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_AT + UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, OPTIONAL_AT + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, OPTIONAL_AT + UPPERCASE_START);

		return createConvention(ELanguage.CS, "C#", ruleMap);
	}

	/** Creates and returns the JavaScript naming convention rules. */
	private NamingConventionDescriptor createJavaScriptConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		ruleMap.put(ENamingConventionTokenClass.MODULES, ALLOW_ALL);

		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		// Only JavaScript defines a rule for FUNCTIONAL_COMPONENTS, so only its group shows that
		// option.
		ruleMap.put(ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS, UPPERCASE_START);

		return createConvention(ELanguage.JAVASCRIPT, "JavaScript", ruleMap);
	}

	/** Creates and returns the PHP naming convention rules. */
	private NamingConventionDescriptor createPhpConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<>(ENamingConventionTokenClass.class);

		ruleMap.put(ENamingConventionTokenClass.MODULES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		// DOLLAR is escaped, so the pattern needs a literal dollar sign; "$userId" matches and
		// "userId" does not.
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, DOLLAR + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, ALLOW_ALL);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, DOLLAR + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);

		return createConvention(ELanguage.PHP, "PHP", ruleMap);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// if no convention is active, nothing needs to be configured
		boolean anyActive = false;
		for (NamingConventionDescriptor convention : conventions) {
			// Because of short-circuiting, isActive is no longer called once an active convention
			// has been found.
			anyActive = anyActive || convention.isActive();
		}
		if (!anyActive) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);
		for (NamingConventionDescriptor convention : conventions) {
			// When any convention is active, the trigger gets parameters and schema entries for
			// all conventions, including disabled ones.
			convention.addBlockParameters(trigger);
			convention.configureFindingsSchema(proxy);
		}

		// The trigger is created only after every parameter has been set on the builder.
		proxy.createTrigger(trigger);
	}

	/**
	 * Performs the actual configuration of the configuration item template.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		for (NamingConventionDescriptor convention : conventions) {
			// Only languages in the project's language set get a visible group. Their regexes
			// still exist in the shared list.
			if (languages.contains(convention.language)) {
				Pair<String, List<ConfigurationItemBase>> group = convention.createGroup();
				// Every group is named "Naming" and is placed under the "Comprehensibility"
				// category.
				template.registerConfigurationItems(group.getFirst(), "Comprehensibility", group.getSecond());
			}
		}
	}

	/** Grouping of all configuration items related to a single language. */
	private class NamingConventionDescriptor {

		/** Name of the group in the configuration table. */
		private final String name;

		/** The language of this convention. */
		private final ELanguage language;

		/** Descriptor for the finding that reports violations. */
		private final FindingDescriptor finding;

		/** Descriptor of the rule options by token class. */
		private final Map<ENamingConventionTokenClass, NamingRegexOption> checkRegexOptions =
				new EnumMap<>(ENamingConventionTokenClass.class);

		/** Private constructor to create this instance. */
		private NamingConventionDescriptor(ELanguage language, String name) {
			this.language = language;
			this.name = name;

			// Findings default to YELLOW, but C#, C and C++ start with their findings switched
			// off.
			EFindingEnablement defaultEnablement = EFindingEnablement.YELLOW;
			if (language == ELanguage.CS || language.isCppOrC()) {
				defaultEnablement = EFindingEnablement.OFF;
			}

			// The finding is titled after the language, such as "Java naming conventions". If the
			// check description cannot be loaded, orElseThrow throws, and the whole configuration
			// cannot be constructed.
			this.finding = new FindingDescriptor(name + " naming conventions", EAnalysisTool.MELNEVO,
					EnumSet.of(language), defaultEnablement,
					CheckDescriptionLoader
							.getCheckDescription(this.getClass(), "cqse-naming-convention.md")
							.orElseThrow());
		}

		/** Adds a rule for the given token class by storing its regular expression. */
		private void addRule(NamingConventionGroup namingConventionGroup, String regex) {
			/*
			 * The pattern is compiled only to fail early when a default regex has invalid syntax.
			 */
			try {
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				// Invalid defaults are treated as programming errors, not configuration errors,
				// which is why this is an AssertionError instead of a
				// ProjectConfigurationException.
				throw new AssertionError("Default pattern should compile!", e);
			}

			// The index is read before the add, so it is the position of the new regex. The first
			// rule registered overall gets 0, the next gets 1, and so on. Entries are never
			// removed, so indices stay stable.
			int index = regexes.size();
			regexes.add(regex);
			// The option label uses the token class's plural UI string, so it reads like "Regex
			// for Java" followed by that string.
			checkRegexOptions.put(namingConventionGroup.tokenClass,
					new NamingRegexOption(name, namingConventionGroup.getUiStringPlural(), index));
		}

		/** Exposes the finding and options related to this convention. */
		private void exposeFindingsAndOptions() {
			// addFindingDescriptor and addOption are called on the enclosing configuration, which
			// collects the findings and options of all descriptors.
			addFindingDescriptor(finding);
			for (NamingRegexOption option : checkRegexOptions.values()) {
				addOption(option);
			}
		}

		/** Returns whether this naming convention's findings are active. */
		public boolean isActive() {
			// Reads the finding's current enablement, so a user change to a finding affects
			// whether configureProject creates the trigger.
			return finding.getEnablement().isEnabled();
		}

		/** Creates and returns all form fields related to this convention. */
		private Pair<String, List<ConfigurationItemBase>> createGroup() {
			List<ConfigurationItemBase> items = new ArrayList<>();
			items.add(finding);
			// Iterating the enum values gives a fixed item order, with the finding first. Token
			// classes without a rule are skipped.
			for (ENamingConventionTokenClass tokenClass : ENamingConventionTokenClass.values()) {
				NamingRegexOption option = checkRegexOptions.get(tokenClass);
				if (option != null) {
					items.add(option);
				}
			}
			// "Naming" becomes the item-group name passed to registerConfigurationItems.
			return new Pair<>("Naming", items);
		}

		/** Adds all rules related to this convention as block parameters to the trigger. */
		private void addBlockParameters(TriggerBuilder trigger) {
			for (ENamingConventionTokenClass tokenClass : ENamingConventionTokenClass.values()) {
				NamingRegexOption option = checkRegexOptions.get(tokenClass);
				if (option != null) {
					// The current value is read through the index, so regexes edited by the user,
					// not only the defaults, reach the synchronizer. Each parameter is a
					// one-element list keyed by language and token class.
					String regex = option.getValue(NamingConventionConfiguration.this);
					trigger.setTriggerParameter(NamingConventionSynchronizer.getParameterName(language, tokenClass),
							ITriggerParameter.of(List.of(regex)));
				}
			}
		}

		/** Configures this convention's finding schema entry. */
		private void configureFindingsSchema(ProjectCreationProxy proxy) {
			// The schema entry is keyed by the language's enum constant name under the "Naming"
			// category.
			proxy.addFindingsSchemaEntry("Naming", language.name(), finding);
		}
	}

	/** Option descriptor for a single naming convention rule. */
	private static class NamingRegexOption extends ConfigOptionDescriptorBase {

		/** Version id for serialization. */
		private static final long serialVersionUID = 1L;

		/** The index in {@link NamingConventionConfiguration#regexes} that this option controls. */
		@JsonIgnore
		private final int index;

		/** Field passed to the option descriptor via reflection. */
		public static String STRING_FIELD = null;

		/** Ctor. */
		protected NamingRegexOption(String language, String name, int index) {
			// The language parameter receives the descriptor's language name and name receives the
			// plural token-class label. No default value is passed; the value itself lives in the
			// regexes list.
			super("Regex for " + language + " " + name, "The regular expression used to check the names of " + name + ".",
					null, ConfigExposed.EConfigVisibility.DEFAULT, false, false, getStringField());
			this.index = index;
		}

		/**
		 * Retrieves the field for {@link #STRING_FIELD} to use it with reflection.
		 */
		private static Field getStringField() {
			try {
				// getField finds only public fields, which is why STRING_FIELD is public.
				return NamingRegexOption.class.getField("STRING_FIELD");
			} catch (NoSuchFieldException | SecurityException e) {
				throw new AssertionError("Should not be possible!", e);
			}
		}

		/** Returns the current regex stored in the configuration for this option. */
		public String getValue(NamingConventionConfiguration configuration) {
			// Reads the enclosing configuration's private list directly, which a nested class may
			// do.
			return configuration.regexes.get(index);
		}

		/**
		 * User input is compiled to report bad syntax as a ProjectConfigurationException that
		 * includes the regex and the parser's message. A valid string is returned unchanged.
		 */
		@Override
		protected Object parseValue(String regex) throws ProjectConfigurationException {
			// check if this is a valid regular expression
			try {
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException("Invalid regular expression '" + regex + "': " + e.getMessage(),
						e);
			}

			return regex;
		}

		/**
		 * The code scope is ignored, so every scope sees the same regex for this option.
		 */
		@Override
		public Object retrieveValue(CodeScopeName codeScopeName) {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);

			return ((NamingConventionConfiguration) getConfiguration()).regexes.get(index);
		}

		/**
		 * The entry is replaced in place, so the list size and every other option's index stay
		 * unchanged. The scope argument is ignored.
		 */
		@Override
		protected void storeValue(Object value, CodeScopeName codeScopeName) throws AssertionError {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			CCSMAssert.isInstanceOf(value, String.class);

			((NamingConventionConfiguration) getConfiguration()).regexes.set(index, (String) value);
		}
	}

}
