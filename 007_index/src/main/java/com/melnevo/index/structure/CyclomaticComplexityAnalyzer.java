package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.util.TernaryOperatorCheckUtil;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Analyzer that calculates the Method Cyclomatic Complexity. */
public class CyclomaticComplexityAnalyzer extends ShallowParsedMetricAnalyzerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each subtype adds one path; "else" is missing on purpose, since it adds no branch. Subtypes
	 * must match the shallow parser's names exactly.
	 */
	private static final Set<String> DECISION_STATEMENTS = CollectionUtils.asHashSet(
			"if", "else if", "elif", "do", "while", "for", "switch", "switch expression");

	@Override
	protected String getMetricName() {
		return "Cyclomatic Complexity";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element, List<ShallowEntity> entities) {
		for (ShallowEntity method : ShallowEntityTraversalUtils.listMethodsNonRecursive(entities)) {
			List<IToken> includedTokens = method.includedTokens();
			// Methods without tokens have no region to report on.
			if (includedTokens.isEmpty()) {
				continue;
			}
			IToken firstToken = includedTokens.get(0);
			IToken lastToken = CollectionUtils.getLast(includedTokens);

			// With macro expansions a start offset beyond the end offset would give a region of
			// negative length.
			if (firstToken.getOffset() > lastToken.getEndOffset()) {
				// this may happen for code with macro expansions; such methods are skipped
				LOGGER.warn("Skipping method with negative length (possibly caused by macro expansion) in " +
                        element.getUniformPath() + ": " + method.getName());
				continue;
			}

			reportMetricValueForFilteredTokenRegion(computeComplexityForMethod(method), firstToken, lastToken);
		}
	}

	@Override
	protected String getValueFindingProperty() {
		return "Complexity";
	}

	/**
	 * Computes the complexity of a method.
	 */
	public static int computeComplexityForMethod(ShallowEntity entity) {
		List<ShallowEntity> entities = entity.getChildren();
		if (!entities.isEmpty()) {
			// One for the method's single path plus one per decision inside it, e.g. one "if" and
			// one "for" give 3.
			return 1 /* base method complexity */ + computeComplexity(entities);
		}
		return computeComplexityForEmptyMethod(entity);
	}

	/**
	 * Actually computes the complexity of a list of {@link ShallowEntity}. This list must not contain functions or
	 * methods.
	 */
	public static int computeComplexity(List<ShallowEntity> shallowEntities) {
		int complexity = 0;
		for (ShallowEntity entity : shallowEntities) {
			complexity += computeComplexity(entity);
		}
		return complexity;
	}

	/**
	 * Actually computes the complexity of a statement. This statement must not contain child functions or methods.
	 */
	private static int computeComplexity(ShallowEntity entity) {
		String entitySubtype = entity.getSubtype();
		switch (entity.getType()) {
			// Nested methods, e.g. lambdas, add their decisions to the enclosing method without
			// adding their own base 1.
			case METHOD:
				return computeComplexity(entity.getChildren());
			case META:
				// Each switch case adds one path; other meta entities add nothing.
				if ("case".equals(entitySubtype)) {
					return computeComplexity(entity.getChildren()) + 1;
				}
				return 0;
			case STATEMENT:
				int complexity = 0;
				if (entity.hasChildren()) {
					complexity += computeComplexity(entity.getChildren());
				}
				if (DECISION_STATEMENTS.contains(entitySubtype)) {
					complexity++;
				}
				// Each ternary operator in the statement adds one more branch.
				complexity += TernaryOperatorCheckUtil.findOccurrences(entity).size();
				return complexity;
			default:
				return 0;
		}
	}

	/**
	 * Handles cases where the method body is empty. Will differentiate between abstract/interface declaration and
	 * actual empty methods.
	 */
	private static int computeComplexityForEmptyMethod(ShallowEntity entity) {
		// for empty methods, we return a complexity of 0 for header and declarations.
		// actual empty methods still get a complexity of 1
		if (entity.getSubtype() != null &&
				(entity.getSubtype().endsWith("declaration") || entity.getSubtype().contains("abstract"))) {
			return 0;
		}
		return 1;
	}


}
