/*
 * Supplies the C/C++ control flow rules and picks which method entities become control flow
 * graphs. A static matcher-to-rule table is filled once in the static initializer, and each
 * getRules call builds a new list from it and appends the default rules. extractExecutables walks
 * all method entities and keeps each accepted one under its name. The matchers declared here
 * decide which statements count as assembler code, expanded macros, program-terminating calls or
 * lone identifiers.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.rules.CPPMethodRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.cpp.rules.GotoRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.CaseLabelRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.ForRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IgnoreRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.ReturnRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.SimpleStatementRule;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.ShallowEntityTokenPatternMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.SubTypeMatcher;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** C/C++ specific implementation of {@link CLikeDataFlowHeuristicBase}. */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** Additional rules to apply on C/C++. */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	/** Matches the C/C++ assembler code snippet or block. */
	protected static final IShallowEntityMatcher ASSEMBLER_CODE_MATCHER = new IShallowEntityMatcher() {

		// An entity counts as assembler either by its subtype or by the text of its first own
		// start token.
		@Override
		public boolean matches(ShallowEntity entity) {
			// The size check guards the get(0) call, so an entity with no own start tokens is
			// matched by subtype alone; a first token whose text begins with "__ASM" matches
			// whatever the subtype is.
			return CollectionUtils.asHashSet("inline assembler call", "inline assembler block",
					"inline assembler function").contains(entity.getSubtype())
					|| (entity.ownStartTokens().size() > 0
							&& entity.ownStartTokens().get(0).getText().startsWith("__ASM"));
		}
	};

	/** Matches the C/C++ expanded macro representation. */
	protected static final IShallowEntityMatcher EXPANDED_MACRO_MATCHER = new IShallowEntityMatcher() {

		@Override
		public boolean matches(ShallowEntity entity) {
			// Only the exact subtype text "expanded macro" matches.
			return entity.getSubtype().equals("expanded macro");
		}
	};

	/**
	 * Matches C/C++ terminate statements, e.g., 'exit', 'abort', and 'terminate'. These abort the program
	 * completely and hence do not have any CFG target node.
	 */
	protected static final IShallowEntityMatcher TERMINATE_OR_ABORT_STATEMENTS = new ShallowEntityOrMatcher(
			new ShallowEntityTokenPatternMatcher(new TokenPattern().alternative(
					new TokenPattern().optional(TokenPattern.text("std"), ETokenType.SCOPE).alternative(
							TokenPattern.text("exit"), TokenPattern.text("abort"), TokenPattern.text("terminate"),
							TokenPattern.text("quick_exit"), TokenPattern.text("_Exit"))
							.sequence(ETokenType.LPAREN))));

	/**
	 * Matches single-identifier statements like <code>myState;</code>. These statements will be ignored by
	 * {@link IgnoreRule} in the CFG construction.
	 */
	protected static final IShallowEntityMatcher SINGLE_IDENTIFIER_STATEMENTS = new ShallowEntityTokenPatternMatcher(
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.SEMICOLON));

	static {
		// Range-based loops like for (auto x : items) split the loop variable from the range at
		// the colon.
		RULES.add(FOR_SUBTYPE, new ForRule(ETokenType.COLON));
		// The "foreach" subtype splits at either a comma or the word "in".
		RULES.add(new SubTypeMatcher("foreach"), new ForRule(ETokenType.COMMA.or(ITokenMatcher.hasText("in"))));
		// The "for each" subtype splits only at the word "in".
		RULES.add(new SubTypeMatcher("for each"), new ForRule(ITokenMatcher.hasText("in")));
		RULES.add(new SimpleStatementMatcher("goto"), new GotoRule());
		// Method entities get the C++-specific method rule instead of a generic one.
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new CPPMethodRule());
		// Assembler snippets and blocks are handled as plain statements.
		RULES.add(ASSEMBLER_CODE_MATCHER, new SimpleStatementRule(false));
		// Expanded macros are likewise handled as plain statements.
		RULES.add(EXPANDED_MACRO_MATCHER, new SimpleStatementRule(false));
		// Terminating calls reuse the return rule, so for example both exit(1); and std::abort();
		// leave the method like a return; the pattern needs the opening parenthesis, so a bare
		// exit identifier does not match.
		RULES.add(TERMINATE_OR_ABORT_STATEMENTS, new ReturnRule());
		RULES.add(SINGLE_IDENTIFIER_STATEMENTS, new IgnoreRule());

		// All switch-related entities are handled by the same case label rule.
		RULES.add(ALL_CASE_LABELS,
				new CaseLabelRule(true, CASE_SUBTYPE_BELOW_SWITCH, DEFAULT_SUBTYPE_BELOW_SWITCH,
						BREAK_SUBTYPE, RETURN_OR_THROW_STATEMENTS, "case", ":"));
	}

	/**
	 * Returns only methods that are not nested in a union and that have children, except for constructors, which are
	 * returned even without children.
	 * <p>
	 * Additionally, lambda expressions, block expressions and preprocessor code are excluded from the control flow
	 * graph construction.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath,
			List<ShallowEntity> entities) {
		// Filled with one name-to-method pair per accepted method.
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();

		// Tests whether an entity's own start tokens contain the union keyword; findParentEntity
		// applies it to the method's enclosing entities.
		Predicate<ShallowEntity> isUnionShallowEntity = parentEntity -> TokenStreamUtils.contains(
				parentEntity.ownStartTokens(), ETokenType.UNION);

		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			// A method is skipped if any single condition holds; a constructor with an empty body
			// still passes the second test.
			if (ShallowEntityTraversalUtils.findParentEntity(methodEntity, isUnionShallowEntity).isPresent()
					|| (methodEntity.getChildren().isEmpty() && !"constructor".equals(methodEntity.getSubtype()))
					|| "lambda expression".equals(methodEntity.getSubtype())
					|| "block expression".equals(methodEntity.getSubtype())
					|| "preprocessor code".equals(methodEntity.getSubtype())) {
				continue;
			}

			// The name becomes the key of the result pair, so a method entity without a name fails
			// here instead of producing a null key.
			CCSMAssert.isNotNull(methodEntity.getName());
			// Each entry holds exactly one method entity as its executable.
			executableMethods.add(methodEntity.getName(), Collections.singletonList(methodEntity));
		}
		return executableMethods;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		// Defaults are added to this new list rather than to the static RULES table, so RULES
		// keeps only the C/C++ entries across calls.
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>(RULES);
		// The default rules are appended after the C/C++ rules already in the list.
		addDefaultRules(rules);

		return rules;
	}

}
