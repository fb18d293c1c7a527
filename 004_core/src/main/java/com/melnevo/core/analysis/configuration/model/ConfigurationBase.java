/*
 * Builds a configuration's option list by reading the fields of the concrete subclass through
 * reflection and wrapping each annotated field in an option descriptor picked by the field's type.
 * autoExpose walks the class chain, starting with the class just below this base and ending with
 * the concrete class. Each field goes through exposeField, which records the descriptor in the
 * per-code-scope lookup and, unless its name is hidden, passes it to addOption. Fields holding
 * connector modules let the module discover its own options, which are then merged in. hideOption
 * must run before discovery to keep a name out everywhere; run afterwards, it only removes the
 * option from the visible list.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3ConnectorOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.BooleanValuePairListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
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
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgeConfigurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base class for configurations. The {@link ConfigurationBase} "owns" all options and keeps the visible ones in the
 * order in which they were registered.
 */
public abstract class ConfigurationBase {

	/**
	 * Shared hint text; the leading newline puts it on its own line when concatenated after
	 * another sentence.
	 */
	protected static final String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";

	protected static final String ESCAPE_IN_JAVA_REGEX_HINT =
			"\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the " +
					"escape character '\\\\'. ";


	/**
	 * Every option passed to addOption without replacing a visible one; hideOption does not remove
	 * entries, so getOption still finds hidden options that were added earlier.
	 */
	@JsonIgnore
	private final Set<ConfigOptionDescriptorBase> allOptions = new HashSet<>();

	/**
	 * Serialized as "options" in registration order; hideOption removes entries and addOption
	 * replaces same-named ones in place.
	 */
	@JsonProperty("options")
	private final ArrayList<ConfigOptionDescriptorBase> visibleOptions = new ArrayList<>();

	/**
	 * Names blocked from registration; both exposeField and exposeConnectorModule check this set
	 * before calling addOption.
	 */
	@JsonIgnore
	private final Set<String> hiddenOptions = new HashSet<>();

	/** The connector modules exposed through {@link ExposeConnectorModule} fields. */
	@JsonIgnore
	private final Set<ConnectorModuleBase> connectorModules = new HashSet<>();

	/** Exposed configuration options that were automatically discovered. */
	@JsonProperty("optionLookup")
	protected final CodeScopeAware<Map<String, ConfigOptionDescriptorBase>> optionLookup = CodeScopeAware.empty();

	/** Returns exposed configurations in deterministic order. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getVisibleOptions() {
		return CollectionUtils.asUnmodifiable(visibleOptions);
	}

	/** Returns all exposed configurations. */
	public UnmodifiableSet<ConfigOptionDescriptorBase> getAllOptions() {
		return CollectionUtils.asUnmodifiable(allOptions);
	}

	/** Returns the connector modules exposed through {@link ExposeConnectorModule} fields. */
	protected UnmodifiableSet<ConnectorModuleBase> getConnectorModules() {
		return CollectionUtils.asUnmodifiable(connectorModules);
	}

	/** Returns the option with the given name or throws an {@link IllegalArgumentException} if there is none. */
	public ConfigOptionDescriptorBase getOption(String optionName) {
		// Linear scan over all options, hidden ones included, comparing names exactly.
		return allOptions.stream().filter(o -> o.getName().equals(optionName)).findFirst().orElseThrow(() -> new IllegalArgumentException(
				"No option with the given name " + optionName + " found"));
	}

	/**
	 * Every option must also be a ConfigurationItemBase or the cast fails. The configuration is
	 * set before the duplicate check, so a replacing option gets it too, while a connector
	 * module's option keeps its module because setConfiguration returns early in that case.
	 */
	protected void addOption(ConfigOptionDescriptorBase option) {
		((ConfigurationItemBase) option).setConfiguration(this);

		boolean overwritten = false;
		// An option with the same name as an already visible one replaces it at its position,
		// so that the order of the visible options stays the same.
		for (int i = 0; i < visibleOptions.size(); i++) {
			if (visibleOptions.get(i).getName().equals(option.getName())) {
				visibleOptions.set(i, option);
				overwritten = true;
				break;
			}
		}

		// Example: with visible [a, b], adding a new b gives [a, b'] and leaves allOptions
		// unchanged; adding c then gives [a, b', c] and adds c to allOptions.
		if (!overwritten) {
			allOptions.add(option);
			visibleOptions.add(option);
		}
	}

	/**
	 * Translates this configuration into actual project configuration data.
	 *
	 * @param projectCreationProxy
	 *            the proxy receiving the project configuration
	 */
	public abstract void configureProject(ProjectCreationProxy projectCreationProxy) throws ProjectConfigurationException;


