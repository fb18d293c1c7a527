package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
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

/**
 * Generic base class for configurations which defines a list of "config
 * options". This follows a very basic and rudimentary "settings framework".
 *
 * <h3>Options</h3> These options are Java fields which are annotated with
 * {@link ConfigExposed}.
 * <p>
 * They define the source of truth for configuration and are meant to be used by
 * subclasses only: Any code creating these (likely subclasses constructors) will
 * need to automatically call {@link #autoExpose()} at the end of their
 * constructor.
 * <h3>How to read the code</h3>
 * Following the calls in {@link #exposeField} should give a summary of how
 * fields are processed.
 */
public abstract class ConfigurationBase {

	protected static final String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";

	protected static final String ESCAPE_IN_JAVA_REGEX_HINT = "\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. ";

	/**
	 * This fields contains all configurations that are currently added to the
	 * configuration
	 */
	@JsonIgnore
	private final List<ConfigOptionDescriptorBase> allOptions = new ArrayList<>();

	/**
	 * Options that are currently visible to the user
	 */
	@JsonProperty("options")
	private final ArrayList<ConfigOptionDescriptorBase> visibleOptions = new ArrayList<>();

	/**
	 * Keeps track of hidden options, so we can ignore them when we are adding new
	 * options under the same name.
	 */
	@JsonIgnore
	private final Set<String> hiddenOptions = new HashSet<>();

	/**
	 * Keeps collections of objects (dynamic types) and fields to collect and
	 * subsequently inject inherited configs.
	 */
	@JsonIgnore
	private final InheritedConfigs inheritedConfigs = new InheritedConfigs();

	/**
	 * Lookup table from certain java fields (typically {@link CodeScopeAware} ones)
	 * to their editor-visible option descriptors.
	 */
	@JsonProperty("optionLookup")
	protected final CodeScopeAware<Map<String, ConfigOptionDescriptorBase>> optionLookup = CodeScopeAware.empty();

	/**
	 * Connector modules extend a specific {@link ConfigurationBase} (like
	 * {@link GitConfiguration}) to add additional configuration options. These
	 * configuration extensions are not part of the regular configuration files.
	 */
	@JsonIgnore
	private final Set<ConnectorModuleBase> connectorModules = new HashSet<>();

	/**
	 * Returns the options that are visible to the user, excluding hidden options
	 */
	public UnmodifiableList<ConfigOptionDescriptorBase> getVisibleOptions() {
		return CollectionUtils.asUnmodifiable(visibleOptions);
	}

	/**
	 * Returns all available options, including hidden options
	 */
	public UnmodifiableList<ConfigOptionDescriptorBase> getAllOptions() {
		return CollectionUtils.asUnmodifiable(allOptions);
	}

	protected UnmodifiableSet<ConnectorModuleBase> getConnectorModules() {
		return CollectionUtils.asUnmodifiable(connectorModules);
	}

	/**
	 * Returns the config option with the given name, or throws an
	 * {@link IllegalArgumentException}, if not found
	 */
	public ConfigOptionDescriptorBase getOption(String optionName) {
		// This scans in insertion order, so if a name was added twice, the first descriptor wins,
		// not the one the visible list shows.
		return allOptions.stream().filter(o -> o.getName().equals(optionName)).findFirst().orElseThrow(
				() -> new IllegalArgumentException("No option with the given name " + optionName + " found"));
	}

	/**
	 * Add a new option. Should only be called for non-hidden values
	 */
	protected void addOption(ConfigOptionDescriptorBase option) {
		// The descriptor is bound to this configuration even when it comes from a connector
		// module, so the owner is whoever added it last.
		option.setConfiguration(this);
		overwriteOrAddOption(option);
	}

	private void overwriteOrAddOption(ConfigOptionDescriptorBase option) {
		// Every option is recorded in allOptions, even hidden ones and ones sharing a name, so
		// getOption returns the first one added under that name while visibleOptions shows the
		// latest.
		allOptions.add(option);
		if (hiddenOptions.contains(option.getName())) {
			// in case the option is marked to be hidden: we skip adding it to visible
			// options!
			return;
		}
		// if we are overwriting an entry: replace it instead of adding a new element
		for (int i = 0; i < visibleOptions.size(); i++) {
			if (visibleOptions.get(i).getName().equals(option.getName())) {
				visibleOptions.set(i, option);
				return;
			}
		}
		visibleOptions.add(option);
	}

	/**
	 * Configures an underlying project in the given external configuration
	 * structure. This <b>first</b> calls {@link #configureProjectInternal} which
	 * may be implemented by subclasses. After calling that method, the method
	 * collects all connector modules ({@link #getConnectorModules()}) and also
	 * configures the project for them.
	 */
	public final void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureProjectInternal(proxy);

