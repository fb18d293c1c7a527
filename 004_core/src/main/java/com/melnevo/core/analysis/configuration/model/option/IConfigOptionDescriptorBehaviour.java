package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.List;

/**
 * A descriptor of how to store or retrieve a value for an option of the associated {@link ConfigurationBase}
 * instance.
 */
public interface IConfigOptionDescriptorBehaviour {

	/** Retrieves the value from the {@link ConfigurationBase} instance. */
	@SuppressWarnings("unchecked")
	Object retrieveValue(CodeScopeName codeScopeName);

	/** Retrieves the values from the {@link ConfigurationBase}. */
	@SuppressWarnings("unchecked")
	default List<Object> retrieveValues() {
		// List.of rejects null, so this throws when the default-scope value is unset.
		return List.of(retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	/** Stores the value in the descriptor's associated {@link ConfigurationBase} instance. */
	@SuppressWarnings("unchecked")
	void storeValue(Object value, CodeScopeName codeScopeName);

	/** Returns the name of the option's type. */
	String getTypeName();
}
