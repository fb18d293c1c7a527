/*
 * Pairs a check framework option with a value that can be changed, and exposes both to the
 * configuration model through IConfigOptionDescriptorBehaviour, which ignores the code scope.
 * wrapIntoConfigOptionDescriptor picks a concrete config descriptor by the option's Java type and
 * passes this object in as the behaviour it uses. retrieveValue falls back to the option's default
 * for as long as no value has been stored.
 */
package com.melnevo.index.check;

import com.fasterxml.jackson.databind.JsonNode;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;
import com.melnevo.core.analysis.configuration.model.option.JsonOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumberOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholdsOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringListOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringSetOptionDescriptor;

import eu.galriro.check.framework.core.option.ICheckOption;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Holds the value of a check option and provides information about the option descriptor. */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/**
	 * Options of these types must not be marked multiline, and assertValidMultilineSupportUsage
	 * fails for them; String, List and Set are absent because their descriptors take the multiline
	 * flag.
	 */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils
			.asHashSet(Boolean.class, Integer.class, Long.class, NumericThresholds.class);

	/**
	 * Null means unset: retrieveValue then returns the default, and CheckOptionStore.putValue
	 * skips null, so the registry stores nothing for this option.
	 */
	private T value = null;
	private final ICheckOption<T> option;

	public CheckOptionDescriptor(ICheckOption<T> option) {
		// Every getter delegates to the option, so a null option is rejected here rather than
		// later.
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	public String getName() {
		return option.getName();
	}

	public Class<T> getType() {
		return option.getType();
	}

	@Override
	public String getTypeName() {
		return getType().getSimpleName();
	}

	@Override
	public Object retrieveValue(CodeScopeName codeScopeName) {
		// The code scope is not used, the value applies to all code scopes.
		if (getValue() == null) {
			// For example, an Integer option with default 10 and no stored value yields 10.
			return option.getDefaultValue();
		}
		return getValue();
	}

	/**
	 * Class.cast throws ClassCastException for a value of another type; a null value passes and
	 * resets the option to its default.
	 */
	@Override
	public void storeValue(Object value, CodeScopeName codeScopeName) {
		// The code scope is not used, the value applies to all code scopes.
		this.value = getType().cast(value);
	}

	public T getValue() {
		return value;
	}

	/** Returns the {@link ConfigOptionDescriptorBase} for this option descriptor. */
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {

		Class<T> type = getType();
		// Runs before any descriptor is built, so a misconfigured option fails before the type
		// dispatch.
		assertValidMultilineSupportUsage(type);

		// Identity comparison matches only the exact class.
		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == Integer.class) {
			// Integer and Long share NumberOptionDescriptor and differ only in the valueOf
			// reference given to it.
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this,
					Integer::valueOf);
		} else if (type == Long.class) {
			return new NumberOptionDescriptor<>(option.getName(), option.getDescription(), this,
					Long::valueOf);
		} else if (type == String.class) {
			return new StringOptionDescriptor(option.getName(), option.getDescription(),
					option.isMultilineText(), this);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(),
					option.getDescription(), this);
		} else if (type == JsonNode.class) {
			return new JsonOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (List.class.isAssignableFrom(type)) {
			// isAssignableFrom also accepts implementations and subtypes, so List.class and
			// ArrayList.class both land here.
			return new StringListOptionDescriptor(option.getName(), option.getDescription(),
					option.isMultilineText(), this);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(),
					option.isMultilineText(), this);
		}

		// All supported types should be handled above.
		throw new AssertionError("Unsupported option type: " + type);
	}

	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		// Assert that multiline editing is only enabled for types that actually support it.
		CCSMAssert.isFalse(option.isMultilineText()
						&& TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}
}
