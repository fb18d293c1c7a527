/*
 * Supplies the C++ control-flow rules and picks out which shallow entities become executables for
 * data-flow analysis. The static RULES table pairs entity matchers with control-flow rules once,
 * at class load. getRules layers the base class's default rules on top of that table.
 * extractExecutables collects ordinary method bodies and extractLambdasNotNestedInMethods collects
 * lambdas that no method encloses, each keyed by name with a one-element entity list.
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
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** See {@link CLikeDataFlowHeuristicBase}. */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/**
	 * Shared by every instance and filled only in the static block; getRules builds a new list
	 * from it before adding defaults.
	 */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	/**
	 * Because && binds tighter than ||, an entity matches by subtype alone, or by a first own
	 * start token whose text begins with "__ASM"; the isEmpty check keeps getFirst off an empty
	 * token list.
	 */
	private static final IShallowEntityMatcher ASSEMBLER_CODE_MATCHER =
			entity -> CollectionUtils.asHashSet("inline assembler call", "inline assembler block",
							"inline assembler function")
					.contains(entity.getSubtype()) || !entity.ownStartTokens().isEmpty()
					&& ((IToken) entity.ownStartTokens().getFirst()).getText().startsWith("__ASM");

	private static final IShallowEntityMatcher EXPANDED_MACRO_MATCHER = new SubTypeMatcher("expanded macro");

	/**
	 * Catches termination calls either as a plain token pattern or wrapped in a GCC statement
	 * expression such as "({ exit(1); })".
	 */
	private static final IShallowEntityMatcher TERMINATE_OR_ABORT_STATEMENTS = new ShallowEntityOrMatcher(
			new ShallowEntityTokenPatternMatcher(CppStatementExpressionTerminationMatcher.terminationCallPattern()),
			new CppStatementExpressionTerminationMatcher());

	/**
	 * Matches a lone identifier followed by a semicolon, such as "FOO;".
	 */
	private static final IShallowEntityMatcher SINGLE_IDENTIFIER_STATEMENTS = new ShallowEntityTokenPatternMatcher(
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.SEMICOLON));

	static {
		// Each for flavour is given the token that splits its loop variable from the iterated
		// range: a colon for range-for, a comma or "in" for "foreach", and only "in" for "for
		// each".
		RULES.add(FOR_SUBTYPE, new ForRule(ETokenType.COLON));
		RULES.add(new SubTypeMatcher("foreach"),
				new ForRule(ETokenType.COMMA.or(ITokenMatcher.hasText("in"))));
		RULES.add(new SubTypeMatcher("for each"), new ForRule(ITokenMatcher.hasText("in")));
		RULES.add(new SimpleStatementMatcher("goto"), new GotoRule());

		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new CPPMethodRule());
		// Inline assembler is modelled as one opaque statement rather than being parsed for flow.
		RULES.add(ASSEMBLER_CODE_MATCHER, new SimpleStatementRule(false));
		RULES.add(EXPANDED_MACRO_MATCHER, new SimpleStatementRule(false));
		// A terminate or abort call ends the flow the same way a return does.
		RULES.add(TERMINATE_OR_ABORT_STATEMENTS, new ReturnRule());
		RULES.add(SINGLE_IDENTIFIER_STATEMENTS, new IgnoreRule());
		// Case labels are matched by "case" and a ":" separator, with break and return or throw
		// statements ending a case.
		RULES.add(ALL_CASE_LABELS,
				new CaseLabelRule(true, CASE_SUBTYPE_BELOW_SWITCH, DEFAULT_SUBTYPE_BELOW_SWITCH,
						BREAK_SUBTYPE, RETURN_OR_THROW_STATEMENTS, "case", ":"));
	}

	/**
	 * All methods that are not nested in unions, are not lambdas or preprocessor code and have a body (constructors
	 * are kept even without one).
	 * <p>
	 * Union definitions are skipped since they are parsed like methods but only hold field and type definitions.
	 */
	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();

		// A union is recognised by a UNION token among the parent's own start tokens.
		Predicate<ShallowEntity> isUnionShallowEntity = parentEntity -> TokenStreamUtils.contains(parentEntity.ownStartTokens(),
				ETokenType.UNION);
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Since && binds tighter than ||, a method with no children is skipped unless it is a
			// constructor; for example, a bodiless prototype "void f();" is dropped while a
			// bodiless constructor is kept.
			if (ShallowEntityTraversalUtils.findParentEntity(methodEntity, isUnionShallowEntity).isPresent()
					|| methodEntity.getChildren().isEmpty() && !"constructor".equals(methodEntity.getSubtype())
					|| isLambda(methodEntity) || "preprocessor code".equals(methodEntity.getSubtype())) {
				continue;
			}

			// The name becomes the key of the result, so it must be present.
			CCSMAssert.isNotNull(methodEntity.getName());
			executableMethods.add(methodEntity.getName(), Collections.singletonList(methodEntity));
		}

		return executableMethods;
	}

	private static boolean isLambda(ShallowEntity methodEntity) {
		// Both subtypes are treated as lambdas here and in extractLambdasNotNestedInMethods.
		return "lambda expression".equals(methodEntity.getSubtype())
				|| "block expression".equals(methodEntity.getSubtype());
	}

	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>(RULES);
		// Defaults go after the C++ rules, so the list always ends with them.
		addDefaultRules(rules);
		return rules;
	}

	/**
	 * Lambdas whose closest enclosing method or type is not a method. Unnamed lambdas are named after their start
	 * offset.
	 */
	public static PairList<String, List<ShallowEntity>> extractLambdasNotNestedInMethods(List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();

		// Finds the nearest method or type ancestor, so a lambda inside a class body counts, and
		// so does one at file scope with no such ancestor, but one inside a function body does
		// not.
		Predicate<ShallowEntity> isClassOrMethodEntity = parentEntity -> parentEntity.getType() == EShallowEntityType.METHOD || parentEntity.getType() == EShallowEntityType.TYPE;
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {

			Optional<ShallowEntity> scopeParent = ShallowEntityTraversalUtils.findParentEntity(methodEntity, isClassOrMethodEntity);
			boolean scopeParentIsMethod = scopeParent.isPresent() && scopeParent.get().getType() == EShallowEntityType.METHOD;

			if (isLambda(methodEntity) && !scopeParentIsMethod
					&& !"preprocessor code".equals(methodEntity.getSubtype())) {
				// Unnamed lambdas get a key from their start offset, so one starting at offset 120
				// becomes "anonymous120".
				String name = Optional.ofNullable(methodEntity.getName())
						.orElseGet(() -> "anonymous" + methodEntity.getStartOffset());
				executableMethods.add(name, Collections.singletonList(methodEntity));
			}
		}

		return executableMethods;
	}
}
