package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.analysis.configuration.model.connectors.InheritedConfig;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Transient helper structure to collect inherited object fields and inject the
 * values in conjunction with the field names.
 * <p>
 * Collect inherited configurations while walking the class information at
 * runtime by calling {@link #collect(ConfigurationBase, Field)}.
 */
class InheritedConfigs {

	/**
	 * Several fields, possibly on different instances such as connector modules, can inherit the
	 * same option name.
	 */
	private final ListMap<String, InstanceField> inheritedFieldsByOptionNames = new ListMap<>();

	public void collect(ConfigurationBase instance, Field field) {
		if (!field.isAnnotationPresent(InheritedConfig.class)) {
			return;
		}

		String optionName = field.getAnnotation(InheritedConfig.class).value();
		inheritedFieldsByOptionNames.add(optionName, new InstanceField(instance, field));
	}

	/**
	 * Used to combine inherited configurations of this instance with those of other.
	 * Typically, the other instance is combined into this one by a {@link ConfigurationBase}
	 * in the case, that other is a {@link ConnectorModuleBase}.
	 */
	public void addAll(InheritedConfigs other) {
		// Fields taken from a module keep their own instance, so injection writes into the module
		// object, not the outer configuration.
		inheritedFieldsByOptionNames.addAll(other.inheritedFieldsByOptionNames);
	}

	/**
	 * Acknowledges every inherited configuration by querying
	 * {@link ConfigOptionDescriptorBase#retrieveValue} from the matching
	 * {@link ConfigOptionDescriptorBase} of the {@code availableOptions} and
	 * writing it into their associated fields (using reflection).
	 *
	 * @throws IllegalArgumentException if the value cannot be "coerced" from the
	 * {@link ConfigOptionDescriptorBase#retrieveValue} to the field
	 */
	public void injectInheritedConfigs(CodeScopeName codeScopeName,
									   Collection<ConfigOptionDescriptorBase> availableOptions) {
		List<Exception> exceptions = new ArrayList<>();

		// Each option name is matched against every available option. A name with no matching
		// option is silently skipped, and if several options share a name, the fields are set once
		// per match, so the last match wins.
		for (var instanceFieldsByOptionName : inheritedFieldsByOptionNames) {
			String inheritedConfig = instanceFieldsByOptionName.getKey();
			for (ConfigOptionDescriptorBase configuredOption : availableOptions) {
				if (!configuredOption.getName().equals(inheritedConfig)) {
					continue;
				}

				// The value is read for the given code scope each time. A failed set is collected
				// instead of thrown, so the remaining fields are still written.
				instanceFieldsByOptionName.getValue().stream()
						.map(instanceField -> instanceField.set(configuredOption.retrieveValue(codeScopeName)))
						.filter(Optional::isPresent)
						.map(Optional::get)
						.forEach(exceptions::add);
			}
		}

		if (!exceptions.isEmpty()) {
			// All failure messages are joined, the first failure is the cause, and every failure
			// is also attached as suppressed.
			IllegalArgumentException aggregatedException = new IllegalArgumentException(
					"Failed to inject some inherited options (only using first exception as cause): \n" + exceptions
							.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")),
					exceptions.getFirst());

			exceptions.forEach(aggregatedException::addSuppressed);

			throw aggregatedException;
		}
	}

	/**
	 * Combines a specific instance of a configuration, dynamically typed, and its
	 * specific optional, annotated field.
	 */
	private record InstanceField(Object instance, Field field) {

		/**
		 * Any exception, such as a type mismatch or an access problem, is returned rather than
		 * thrown, so the caller can aggregate them.
		 */
		public Optional<Exception> set(Object value) throws IllegalArgumentException {
			try {
				field().setAccessible(true); /* enable access to private fields */
				field().set(instance(), value);
			} catch (Exception exc) {
				return Optional.of(exc);
			}

			return Optional.empty();
		}

	}

}
