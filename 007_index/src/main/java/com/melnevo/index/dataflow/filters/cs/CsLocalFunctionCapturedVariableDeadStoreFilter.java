package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Filters dead stores in methods that contain local functions where the variable is captured by the local function.
 * When a variable is used inside a local function (closure), assigning to it in the parent method more or less has no
 * effect unless it's out of scope.
 */
public class CsLocalFunctionCapturedVariableDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<ShallowEntity> methodEntities = controlFlowGraph.getEntities();

		// When the graph is itself a local function, captures are not checked, so only the
		// enclosing method is filtered.
		if (isLocalFunction(methodEntities)) {
			return false;
		}

		// The selection goes through the whole entity tree below the method's entities, so nested
		// local functions are included.
		List<ShallowEntity> localFunctions = ShallowEntityTraversalUtils.selectEntities(methodEntities,
				entity -> entity.getType() == EShallowEntityType.METHOD && "local function".equals(entity.getSubtype())
		);

		for (ShallowEntity localFunction : localFunctions) {
			if (isVariableUsedInLocalFunction(variable, localFunction)) {
				return true;
			}
		}

		return false;
	}

	private boolean isLocalFunction(List<ShallowEntity> methodEntities) {
		return !methodEntities.isEmpty() && "local function".equals(methodEntities.get(0).getSubtype());
	}

	private boolean isVariableUsedInLocalFunction(String variable, ShallowEntity localFunction) {
		List<IToken> tokens = localFunction.includedTokens();

		boolean isUsed = false;
		boolean isDeclared = false;

		// Every occurrence is scanned, and one declaration anywhere in the local function marks
		// the name as local, which overrides all other uses.
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);

			if (token.getType() == ETokenType.IDENTIFIER && token.getText().equals(variable)) {
				isUsed = true;

				// Check if there's a type/var token before this occurrence (indicating declaration)
				if (i > 0) {
					IToken prevToken = tokens.get(i - 1);
					if (isTypeOrVarToken(prevToken)) {
						isDeclared = true;
					}
				}
			}
		}

		// Example: "int x = 1; x++;" inside the local function declares its own x, so the outer
		// store is still reported.
		return isUsed && !isDeclared;
	}

	private boolean isTypeOrVarToken(IToken token) {
		ETokenType type = token.getType();

		// IDENTIFIER and GT stand for user types and generic types such as "List<int> x". A plain
		// "a b" token pair therefore also counts as a declaration.
		return type == ETokenType.VAR ||
				type == ETokenType.INT ||
				type == ETokenType.LONG ||
				type == ETokenType.SHORT ||
				type == ETokenType.BYTE ||
				type == ETokenType.FLOAT ||
				type == ETokenType.DOUBLE ||
				type == ETokenType.BOOL ||
				type == ETokenType.CHAR ||
				type == ETokenType.STRING ||
				type == ETokenType.OBJECT ||
				type == ETokenType.VOID ||
				type == ETokenType.DECIMAL ||
				type == ETokenType.IDENTIFIER ||
				type == ETokenType.GT; // Generic type ending
	}

}
