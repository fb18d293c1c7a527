package com.melnevo.core.analysis.configuration.model;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a parameter, that can have different values in different code scopes. Contains a
 * map of every code scope to its corresponding value. The default code scope is the one
 * with name "default".
 * </p>
 * Wraps an {@link LinkedHashMap} from {@link CodeScopeName} to any type
 *
 * @param <T> the type of the values
 */
@IndexValueClass
public record CodeScopeAware<T>(LinkedHashMap<CodeScopeName, T> parameter)
		implements Serializable, Iterable<Map.Entry<CodeScopeName, T>>, ITriggerParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Key used by the default-scope accessors; it compares by the name "default".
	 */
	public static final CodeScopeName DEFAULT_CODE_SCOPE = new CodeScopeName("default");

	public static <T> CodeScopeAware<T> empty() {
		// LinkedHashMap keeps scopes in insertion order, which toPairList, getCodeScopeNames and
		// iteration all reflect.
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		return new CodeScopeAware<>(parameter);
	}

	public static <T> CodeScopeAware<T> defaultCodeScopeWithValue(T value) {
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		parameter.put(DEFAULT_CODE_SCOPE, value);
		return new CodeScopeAware<>(parameter);
	}

	public static <T> CodeScopeAware<T> from(CodeScopeName codeScopeName, T valueInCodeScope) {
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		parameter.put(codeScopeName, valueInCodeScope);
		return new CodeScopeAware<>(parameter);
	}

	public static <T> CodeScopeAware<T> fromPairList(PairList<String, T> pairList) {
		LinkedHashMap<CodeScopeName, T> parameter = new LinkedHashMap<>();
		// A repeated scope string keeps its first position but takes the last value.
		pairList.forEach(pair -> parameter.put(new CodeScopeName(pair.getFirst()), pair.getSecond()));
		return new CodeScopeAware<>(parameter);
	}

	public @NonNull T getValue(CodeScopeName codeScope) {
		T value = parameter.get(codeScope);
		// A key mapped to null counts as absent here, although contains reports it as present.
		if (value == null) {
			throw new NoSuchElementException("no value for code scope '%s' found".formatted(codeScope));
		}
		return value;
	}

	public @NonNull T getOrComputeValue(CodeScopeName codeScope, Function<? super CodeScopeName, @NonNull ? extends T> valueFactory) {
		// Rejects a null factory result with a message naming the scope, instead of the silent
		// non-insertion computeIfAbsent would otherwise give.
		return parameter.computeIfAbsent(codeScope, valueFactory.andThen(value -> Objects.requireNonNull(value,
				() -> "Computed a null value for code scope '%s'".formatted(codeScope))));
	}

	public @NonNull T getValueWithDefault(CodeScopeName codeScope) {
		// Falls back only when the key is absent; a key mapped to null passes contains and then
		// getValue throws.
		if(contains(codeScope)) {
			return getValue(codeScope);
		} else {
			// Throws NoSuchElementException when neither this scope nor the default scope has a
			// value.
			return getValueForDefaultCodeScope();
		}
	}

	public boolean contains(CodeScopeName codeScope) {
		return parameter.containsKey(codeScope);
	}

	public void setValue(CodeScopeName codeScope, T value) {
		parameter.put(codeScope, value);
	}

	/**
	 * This method should be used with care, because it lets you set a value of the wrong type for the code scope
	 */
	@SuppressWarnings("unchecked")
	public void setGenericValue(CodeScopeName codeScope, Object value) {
		// The unchecked cast is erased, so a wrongly typed value fails only later, where a caller
		// reads it as T.
		setValue(codeScope, (T) value);
	}

	public List<T> getValues() {
		// Snapshot: later changes to the map are not reflected in the returned list.
		return parameter.values().stream().toList();
	}

	public List<CodeScopeName> getCodeScopeNames() {
		return parameter.keySet().stream().toList();
	}

	public @NonNull T getValueForDefaultCodeScope() {
		return getValue(DEFAULT_CODE_SCOPE);
	}

	public @Nullable T removeValue(CodeScopeName codeScope) {
		// Returns null both when the scope was absent and when it mapped to null.
		return parameter.remove(codeScope);
	}

	/**
	 * Turns this object into a list of pairs. Each pair consists of the string representation of a code scope name and
	 * the corresponding value, i.e. the list contains all key-value pairs in this object and the
	 * keys are of type string instead of {@link CodeScopeName}.
	 */
	public PairList<String, T> toPairList() {
		PairList<String, T> valueByCodeScopeString = new PairList<>();
		for (Map.Entry<CodeScopeName, T> codeScopeNameAndValue : parameter.entrySet()) {
			valueByCodeScopeString.add(codeScopeNameAndValue.getKey().toString(), codeScopeNameAndValue.getValue());
		}
		return valueByCodeScopeString;
	}

	@Override
	public @NonNull Iterator<Map.Entry<CodeScopeName, T>> iterator() {
		return parameter.entrySet().iterator();
	}

	/**
	 * Transforms each value contained in this object, keeping the code scope it belongs to.
	 *
	 * @param transformingFunction the function applied to each value
	 * @return a new CodeScopeAware representing the transformed values of the original.
	 */
	public <S> CodeScopeAware<S> map(Function<T, S> transformingFunction) {
		// The result keeps the source scope order; a transform returning null stores null, which
		// getValue then treats as missing.
		CodeScopeAware<S> result = empty();

		// Iterates a snapshot of the keys, so the transform may modify this object without
		// breaking the loop.
		for (CodeScopeName codeScopeName : getCodeScopeNames()) {
			T thisValue = getValue(codeScopeName);
			S transformedValue = transformingFunction.apply(thisValue);
			result.setValue(codeScopeName, transformedValue);
		}
		return result;
	}

	/**
	 * Returns a {@link Class} object that is a representation of the type of the code scope parameter.
	 * That means, if this {@link CodeScopeAware} object refers to {@code List<String>}
	 * this method will return {@link List}.</p>
	 * Variables with generic types with more than one parameter are not supported by this method and will throw an assertion exception
	 */
	public static @Nullable Class<?> getTypeOfCodeScopeParameter(Field field) {
		// Declared type must be CodeScopeAware or a subtype; the cast below also needs it written
		// with a type argument, or a ClassCastException follows.
		CCSMAssert.isTrue(CodeScopeAware.class.isAssignableFrom(field.getType()),
				"expected type CodeScopeAware, but was %s".formatted(field.getType()));
		Type[] genericTypeArguments = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		CCSMAssert.isTrue(genericTypeArguments.length == 1,
				"expected exactly one generic type argument for class CodeScopeAware, but got %d".formatted(
						genericTypeArguments.length));
		Type actualType = genericTypeArguments[0];
		// For CodeScopeAware<Set<MetricDescriptor>> the raw type Set is returned and
		// MetricDescriptor is dropped.
		if (actualType instanceof ParameterizedType) {
			actualType = ((ParameterizedType) actualType).getRawType();
		}
		// A type variable or wildcard argument, e.g. CodeScopeAware<T>, is not a Class and makes
		// this cast throw ClassCastException.
		return (Class<?>) actualType;
	}
}
