/*
 * Keeps three independent name-to-type maps for the variables of a token element; the add methods
 * fill them and the getters read back either the names or a single type. Because names are map
 * keys, adding a name twice to one map keeps only the last type, while the same name may sit in
 * several maps at once.
 */
package com.melnevo.index.resource.element_details;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the types of declared variables by name, separated into input/output, external and local variables.
 */
@IndexValueClass
public class VariableDeclarationDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> inputOutputVariables = new HashMap<>();
	private final Map<String, String> externalVariables = new HashMap<>();
	private final Map<String, String> localVariables = new HashMap<>();

	public void addInputOrOutputVariable(String variable, String type) {
		inputOutputVariables.put(variable, type);
	}

	public void addExternalVariable(String variable, String type) {
		externalVariables.put(variable, type);
	}

	public void addLocalVariable(String variable, String type) {
		localVariables.put(variable, type);
	}

	/**
	 * Returns the map's live key view, so later additions show up in it and removing a name here
	 * also drops its type.
	 */
	public Set<String> getInputAndOutputVariables() {
		return inputOutputVariables.keySet();
	}

	public Set<String> getExternalVariables() {
		return externalVariables.keySet();
	}

	public Set<String> getLocalVariables() {
		return localVariables.keySet();
	}

	/**
	 * Null means either the name was never added as input/output or it was added with a null type.
	 */
	public @Nullable String getTypeOfInputOrOutputVariable(String name) {
		return inputOutputVariables.get(name);
	}

	public @Nullable String getTypeOfExternalVariable(String name) {
		return externalVariables.get(name);
	}

	public @Nullable String getTypeOfLocalVariable(String name) {
		return localVariables.get(name);
	}
}
