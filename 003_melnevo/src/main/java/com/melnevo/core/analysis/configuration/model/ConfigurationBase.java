/*
 * Builds a configuration's option list by reflecting over its fields. Each field marked
 * ConfigExposed is wrapped in a descriptor picked from the field's type and filed per code scope.
 * autoExpose walks the class hierarchy from the class just below ConfigurationBase down to the
 * runtime class and sends every declared field through exposeField. Fields marked
 * ExposeConnectorModule are exposed recursively, and their options, hidden names and inherited
 * configs are merged into this configuration. addOption appends every descriptor to allOptions,
 * while visibleOptions keeps one entry per name at its first position, replaced by later options
 * with that name unless the name is hidden.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3ConnectorOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.BooleanValuePairListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionLanguages;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.DurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.EnumOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfigurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.JsonOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumberOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholdsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.SapSystemConnection;
import com.melnevo.core.analysis.configuration.model.option.SapSystemConnectionOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringSetOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgeConfigurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgeConfigurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;

/**
 * A collection of options.
 */
public abstract class ConfigurationBase {

	/**
	 * Common configuration documentation states. Most options need some sort of
	 * escaping symbols to split individual entries. Therefore, we add a hint about
	 * them at the end, whenever they might be required. Compare see
	 * {@link StringListOptionDescriptor} and
	 * {@link StringValuePairListOptionDescriptor}.
	 */
	protected final static String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";
	/**
	 * The Java literal holds four backslashes, so the rendered hint shows two backslash
	 * characters.
	 */
	protected final static String ESCAPE_IN_JAVA_REGEX_HINT = "\nMake sure to escape reserved characters like '(', ')' or '.' " + //
			"as well as commas properly with the escape character '" + "\\\\'. ";

	/** Internal, ordered list of all known options. */
	@JsonIgnore
	private final List<ConfigOptionDescriptorBase> allOptions = new ArrayList<>();

	/**
	 * Ordered list of all options that should be displayed to the user. Overwritten
	 * options are not displayed anymore. In this way, options with the same ID
	 * retain their position in the UI, but have their data changed.
	 */
	@JsonProperty("options")
	private final ArrayList<ConfigOptionDescriptorBase> visibleOptions = new ArrayList<>();

	/** Options hidden via {@link #hideOption(String)}. */
	@JsonIgnore
	private final Set<String> hiddenOptions = new HashSet<>();

	/** Options that should be present in every configuration of this type. */
	@JsonIgnore
	private final InheritedConfigs inheritedConfigs = new InheritedConfigs();

	/**
	 * The {@link ConfigurationBase} owns all known options through the
	 * {@link ConfigOptionDescriptorBase} instances in this map. Here, we keep track
	 * which fields of the class correspond to a {@link ConfigOptionDescriptorBase}.
	 */
	@JsonProperty
	protected final CodeScopeAware<Map<String, ConfigOptionDescriptorBase>> optionLookup = CodeScopeAware.empty();

	/** All connector modules exposed via @{@link ExposeConnectorModule}. */
	@JsonIgnore
	private final Set<ConnectorModuleBase> connectorModules = new HashSet<>();

	/**
	 * @return an unmodifiable list of our options that should be visible to the
	 *         user.
	 */
	public UnmodifiableList<ConfigOptionDescriptorBase> getVisibleOptions() {
		return CollectionUtils.asUnmodifiable(visibleOptions);
	}

	/** @return all options this configuration has. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getAllOptions() {
		return CollectionUtils.asUnmodifiable(allOptions);
	}

	/** @return all connector modules. */
	protected UnmodifiableSet<ConnectorModuleBase> getConnectorModules() {
		return CollectionUtils.asUnmodifiable(connectorModules);
	}

	/** Returns the option descriptor with the given name. */
	public ConfigOptionDescriptorBase getOption(String name) {
		// Linear search in insertion order. When a name was overwritten, this returns the earliest
		// added descriptor, not the one shown in visibleOptions. Hidden options are still found,
		// and an unknown name throws instead of returning null.
		return allOptions.stream().filter(o -> o.getName().equals(name)).findFirst().orElseThrow(
				() -> new IllegalArgumentException("No option with the given name " + name + " found"));
	}

	/**
	 * Add an option, overwriting an existing option if its ID already exists in the
	 * configuration.
	 */
	protected void addOption(ConfigOptionDescriptorBase option) {
		// The back reference is set before storing. For descriptors that already belong to a
		// connector module, setConfiguration keeps the module as owner.
		option.setConfiguration(this);
		overwriteOrAddOption(option);
	}

