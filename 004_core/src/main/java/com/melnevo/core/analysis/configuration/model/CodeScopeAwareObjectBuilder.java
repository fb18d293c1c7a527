package com.melnevo.core.analysis.configuration.model;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Simple builder to create {@link CodeScopeAware} objects with one default value as fallback.
 */
public class CodeScopeAwareObjectBuilder<T> {

	private final LinkedHashMap<CodeScopeName, T> contents = new LinkedHashMap<>();
	private final T defaultValue;

	public CodeScopeAwareObjectBuilder(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public CodeScopeAware<T> build() {
		// The builder's map is passed on without copying, so later calls to setContents also
		// change the built object.
		// The fallback of a CodeScopeAware is the value of the default code scope, so the default value is set there
		// unless a value was set for that scope.
		contents.putIfAbsent(CodeScopeAware.DEFAULT_CODE_SCOPE, defaultValue);
		return new CodeScopeAware<>(contents);
	}

	public CodeScopeAwareObjectBuilder<T> setContents(CodeScopeName codeScopeName, T valueInCodeScope) {
		contents.put(codeScopeName, valueInCodeScope);
		return this;
	}

	/**
	 * An empty Optional results for both an absent scope and a scope stored with null; use
	 * contains to tell them apart.
	 */
	public Optional<T> getContents(CodeScopeName codeScopeName) {
		return Optional.ofNullable(contents.get(codeScopeName));
	}

	public boolean contains(CodeScopeName codeScopeName) {
		return contents.containsKey(codeScopeName);
	}

	/**
	 * Returns stored value for given code scope if present. Retrieves new value from the given function if absent. In
	 * that case the new value is added to the stored values.
	 */
	public T computeIfAbsent(CodeScopeName codeScopeName, Supplier<T> computeIfAbsent) {
		// containsKey is checked so that a stored null is returned as is and the supplier is not
		// called again.
		if (contents.containsKey(codeScopeName)) {
			return contents.get(codeScopeName);
		}

		T newValue = computeIfAbsent.get();
		contents.put(codeScopeName, newValue);
		return newValue;
	}
}
