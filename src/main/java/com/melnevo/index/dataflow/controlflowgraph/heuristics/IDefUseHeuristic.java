package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Tells from the tokens of a statement which variables it defines, assigns, reads and dereferences. It keeps the
 * variables in scope (nested block scopes and the file scope), as only known variables are reported; definitions found
 * in a statement are added to the current scope.
 */
public interface IDefUseHeuristic {

	/** Returns the variables the statement with the given tokens defines, assigns, reads and dereferences. */
	VariableReadWriteInfo getReadWriteInfo(List<IToken> tokens);

	/**
	 * Returns the definitions of the parameters in the given parameter list tokens of the method entity and adds the
	 * parameters to the current scope.
	 */
	VariableReadWriteInfo parseParameterList(List<IToken> parameterTokens, ShallowEntity methodEntity);

	/** Returns whether a variable of the given name is in scope. */
	boolean isKnownVariableName(String name);

	/** Adds the variable to the current scope. */
	void addToScope(String name);

	/** Adds the variable to the file scope, which is visible in all executables of the file. */
	void addToFileScope(String name);

	/** Opens a new (nested) scope. */
	void openNewScope();

	/** Closes the current scope; its variables are no longer known. */
	void closeCurrentScope();
}
