package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps a code scope name so it can be typed separately from plain strings. It is serialized in
 * JSON as the bare string.
 */
@IndexValueClass
public record CodeScopeName(@NonNull String name) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the default code scope, which applies where no other code scope is defined. */
	public static final CodeScopeName DEFAULT = new CodeScopeName("default");

	@Override
	@JsonValue
	public String toString() {
		return name;
	}

	/**
	 * Jackson builds the name from a plain JSON string through this method.
	 */
	@JsonCreator
	static CodeScopeName getInstance(@NonNull String codeScopeName) {
		return new CodeScopeName(codeScopeName);
	}

	// methods so this can be treated like a substitute class for String
	public boolean isEmpty() {
		return name().isEmpty();
	}

	public boolean contains(CharSequence s) {
		return name().contains(s);
	}
}
