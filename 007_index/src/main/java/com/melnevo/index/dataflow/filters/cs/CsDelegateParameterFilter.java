/*
 * Suppresses a finding when the variable appears among the identifiers of the graph's root node
 * and the graph's method name is referenced somewhere in the file's statements. The reference set
 * is rebuilt on every call by scanning all statement entities of the file.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Provides a DeadStore filter for method parameters of delegate passed to the method.
 * There seem to be no possibility to access delegate arguments after the delegate, so it doesn't make sense to check them.
 */
public class CsDelegateParameterFilter implements IFalsePositiveFilter {
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> entities, TokenElementInfo element) {

		// Collects every identifier text of the root node, not only parameter names, so type names
		// also land in the set; a variable absent here ends the check with false.
		Set<String> parameters = new HashSet<>(TokenStreamUtils.getTokenTextsByType(
				controlFlowGraph.getRoot().getTokens(), ETokenType.IDENTIFIER));
		if (!parameters.contains(variable)) {
			return false;
		}
		Set<String> possibleReferences = getPossibleMethodReferences(entities);
		return possibleReferences.contains(controlFlowGraph.getMethodName());
	}

	/**
	 * Only the String keys of the SetMap are kept, so repeated references to one name become one
	 * entry, and the method name must equal a key exactly, case included.
	 */
	private static Set<String> getPossibleMethodReferences(List<ShallowEntity> entities) {
		List<IToken> tokens = getAllStatementTokens(entities);
		SetMap<String, Integer> possibleReferences = new SetMap<>();
		possibleReferences.addAll(CsCheckUtils.retrieveMethodReferences(tokens));
		return possibleReferences.getKeys();
	}

	/**
	 * Uses only the own start tokens of each STATEMENT entity in the file's entity tree; with no
	 * statements the list is empty, no references are found and the filter returns false.
	 */
	private static List<IToken> getAllStatementTokens(List<ShallowEntity> entities) {
		List<IToken> tokens = new ArrayList<>();
		for (ShallowEntity statementEntity : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
			tokens.addAll(statementEntity.ownStartTokens());
		}
		return tokens;
	}
}