	/** Discovers the {@link ConfigExposed}-annotated members of this class for the given {@link CodeScopeName}. */
	protected void autoExpose(CodeScopeName codeScopeName) {
		// addFirst reverses the upward walk: for C extends B extends ConfigurationBase the deque
		// ends as [B, C], so B's fields are exposed first.
		Deque<Class<?>> classes = new ArrayDeque<>();
		Class<?> clazz = this.getClass();

		// fields defined on superclasses should appear at the top of the list
		while (clazz != null && (clazz != Object.class && clazz != ConfigurationBase.class)) {
			classes.addFirst(clazz);
			clazz = clazz.getSuperclass();
		}

		// Uses the same code scope for every class in the chain.
		classes.forEach(cl -> autoExpose(cl, codeScopeName));
	}

	/** Discovers the {@link ConfigExposed}-annotated members of this class on {@link CodeScopeAware#DEFAULT_CODE_SCOPE}. */
	protected void autoExpose() {
		autoExpose(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	private void autoExpose(Class<?> clazz, CodeScopeName codeScopeName) {
		// getDeclaredFields returns only this class's own fields, static and private ones
		// included, in no guaranteed order, so the visible order within one class follows that
		// array.
		for (Field field : clazz.getDeclaredFields()) {
			try {
				// Needed so that private fields can be read here and by the descriptors built from
				// them.
				field.setAccessible(true);
				exposeField(codeScopeName, field);
			} catch (IllegalArgumentException | ReflectiveOperationException e) {
				// Turns reflection errors, and the IllegalArgumentException raised for a connector
				// field without a module, into an assertion failure that names the field; an
				// AssertionError from wrapOptionField is not caught here.
				CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
			}
		}
	}

	/**
	 * A field may carry both annotations; the connector module is handled first, then the field
	 * itself is wrapped as an option.
	 */
	protected void exposeField(CodeScopeName codeScopeName, Field field) throws ReflectiveOperationException {
		if (field.isAnnotationPresent(ExposeConnectorModule.class)) {
			exposeConnectorModule(codeScopeName, field);
		}
		if (field.isAnnotationPresent(ConfigExposed.class)) {
			ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);
			ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field, annotation);

			// The map for a code scope is created on the first exposed field of that scope.
			if (!optionLookup.contains(codeScopeName)) {
				optionLookup.setValue(codeScopeName, new HashMap<>());
			}
			// Keyed by the Java field name, not the option name, and recorded even when the option
			// is hidden.
			optionLookup.getValue(codeScopeName).put(field.getName(), optionDescriptor);

			if (!hiddenOptions.contains(optionDescriptor.getName())) {
				addOption(optionDescriptor);
			}
		}
	}

	/**
	 * Registers the connector module held by the field and exposes its visible options (unless hidden here) as options
	 * of this configuration; they keep the module as their configuration.
	 */
	private void exposeConnectorModule(CodeScopeName codeScopeName, Field field) throws IllegalAccessException {
		// The field's current value is read, so it must already be set when discovery runs; null
		// also fails the instanceof check.
		if (!(field.get(this) instanceof ConnectorModuleBase connectorModule)) {
			throw new IllegalArgumentException("Fields annotated with '@%s' must hold a '%s' on construction.".formatted(
					ExposeConnectorModule.class.getSimpleName(), ConnectorModuleBase.class.getSimpleName()));
		}
		connectorModules.add(connectorModule);
		// The module discovers its own fields with the same scope, so its options are bound to the
		// module before this configuration adds them.
		connectorModule.autoExpose(codeScopeName);
		// Only the module's visible options are considered, so options it hides itself never
		// appear here.
		connectorModule.getVisibleOptions().stream().filter(option -> !hiddenOptions.contains(option.getName()))
				.forEach(this::addOption);
	}