		// Connector modules are configured only after this configuration. They come from a
		// HashSet, so their order among each other is not fixed.
		for (ConfigurationBase module : connectorModules) {
			module.configureProjectInternal(proxy);
		}
	}

	/**
	 * Internal configure project implementation which should perform the
	 * configuration work. This is overriden by individual subclasses.
	 */
	protected abstract void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException;

	/**
	 * Scans the class and (non-final) base classes of this instance for annotated
	 * fields and adds them as config options once every field has been processed in
	 * the class hierarchy. Must be called at end of constructor! This method is for
	 * configurations for code scope names.
	 * <p>
	 * NOTE: Calling this method twice per code scope name, will NOT clear or
	 * discard any options before that. This may result in multiple restrictions
	 * objects being added and different behaviors depending on the order in which
	 * the fields are encountered.
	 */
	protected void autoExpose(CodeScopeName codeScopeName) {
		Deque<Class<?>> classes = buildClassHierarchy();

		// Each class is exposed and then injected on its own, so inherited values are written
		// after every level. A base class's inherited fields can therefore only see options
		// already exposed in that class or in earlier ones.
		classes.forEach(cl -> autoExpose(codeScopeName, cl));
	}

	private @NonNull Deque<Class<?>> buildClassHierarchy() {
		Deque<Class<?>> classes = new ArrayDeque<>();
		// Walking up from the runtime class and prepending each level gives base-first order. For
		// example, C extends B extends ConfigurationBase yields [B, C]. ConfigurationBase and
		// Object are never scanned.
		for (Class<?> clazz = getClass(); clazz != null && clazz != Object.class
				&& clazz != ConfigurationBase.class; clazz = clazz.getSuperclass()) {
			// add superclass configs first
			classes.addFirst(clazz);
		}
		return classes;
	}

	/**
	 * Scans the class and (non-final) base classes of this instance for annotated
	 * fields and adds them as config options once every field has been processed in
	 * the class hierarchy. Must be called at end of constructor! This method is for
	 * configurations not related to a code-scope name and thus aiming to set a
	 * global config value.
	 * <p>
	 * NOTE: Calling this method twice will NOT clear or discard any options before
	 * that. This may result in multiple restrictions objects being added and
	 * different behaviors depending on the order in which the fields are
	 * encountered.
	 */
	protected void autoExpose() {
		autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private void autoExpose(CodeScopeName codeScopeName, Class<?> clazz) {
		// This scans only the fields declared in clazz. The hierarchy walk is what covers the
		// superclasses.
		for (Field field : clazz.getDeclaredFields()) {
			try {
				exposeField(codeScopeName, field);
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				// Any bad field stops construction. The message names the field so a wrong
				// annotation or type can be traced.
				throw new AssertionError("Error processing field " + field + ": " + e.getMessage(), e);
			}
		}
		// Injection runs against every option added so far, across all scanned classes, so later
		// levels inject the earlier values again.
		inheritedConfigs.injectInheritedConfigs(codeScopeName, allOptions);
	}

	/**
	 * Scans the class and (non-final) base classes of this instance for annotated
	 * fields and adds them as config options once every field has been processed in
	 * the class hierarchy. Must be called at end of constructor!
	 * <p>
	 * In contrast to {@link #autoExpose}, filters out fields with a
	 * {@link ConfigOptionLanguages} annotation if the list of languages does not
	 * contain any of the provided languages.
	 */
	protected final void autoExpose(CodeScopeName codeScopeName, Set<ELanguage> languages) {
		// The first pass already exposes every field, including those with a ConfigOptionLanguages
		// annotation. The filtered loop below then exposes the matching fields a second time, and
		// since names are the same, their visible entries are replaced rather than duplicated.
		Deque<Class<?>> classes = buildClassHierarchy();
		classes.forEach(cl -> autoExpose(codeScopeName, cl));

		List<Field> fields = new ArrayList<>();
		for (Class<?> clazz : classes) {
			Collections.addAll(fields, clazz.getDeclaredFields());
		}

		for (Field field : fields) {
			try {
				// A field is skipped only when it is ConfigExposed, has a language restriction,
				// and none of its languages is in the given set. Fields without the restriction
				// always pass.
				if (!(field.isAnnotationPresent(ConfigExposed.class)
						&& field.isAnnotationPresent(ConfigOptionLanguages.class)
						&& Arrays.stream(field.getAnnotation(ConfigOptionLanguages.class).languages())
						.noneMatch(languages::contains))) {
					exposeField(codeScopeName, field);
				}
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				// Unlike the other overload, a failure here goes through CCSMAssert rather than a
				// direct AssertionError.
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Processes a field {@code field} and creates a config descriptor for it if it
	 * is annotated with {@link ConfigExposed}.
	 * <p>
	 * This also processes the types marked with the {@link InheritedConfig}
	 * annotation and records them to be injected afterwards.
	 * <p>
	 * Finally, this automatically exposes the options of each field annotated with
	 * {@link ExposeConnectorModule}.
	 */
	protected void exposeField(CodeScopeName codeScopeName, Field field) throws ReflectiveOperationException {
		// This is needed for private fields. Both the connector-module read and the option
		// descriptors go through this Field.
		field.setAccessible(true);
		// Collection happens before exposure so that module fields annotated with InheritedConfig
		// are recorded even when the field is also exposed.
		inheritedConfigs.collect(this, field);

		if (field.isAnnotationPresent(ExposeConnectorModule.class)) {
			exposeConnectorModule(codeScopeName, field);
		}

		if (field.isAnnotationPresent(ConfigExposed.class)) {
			exposeConfigExposedField(codeScopeName, field);
		}
	}

	private void exposeConnectorModule(CodeScopeName codeScopeName, Field field) throws IllegalAccessException {
		ConfigurationBase module = getConnectorModuleFieldInstance(field);

		// Only the module's declared type is scanned, not its superclasses, under the caller's
		// code scope.
		module.autoExpose(codeScopeName, field.getType());

		// The module's hidden names are merged before its options are added, so those options stay
		// out of visibleOptions here too.
		this.hiddenOptions.addAll(module.hiddenOptions);
		this.inheritedConfigs.addAll(module.inheritedConfigs);
		// Module options are re-added, which rebinds them to this configuration and lets them
		// replace same-named visible options.
		module.getAllOptions().forEach(this::addOption);
	}

	private void exposeConfigExposedField(CodeScopeName codeScopeName, Field field) {
		ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
		ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field, annotation);
		// The per-scope map is created lazily the first time a field is exposed for that scope.
		if (!optionLookup.contains(codeScopeName)) {
			optionLookup.setValue(codeScopeName, new HashMap<>());
		}
		// The key is the Java field name, not the option name. A later field with the same name in
		// a subclass overwrites the entry.
		optionLookup.getValue(codeScopeName).put(field.getName(), optionDescriptor);

		addOption(optionDescriptor);
	}

	private ConfigurationBase getConnectorModuleFieldInstance(Field field) throws IllegalAccessException {
		// The module must exist before autoExpose runs, that is, it must be set in a field
		// initializer or earlier in the constructor.
		Object o = field.get(this);
		if (o == null) {
			throw new IllegalArgumentException("Fields annotated with '@%s' must be initialized on construction."
					.formatted(ExposeConnectorModule.class.getSimpleName()));
		}
		if (o instanceof ConnectorModuleBase module) {
			// The module is registered here, so configureProject only sees modules whose field was
			// exposed.
			connectorModules.add(module);
			return module;
		}
		throw new IllegalArgumentException("Type '%s' must extend '%s' to be annotated with '@%s'."
				.formatted(field.getType().getName(), ConnectorModuleBase.class.getSimpleName(),
						ExposeConnectorModule.class.getSimpleName()));
	}

	/**
	 * Wraps the value of the configuration field into the right
	 * {@link ConfigOptionDescriptorBase} implementation, so the
	 * {@link ConfigurationBase} can determine the field's name, default value and
	 * potentially restrictions.
	 * <p>
	 * Also see {@link #exposeField(CodeScopeName, Field)}.
	 *
	 * @param field
	 *            processed field
	 * @param annotation
	 *            configuration annotation that provides the description
	 * @return wrapped configuration option
	 */
	private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {
		Class<?> type = field.getType();
		Type genericType = field.getGenericType();

		// For CodeScopeAware<T>, the descriptor is chosen from T. For example,
		// CodeScopeAware<PairList<String,String>> gives type PairList with genericType
		// PairList<String,String>.
		if (type == CodeScopeAware.class) {
			CCSMAssert.isTrue(genericType instanceof ParameterizedType,
					"the generic type of an exposed code scope configuration needs to be an instance of ParameterizedType");
			Type actualTypeArgument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			// genericType is replaced too, so that wrapPairListField gets the inner parameterized
			// type rather than CodeScopeAware.
			actualTypeArgument = genericType = actualTypeArgument;

			/* Raw types of parameterized types are garanteed to be a class! */
			if (actualTypeArgument instanceof ParameterizedType) {
				actualTypeArgument = ((ParameterizedType) actualTypeArgument).getRawType();
			}
			type = (Class<?>) actualTypeArgument;
		}

		// The checks run in order. Concrete types come first, then the broad List, Set and Enum
		// assignability checks.
		if (type == Boolean.TYPE || type == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		}

		// This is checked before the Integer and Long branches, so an annotated numeric field
		// becomes a duration option.
		DurationField durationAnnotation = field.getAnnotation(DurationField.class);
		if (durationAnnotation != null) {
			return new DurationOptionDescriptor(annotation, field, durationAnnotation.defaultUnit(),
					durationAnnotation.allowDisable());
		}

		if (type == Integer.TYPE || type == Integer.class) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		}

		if (type == Long.TYPE || type == Long.class) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		}

		if (type == String.class) {
			return new StringOptionDescriptor(annotation, field);
		}

		if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		}

		if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		}

		if (type == GitHubRepositoryConnectorUrl.class) {
			return new GitHubRepositoryConnectorOptionDescriptor(annotation, field);
		}

		if (type == JiraIssueUpdateConfiguration.class) {
			return new JiraIssueUpdateConfigurationOptionDescriptor(annotation, field);
		}

		if (type == MetricBadgesConfiguration.class) {
			return new MetricBadgeConfigurationOptionDescriptor(annotation, field);
		}

		if (type == CriticalChangeBadgesConfiguration.class) {
			return new CriticalChangeBadgeConfigurationOptionDescriptor(annotation, field);
		}

		if (type == PairList.class) {
			return wrapPairListField(field, annotation, genericType);
		}

		if (type == SapSystemConnection.class) {
			return new SapSystemConnectionOptionDescriptor(annotation, field);
		}

		if (type == JsonNode.class) {
			return new JsonOptionDescriptor(annotation, field);
		}

		if (type == AppleA3Option.class) {
			return new AppleA3ConnectorOptionDescriptor(annotation, field);
		}

		if (type == AutoToggleOption.class) {
			return new AutoToggleOptionDescriptor(annotation, field);
		}

		// Any List subtype lands here, whatever its element type. The same holds for Set below.
		if (List.class.isAssignableFrom(type)) {
			@SuppressWarnings({"unchecked", "rawtypes"}) StringListOptionDescriptor descriptor = new StringListOptionDescriptor(
					annotation, field);
			return descriptor;
		}

		if (Set.class.isAssignableFrom(type)) {
			@SuppressWarnings({"unchecked", "rawtypes"}) StringSetOptionDescriptor descriptor = new StringSetOptionDescriptor(
					annotation, field);
			return descriptor;
		}

		if (Enum.class.isAssignableFrom(type)) {
			@SuppressWarnings({"unchecked", "rawtypes"}) EnumOptionDescriptor descriptor = new EnumOptionDescriptor(
					annotation, field);
			return descriptor;
		}

		throw new AssertionError("Unsupported option type: " + type);
	}

	private static ConfigOptionDescriptorBase wrapPairListField(Field field, ConfigExposed annotation,
																Type pairListType) throws AssertionError {
		CCSMAssert.isInstanceOf(pairListType, ParameterizedType.class);

		ParameterizedType genericType = (ParameterizedType) pairListType;
		Type[] typeParameters = genericType.getActualTypeArguments();

		CCSMAssert.isTrue(typeParameters.length == 2, "PairList takes two generic arguments!");
		// Only String keys are accepted. The value type then picks between the String and Boolean
		// descriptors.
		CCSMAssert.isTrue(typeParameters[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());

		if (typeParameters[1] == String.class) {
			return new StringValuePairListOptionDescriptor(annotation, field);
		}

		if (typeParameters[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(annotation, field);
		}

		throw new AssertionError("Unsupported type for second type parameter of PairList in: " + field);
	}

	/**
	 * The name is remembered, so options added later under it also stay hidden. It still remains
	 * in allOptions and getOption.
	 */
	protected void hideOption(String name) {
		hiddenOptions.add(name);
		visibleOptions.removeIf(option -> option.getName().equals(name));
	}

	public CodeScopeAware<?> getCodeScopeObject(String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		// Only fields declared directly on the runtime class are found, not inherited ones. A
		// missing name throws NoSuchFieldException.
		Field field = getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		Object codeScopeParam = field.get(this);

		CCSMAssert.isTrue(codeScopeParam instanceof CodeScopeAware,
				"field '%s' needs to be of type CodeScopeAware".formatted(fieldName));

		return (CodeScopeAware<?>) codeScopeParam;
	}

}
