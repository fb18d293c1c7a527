package com.melnevo.core.analysis.configuration.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Objects.requireNonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Verify;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SequencedCollection;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Code scope aware parameter object for analysis configurations. Maps each code scope name to a value for a given
 * configuration parameter. Each configuration parameter can be either the same for all code scopes ("default" code
 * scope) or different for each respective code scope.
 *
 * @param <T> Type of value for each code scope.
 */
@IndexValueClass
public record CodeScopeAware<T>(
		@JsonProperty @NonNull LinkedHashMap<CodeScopeName, T> parameter,
		@JsonProperty @Nullable T defaultValue
) implements Serializable, Iterable<Map.Entry<CodeScopeName, T>>, ITriggerParameter {

	/**
	 * The code scope used when no specific code scope is given.
	 */
	public static final CodeScopeName DEFAULT_CODE_SCOPE = CodeScopeName.DEFAULT;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	public CodeScopeAware {
		// Keys must be non-null, but values may be null. getValueOrNull cannot tell a stored null
		// from an absent scope.
		checkNotNull(parameter, "Code scope parameter map must not be null");
		checkArgument(!parameter.containsKey(null), "Code scope parameter map must not contain null keys");
	}

	public static <T> @NonNull CodeScopeAware<T> empty() {
		return new CodeScopeAware<>(new LinkedHashMap<>(), null);
	}

	public static <T> @NonNull CodeScopeAware<T> emptyWithDefault(@NonNull T defaultValue) {
		checkNotNull(defaultValue, "Default value for code scope parameter must not be null");
		return new CodeScopeAware<>(new LinkedHashMap<>(), defaultValue);
	}

	public static <T> @NonNull CodeScopeAware<T> defaultCodeScopeWithValue(@NonNull T defaultValue) {
		checkNotNull(defaultValue, "Default value for code scope parameter must not be null");
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		parameter.put(DEFAULT_CODE_SCOPE, defaultValue);
		return new CodeScopeAware<>(parameter, defaultValue);
	}

	public static <T> @NonNull CodeScopeAware<T> from(@NonNull CodeScopeName codeScopeName, T valueInCodeScope) {
		checkNotNull(codeScopeName, "Code scope name must not be null");
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		parameter.put(codeScopeName, valueInCodeScope);
		return new CodeScopeAware<>(parameter, null);
	}

	public static <T> @NonNull CodeScopeAware<T> fromWithDefault(@NonNull CodeScopeName codeScopeName,
			T valueInCodeScope, @NonNull T defaultValue) {
		checkNotNull(codeScopeName, "Code scope name must not be null");
		checkNotNull(defaultValue, "Default value for code scope parameter must not be null");
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		parameter.put(codeScopeName, valueInCodeScope);
		return new CodeScopeAware<>(parameter, defaultValue);
	}

	public static <T> @NonNull CodeScopeAware<T> fromPairList(@NonNull PairList<CodeScopeName, T> pairList) {
		checkNotNull(pairList, "Pair list for code scope aware construction must not be null");
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		for (Pair<CodeScopeName, T> pair : pairList) {
			checkNotNull(pair.getFirst(), "Code scope name must not be null");
			parameter.put(pair.getFirst(), pair.getSecond());
		}
		return new CodeScopeAware<>(parameter, null);
	}

	public static <T> @NonNull CodeScopeAware<T> fromMap(@NonNull Map<CodeScopeName, T> map) {
		checkNotNull(map, "Map for code scope aware construction must not be null");
		return new CodeScopeAware<>(new LinkedHashMap<>(map), null);
	}

	public static <T> @NonNull CodeScopeAware<List<T>> extractFrom(@NonNull List<CodeScope> codeScopes,
			@NonNull Function<CodeScope, List<T>> valueExtractor) {
		LinkedHashMap<CodeScopeName, List<T>> map = new LinkedHashMap<>();
		for (CodeScope scope : codeScopes) {
			map.put(scope.getName(), valueExtractor.apply(scope));
		}
		// The empty list serves as a fallback for scopes not in the given list, so lookups for
		// them never throw.
		return new CodeScopeAware<>(map, Collections.emptyList());
	}

	/**
	 * Returns the type of the actual parameter for a code scope aware field value. The field type is expected to be
	 * {@link CodeScopeAware} with a single generic argument! To support different types of value objects, this method
	 * supports two types of actual generic type arguments "&lt;T&gt;" or "&lt;T&lt;Q&gt;&gt;" in the second case the
	 * raw type "T" is returned!
	 */
	public static @NonNull Class<?> getTypeOfCodeScopeParameter(@NonNull Field field) {
		checkNotNull(field, "field must not be null");
		checkArgument(CodeScopeAware.class.isAssignableFrom(field.getType()),
				"expected type CodeScopeAware, but was '%s'", field.getType());
		// This cast fails with ClassCastException for a raw CodeScopeAware field without a type
		// argument.
		Type[] genericTypeArguments = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Verify.verify(genericTypeArguments.length == 1,
				"expected exactly one generic type argument for class CodeScopeAware, but got %s",
				genericTypeArguments.length);
		Type actualType = genericTypeArguments[0];
		if (actualType instanceof ParameterizedType) {
			// Handle code scope parameter values using generic types.
			actualType = ((ParameterizedType) actualType).getRawType();
		}
		return (Class<?>) actualType;
	}

	/**
	 * Creates a {@link CodeScopeAware} object that holds the same value for each of the given code scope names.
	 */
	public static <T> @NonNull CodeScopeAware<T> sameForAll(@NonNull SequencedCollection<CodeScopeName> codeScopeNames,
			T value) {
		CodeScopeAware<T> codeScopeAware = empty();
		// Each scope receives the same value instance, not a copy. The default value stays null.
		codeScopeNames.forEach(codeScopeName -> codeScopeAware.setValue(codeScopeName, value));
		return codeScopeAware;
	}

	/**
	 * Logs information about the fall back to the default value
	 */
	private void logFallbackToDefaultValue(CodeScopeName codeScope, Level logLevel) {
		// The check returns early so that a disabled level does not pay for building the
		// stack-trace exception.
		if (!LOGGER.isEnabled(logLevel)) {
			return;
		}
		String typeName = "null";
		if (defaultValue != null) {
			typeName = defaultValue.getClass().getSimpleName();
		}
		// The exception is only attached so the log shows which caller hit the fallback; it is
		// never thrown.
		Exception stacktrace = new Exception("Stack Trace Info");
		LOGGER.log(logLevel, "Falling back to default value for code scope: '{}' -> '{}' [{}]", codeScope, defaultValue,
				typeName, stacktrace);
	}

	/**
	 * Returns the value for the specified code scope, falling back to the default value (logged as error) if there is
	 * no specific value.
	 *
	 * @throws NoSuchElementException if there is neither a value for the code scope nor a default value
	 */
	public T getValue(CodeScopeName codeScope) {
		return getValueWithDefaultFallbackAndLogging(codeScope, Level.ERROR);
	}

	/**
	 * Returns the value for the specified code scope.
	 *
	 * @return Null if there is no value for the specified code scope.
	 */
	public @Nullable T getValueOrNull(CodeScopeName codeScope) {
		return parameter.get(codeScope);
	}

	/**
	 * Returns the value for the specified code scope, returning the default value for the parameter if the specified
	 * code scope has no specific value.
	 */
	public T getValueWithDefault(CodeScopeName codeScope) {
		return getValueWithDefaultFallbackAndLogging(codeScope, Level.DEBUG);
	}

	private T getValueWithDefaultFallbackAndLogging(CodeScopeName codeScope, Level logLevel) {
		// containsKey, rather than a null check, lets an explicitly stored null win over the
		// default.
		if (parameter.containsKey(codeScope)) {
			return parameter.get(codeScope);
		}
		if (defaultValue != null) {
			logFallbackToDefaultValue(codeScope, logLevel);
			return defaultValue;
		}
		throw new NoSuchElementException("No value for code scope '%s' and no default value present".formatted(codeScope));
	}

	public @NonNull T getOrComputeValue(CodeScopeName codeScope,
			Function<? super CodeScopeName, @NonNull ? extends T> valueFactory) {
		// computeIfAbsent also recomputes for a scope mapped to null. A factory returning null
		// throws before anything is stored.
		return parameter.computeIfAbsent(codeScope, valueFactory
				.andThen(value -> requireNonNull(value, () -> "Computed a null value for code scope '%s'".formatted(codeScope))));

	}

	/**
	 * Merges the data of another {@link CodeScopeAware} object into this one. Whenever a value is present for both
	 * objects, the merge function gets applied.
	 *
	 * @param other         The other object to merge.
	 * @param mergeFunction Function to merge two values.
	 */
	public void merge(CodeScopeAware<T> other, BinaryOperator<T> mergeFunction) {
		for (CodeScopeName codeScopeName : other.getCodeScopeNames()) {
			// getValue would log an error for a stored null and fall back to other's default.
			T otherValue = other.getValue(codeScopeName);
			T existing = this.getValueOrNull(codeScopeName);
			// A null existing value means "absent or stored null". Both cases take the other value
			// without calling mergeFunction.
			if (existing == null) {
				this.setValue(codeScopeName, otherValue);
			} else {
				this.setValue(codeScopeName, mergeFunction.apply(existing, otherValue));
			}
		}
	}

	public boolean contains(CodeScopeName codeScope) {
		return parameter.containsKey(codeScope);
	}

	public void setValue(@NonNull CodeScopeName codeScope, T value) {
		checkNotNull(codeScope, "Code scope name must not be null");
		parameter.put(codeScope, value);
	}

	public void setGenericValue(@NonNull CodeScopeName codeScope, Object value) {
		checkNotNull(codeScope, "Code scope name must not be null");
		// The cast is unchecked, so a wrong type is only detected later when the value is read as
		// T.
		setValue(codeScope, (T) value);
	}

	public @NonNull @Unmodifiable List<T> getValues() {
		// This is a snapshot copy, so later changes to the map are not reflected. toList allows
		// null elements.
		return parameter.values().stream().toList();
	}

	/**
	 * Returns the names of all code scopes that have a value defined for them. This list is immutable.
	 */
	public @NonNull @Unmodifiable List<CodeScopeName> getCodeScopeNames() {
		return parameter.keySet().stream().toList();
	}

	/**
	 * Returns the value for the {@link #DEFAULT_CODE_SCOPE}.
	 */
	public T getValueForDefaultCodeScope() {
		return getValue(DEFAULT_CODE_SCOPE);
	}

	public @Nullable T removeValue(@NonNull CodeScopeName codeScope) {
		checkNotNull(codeScope, "Code scope name must not be null");
		return parameter.remove(codeScope);
	}

	@Override
	public @NonNull Iterator<Map.Entry<CodeScopeName, T>> iterator() {
		return parameter.entrySet().iterator();
	}

	/**
	 * Similar to {@link java.util.stream.Stream#map(Function)}, applies a mapping / transforming function to the values
	 * of this code scope aware object.
	 */
	public <S> @NonNull CodeScopeAware<S> map(@NonNull Function<T, S> transformingFunction) {
		CodeScopeAware<S> result;
		if (defaultValue != null) {
			result = CodeScopeAware.emptyWithDefault(transformingFunction.apply(defaultValue));
		} else {
			result = CodeScopeAware.empty();
		}
		for (CodeScopeName codeScopeName : getCodeScopeNames()) {
			// getValue is safe here because every iterated name is a key. A stored null is passed
			// to the function as is.
			T thisValue = getValue(codeScopeName);
			S transformedValue = transformingFunction.apply(thisValue);
			result.setValue(codeScopeName, transformedValue);
		}
		return result;
	}

	public void clear() {
		parameter.clear();
	}

	public CodeScopeAware<T> copy() {
		// This is a shallow copy: the map is new, but values and the default are shared with this
		// object.
		return new CodeScopeAware<>(new LinkedHashMap<>(parameter), defaultValue);
	}

}