	private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {

		Class<?> type = field.getType();
		// The generic type is kept because wrapPairListField needs the type arguments of PairList.
		Type genericType = field.getGenericType();

		// also support wrapping option fields that are generic, for example store field CodeScopeAware<String> value as StringOptionDescriptor
		if (type == CodeScopeAware.class) {
			CCSMAssert.isTrue(genericType instanceof ParameterizedType,
					"the generic type of an exposed code scope configuration needs to be an instance of ParameterizedType");
			// Example: for CodeScopeAware<List<String>>, genericType becomes List<String> and type
			// becomes List.class, which leads to StringListOptionDescriptor.
			Type actualTypeArgument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			genericType = actualTypeArgument;
			if (actualTypeArgument instanceof ParameterizedType) {
				// happens if the wrapped type is itself generic, e.g. a list or a set
				actualTypeArgument = ((ParameterizedType) actualTypeArgument).getRawType();
			}
			// The cast fails if the type argument is a wildcard or type variable rather than a
			// class or parameterized type.
			type = (Class<?>) actualTypeArgument;
		}

		// Exact type matches are tried first, then the assignability checks for List, Set and
		// Enum, so any List implementation matches the List branch before Set is checked.
		if (type == boolean.class || type == Boolean.class) {
			return new BooleanOptionDescriptor(annotation, field);
		} else if (type == int.class || type == Integer.class) {
			return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
		} else if (type == long.class || type == Long.class) {
			return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(annotation, field);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(annotation, field);
		} else if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(annotation, field);
		} else if (type == GitHubRepositoryConnectorUrl.class) {
			return new GitHubRepositoryConnectorOptionDescriptor(annotation, field);
		} else if (type == JiraIssueUpdateConfiguration.class) {
			return new JiraIssueUpdateConfigurationOptionDescriptor(annotation, field);
		} else if (type == MetricBadgesConfiguration.class) {
			return new MetricBadgeConfigurationOptionDescriptor(annotation, field);
		} else if (type == PairList.class) {
			return wrapPairListField(field, annotation, genericType);
		} else if (type == SapSystemConnection.class) {
			return new SapSystemConnectionOptionDescriptor(annotation, field);
		} else if (type == JsonNode.class) {
			return new JsonOptionDescriptor(annotation, field);
		} else if (type == AppleA3Option.class) {
			return new AppleA3ConnectorOptionDescriptor(annotation, field);
		} else if (List.class.isAssignableFrom(type)) {
			return new StringListOptionDescriptor(annotation, field);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(annotation, field);
		} else if (Enum.class.isAssignableFrom(type)) {
			return new EnumOptionDescriptor(annotation, field);
		}

		// Any other type, for example a double field, ends here; the AssertionError propagates
		// through autoExpose.
		throw new AssertionError("Unsupported option type: " + type);
	}

	/** Wraps a {@link PairList} field into the corresponding {@link ConfigOptionDescriptorBase}. */
	private static ConfigOptionDescriptorBase wrapPairListField(Field field, ConfigExposed annotation,
															   Type pairListType)
			throws AssertionError {
		// A raw PairList field has no type arguments and fails this check.
		CCSMAssert.isInstanceOf(pairListType, ParameterizedType.class);
		ParameterizedType genericType = (ParameterizedType) pairListType;
		Type[] typeParameters = genericType.getActualTypeArguments();
		// Example: PairList<String, Integer> passes these checks but matches neither branch below
		// and reaches the AssertionError.
		CCSMAssert.isTrue(typeParameters.length == 2, "PairList takes two generic arguments!");
		CCSMAssert.isTrue(typeParameters[0] == String.class,
				"Expected first generic parameter to be a string for field " + field.getName());

		if (typeParameters[1] == String.class) {
			return new StringValuePairListOptionDescriptor(annotation, field);
		} else if (typeParameters[1] == Boolean.class) {
			return new BooleanValuePairListOptionDescriptor(annotation, field);
		}

		throw new AssertionError(
				"Unsupported type for second type parameter of PairList in: " + field);
	}

	/**
	 * Affects only the visible list and later registrations; options already added stay in
	 * allOptions and in the code scope lookup.
	 */
	protected void hideOption(String name) {
		hiddenOptions.add(name);
		visibleOptions.removeIf(option -> option.getName().equals(name));
	}

	protected void hideAllOptionsExcept(Set<String> exceptions) {
		// Iterates over a copy because hideOption removes from visibleOptions while the stream
		// runs, which would otherwise raise a ConcurrentModificationException.
		new ArrayList<>(visibleOptions).stream().map(ConfigurationItemBase::getName)
				.filter(Predicate.not(exceptions::contains)).forEach(this::hideOption);
	}

	public CodeScopeAware<?> getCodeScopeObject(String fieldName) throws NoSuchFieldException, IllegalAccessException {
		// Looks only at fields declared on the runtime class itself; a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		Object codeScopeParam = field.get(this);
		// Fails for fields of any other type, including fields holding null.
		CCSMAssert.isTrue(codeScopeParam instanceof CodeScopeAware,
				"field %s needs to be of type CodeScopeAware".formatted(fieldName));
		return (CodeScopeAware<?>) codeScopeParam;
	}
}