	private void overwriteOrAddOption(ConfigOptionDescriptorBase option) {
		// allOptions keeps every descriptor, including hidden ones and ones replaced by a later
		// option with the same name.
		allOptions.add(option);

		// A hidden name never enters visibleOptions, even when it is added after hideOption was
		// called.
		if (hiddenOptions.contains(option.getName())) {
			return;
		}

		// Replacing in place keeps the UI position. With visible [a, b], adding a new b gives [a,
		// b'], and then adding c gives [a, b', c].
		for (int i = 0; i < visibleOptions.size(); i++) {
			if (visibleOptions.get(i).getName().equals(option.getName())) {
				visibleOptions.set(i, option);
				return;
			}
		}
		visibleOptions.add(option);
	}

	/**
	 * Runs the project-level configuration of this configuration and of all its
	 * connector modules.
	 */
	public final void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The subclass hook runs first, then each collected module's hook. connectorModules is a
		// HashSet, so the order among modules is not fixed.
		configureProjectInternal(proxy);
		for (ConfigurationBase connectorConfig : connectorModules) {
			connectorConfig.configureProjectInternal(proxy);
		}
	}

	protected abstract void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/**
	 * Automatically exposes all fields in this class annotated with
	 * {@link ConfigExposed}.
	 */
	protected void autoExpose() {
		// Options exposed through this overload are filed under the default code scope in
		// optionLookup.
		autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Automatically exposes all fields in this class annotated with
	 * {@link ConfigExposed}.
	 */
	protected void autoExpose(CodeScopeName codeScopeName) {
		Deque<Class<?>> classes = buildClassHierarchy();

		// Classes are processed parent first, so superclass options take earlier positions in both
		// option lists.
		classes.forEach((cl) -> autoExpose(codeScopeName, cl));
	}

	@NonNull
	private Deque<Class<?>> buildClassHierarchy() {
		Deque<Class<?>> classes = new ArrayDeque<>();
		Class<?> currentClass = getClass();
		// The walk stops at ConfigurationBase, so this class's own bookkeeping fields are never
		// reflected over. The Object and null checks only end the loop for classes outside that
		// chain.
		while (currentClass != null && currentClass != Object.class && currentClass != ConfigurationBase.class) {
			// addFirst reverses the upward walk. For Concrete extends Mid extends
			// ConfigurationBase, the deque becomes [Mid, Concrete].
			classes.addFirst(currentClass);
			currentClass = currentClass.getSuperclass();
		}
		return classes;
	}

	/**
	 * Automatically exposes the fields in the given class annotated with
	 * {@link ConfigExposed}.
	 */
	private void autoExpose(CodeScopeName codeScopeName, Class<?> clazz) {
		// getDeclaredFields returns only this class's own fields, private ones included. Inherited
		// fields are covered because the caller visits every class in the hierarchy.
		for (Field field : clazz.getDeclaredFields()) {
			try {
				exposeField(codeScopeName, field);
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				// IllegalArgumentException covers the connector module checks in
				// getConnectorModuleFieldInstance. It is rethrown as an AssertionError naming the
				// field. Unsupported option types already throw AssertionError from
				// wrapOptionField.
				throw new AssertionError("Error processing field " + field + ": " + e.getMessage(), e);
			}
		}
		// Runs after each class is processed, so it is called once per hierarchy class with the
		// options collected up to that point.
		inheritedConfigs.injectInheritedConfigs(codeScopeName, allOptions);
	}

	/**
	 * Automatically exposes fields annotated with {@link ConfigExposed}.
	 * <p>
	 * Whereas {@link #autoExpose()} unconditionally exposes all fields annotated
	 * with {@link ConfigExposed}, this method skips those whose
	 * {@link ConfigOptionLanguages} annotation contains none of the given
	 * languages. This method also exposes all {@link ConfigExposed} fields that are
	 * not annotated with {@link ConfigOptionLanguages} at all.
	 */
	protected final void autoExpose(CodeScopeName codeScopeName, Set<ELanguage> languages) {
		Deque<Class<?>> classes = buildClassHierarchy();

		classes.forEach((cl) -> autoExpose(codeScopeName, cl));

		// Gathers the declared fields of every hierarchy class, parent classes first, for the
		// language-filtered pass.
		List<Field> fields = new ArrayList<>();
		for (Class<?> clazz : classes) {

			Collections.addAll(fields, clazz.getDeclaredFields());
		}

		for (Field field : fields) {
			try {
				// A field is skipped only when it has ConfigExposed, has ConfigOptionLanguages,
				// and none of its listed languages is in the given set. A field listing L1 and L2
				// is skipped for {L3} and exposed for {L2, L3}. Fields without ConfigExposed still
				// reach exposeField, for connector modules and inherited configs.
				if (field.isAnnotationPresent(ConfigExposed.class)
						&& field.isAnnotationPresent(ConfigOptionLanguages.class) && Arrays
								.stream(field.getAnnotation(ConfigOptionLanguages.class).languages())
								.noneMatch(languages::contains)) {
					continue;
				}
				exposeField(codeScopeName, field);
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				// Unlike the per-class overload, failures here go through CCSMAssert.fail rather
				// than a thrown AssertionError.
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage(), e);
			}
		}
	}

	/** Expose a single field. */
	protected void exposeField(CodeScopeName codeScopeName, Field field) throws ReflectiveOperationException {
		// Needed so private fields can be read with field.get.
		field.setAccessible(true);

		// Every field is offered to the inherited-config collector, whether or not it carries an
		// exposure annotation.
		inheritedConfigs.collect(this, field);

		// A field may carry both annotations. The connector module is handled first, then the
		// field itself is wrapped as an option.
		if (field.isAnnotationPresent(ExposeConnectorModule.class)) {
			exposeConnectorModule(codeScopeName, field);
		}

		if (field.isAnnotationPresent(ConfigExposed.class)) {
			exposeConfigExposedField(codeScopeName, field);
		}
	}

	private void exposeConnectorModule(CodeScopeName codeScopeName, Field field) throws IllegalAccessException {
		ConfigurationBase connectorModule = getConnectorModuleFieldInstance(field);
		// The module exposes only the fields declared on the field's static type, through the
		// per-class overload, not on its runtime class or superclasses.
		connectorModule.autoExpose(codeScopeName, field.getType());
		// Hidden names are copied before the module's options are added, so anything the module
		// hid stays out of this configuration's visible list.
		hiddenOptions.addAll(connectorModule.hiddenOptions);
		inheritedConfigs.addAll(connectorModule.inheritedConfigs);
		// Each module option goes through addOption, so it takes part in overwrite-by-name.
		// setConfiguration leaves the module as its owner.
		connectorModule.getAllOptions().forEach(this::addOption);
	}

	private void exposeConfigExposedField(CodeScopeName codeScopeName, Field field) {
		ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
		ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field, annotation);

		// The per-scope map is created lazily. It is keyed by Java field name rather than option
		// name, and a repeated field name in a subclass replaces the earlier entry.
		if (!optionLookup.contains(codeScopeName)) {
			optionLookup.setValue(codeScopeName, new HashMap<>());
		}
		optionLookup.getValue(codeScopeName).put(field.getName(), optionDescriptor);
		addOption(optionDescriptor);
	}

	private ConfigurationBase getConnectorModuleFieldInstance(Field field) throws IllegalAccessException {
		// Reads the live value, so the module field must already be assigned when autoExpose runs,
		// for example by a field initializer.
		Object value = field.get(this);
		if (value == null) {
			throw new IllegalArgumentException("Fields annotated with '@%s' must be initialized on construction."
					.formatted(ExposeConnectorModule.class.getSimpleName()));
		}
		if (!(value instanceof ConnectorModuleBase)) {
			throw new IllegalArgumentException("Type '%s' must extend '%s' to be annotated with '@%s'.".formatted(
					field.getType().getName(), ConnectorModuleBase.class.getSimpleName(),
					ExposeConnectorModule.class.getSimpleName()));
		}
		ConnectorModuleBase connectorModuleInstance = (ConnectorModuleBase) value;
		// Registered here so configureProject can later run the module's project hook. Being a
		// set, an equal instance is recorded only once.
		connectorModules.add(connectorModuleInstance);
		return connectorModuleInstance;
	}

	/** Wraps the given field into the corresponding option descriptor. */
	private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {
		Class<?> fieldType = field.getType();

		Type fieldGenericType = field.getGenericType();
		// A CodeScopeAware<X> field is dispatched on X. If X is parameterized, the raw type is
		// used for the checks below, while fieldGenericType keeps X with its arguments. For
		// CodeScopeAware<PairList<String, Boolean>>, fieldType becomes PairList and the generic
		// type PairList<String, Boolean>.
		if (fieldType == CodeScopeAware.class) {
			CCSMAssert.isTrue(fieldGenericType instanceof ParameterizedType,
					"the generic type of an exposed code scope configuration needs to be an instance of ParameterizedType");
			Type actualTypeArgument = ((ParameterizedType) fieldGenericType).getActualTypeArguments()[0];
			fieldGenericType = actualTypeArgument;
			if (actualTypeArgument instanceof ParameterizedType parameterizedType) {
				actualTypeArgument = parameterizedType.getRawType();
			}
			fieldType = (Class<?>) actualTypeArgument;
		}

		// Order matters. Booleans win before DurationField, and DurationField is checked before
		// int and long, so an annotated number becomes a duration option. Specific types match by
		// exact class, while List, Set and Enum match any assignable type, whatever the element
		// type.
		if (fieldType == boolean.class || fieldType == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		}

		DurationField durationField = field.getAnnotation(DurationField.class);
		if (durationField != null) {
			return new DurationOptionDescriptor(annotation, field, durationField.defaultUnit(),
					durationField.allowDisable());
		}

		if (fieldType == int.class || fieldType == Integer.class) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		}

		if (fieldType == long.class || fieldType == Long.class) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		}

		if (fieldType == String.class) {
			return new StringOptionDescriptor(annotation, field);
		}

		if (fieldType == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		}

		if (fieldType == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		}

		if (fieldType == GitHubRepositoryConnectorUrl.class) {
			return new GitHubRepositoryConnectorOptionDescriptor(annotation, field);
		}

		if (fieldType == JiraIssueUpdateConfiguration.class) {
			return new JiraIssueUpdateConfigurationOptionDescriptor(annotation, field);
		}

		if (fieldType == MetricBadgesConfiguration.class) {
			return new MetricBadgeConfigurationOptionDescriptor(annotation, field);
		}

		if (fieldType == CriticalChangeBadgesConfiguration.class) {
			return new CriticalChangeBadgeConfigurationOptionDescriptor(annotation, field);
		}

		if (fieldType == PairList.class) {
			return wrapPairListField(field, annotation, fieldGenericType);
		}

		if (fieldType == SapSystemConnection.class) {
			return new SapSystemConnectionOptionDescriptor(annotation, field);
		}

		if (fieldType == JsonNode.class) {
			return new JsonOptionDescriptor(annotation, field);
		}

		if (fieldType == AppleA3Option.class) {
			return new AppleA3ConnectorOptionDescriptor(annotation, field);
		}

		if (fieldType == AutoToggleOption.class) {
			return new AutoToggleOptionDescriptor(annotation, field);
		}

		if (List.class.isAssignableFrom(fieldType)) {
			return new StringListOptionDescriptor(annotation, field);
		}

		if (Set.class.isAssignableFrom(fieldType)) {
			return new StringSetOptionDescriptor(annotation, field);
		}

		if (Enum.class.isAssignableFrom(fieldType)) {
			return new EnumOptionDescriptor(annotation, field);
		}

		// Reaching this point means no branch matched. autoExpose wraps nothing here, so the
		// AssertionError propagates as is.
		throw new AssertionError("Unsupported option type: " + fieldType);

	}

	private static ConfigOptionDescriptorBase wrapPairListField(Field field, ConfigExposed config, Type fieldType)
			throws AssertionError {
		// The type checked is the generic type, possibly unwrapped from CodeScopeAware. A raw
		// PairList field without type arguments fails this check.
		CCSMAssert.isInstanceOf(fieldType, ParameterizedType.class);

		ParameterizedType parameterizedType = (ParameterizedType) fieldType;
		Type[] typeArguments = parameterizedType.getActualTypeArguments();
		CCSMAssert.isTrue(typeArguments.length == 2, "PairList takes two generic arguments!");
		CCSMAssert.isTrue(typeArguments[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());

		// Only String and Boolean values are supported. PairList<String, Integer> is rejected
		// below.
		if (typeArguments[1] == String.class) {
			return new StringValuePairListOptionDescriptor(config, field);
		} else if (typeArguments[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(config, field);
		} else {
			throw new AssertionError("Unsupported type for second type parameter of PairList in: " + field);
		}
	}

	/** Hides a single option from the option list. */
	protected void hideOption(String optionName) {
		// The name is recorded first, so later addOption calls with it stay hidden. removeIf drops
		// the current entry, while allOptions is untouched and getOption still finds it.
		hiddenOptions.add(optionName);
		visibleOptions.removeIf(option -> option.getName().equals(optionName));
	}

	public CodeScopeAware<?> getCodeScopeObject(String field) throws NoSuchFieldException, IllegalAccessException {
		// Searches only the runtime class's own declarations. A field declared in a superclass
		// raises NoSuchFieldException.
		Field codeScopeAwareParameterField = getClass().getDeclaredField(field);
		codeScopeAwareParameterField.setAccessible(true);
		Object codeScopeParam = codeScopeAwareParameterField.get(this);
		// The check is on the value, so a null field also fails it, since instanceof is false for
		// null.
		CCSMAssert.isTrue(codeScopeParam instanceof CodeScopeAware,
				"field '%s' needs to be of type CodeScopeAware".formatted(field));
		return (CodeScopeAware<?>) codeScopeParam;
	}

}
