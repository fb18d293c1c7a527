package com.melnevo.index.testcoverage;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoBuilder;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.SubConditionParserBase;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.BranchBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Given a {@link TokenElementInfo}, this class analyzes the contained method entities and extracts all coverable
 * branches and their line information.
 */
public class CoverableBranchAnalyzer {

	/**
	 * Holder for the coverable branch info of an element.
	 */
	public static final class CoverableBranchInfo {

		private final int volume;
		private final List<CodeBranch> codeBranches;

		/** Constructor. */
		public CoverableBranchInfo(int volume, List<CodeBranch> codeBranches) {
			this.volume = volume;
			this.codeBranches = codeBranches;
		}

		/** Gets the volume. */
		public int getVolume() {
			return volume;
		}

		/** Gets the code branches. */
		public List<CodeBranch> getCodeBranches() {
			return codeBranches;
		}
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * For the element represented by the given {@link TokenElementInfo}, determines the coverable branches.
	 *
	 * @throws SolmeRioException if extracting coverable branches fails
	 */
	public static CoverableBranchInfo extractBranchInfo(TokenElementInfo tokenElement) throws SolmeRioException {
		ELanguage language = tokenElement.getLanguage();

		// Callers must check language support first; the synchronizer checks only the branch
		// coverage side, so the condition parser support is asserted here.
		CCSMAssert.isTrue(ConditionalStatementSubtypes.supportsLanguageForBranchCoverage(language)
				&& ConditionParserFactory.supportsLanguage(language), "Language " + tokenElement.getLanguage().getReadableName() + " not supported. Element: " + tokenElement.getUniformPath());
		List<CodeBranch> branches = determineAndFilterBranches(tokenElement.getUniformPath(),
				TokenElementLineInfoBuilder.getShallowEntitiesForLineCoverageCorrection(tokenElement), language,
				tokenElement.getPreprocessedTokens());

		// The volume always equals the number of branches that survive filtering.
		return new CoverableBranchInfo(branches.size(), branches);
	}

	/** Determines coverable branches for given set of entities and filters out skipped branches. */
	static List<CodeBranch> determineAndFilterBranches(String uniformPath, List<ShallowEntity> entities,
													   ELanguage language, List<IToken> tokens) {
		IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
		SubConditionParserBase subConditionParser = ConditionParserFactory.createSubConditionParser(language);

		List<CodeBranch> branches =
				determineBranches(uniformPath, language, entities, conditionExtractor, subConditionParser);
		return filterBranches(language, entities, branches, tokens);
	}

	/** Filters branches for C/CPlusPlus. Skipping via CTC++ and lcov is supported. */
	private static List<CodeBranch> filterBranches(ELanguage language, List<ShallowEntity> entities,
												   List<CodeBranch> branches, List<IToken> tokens) {
		// Only C and C++ apply CTC++ and lcov exclusion; other languages keep all branches.
		if (!(language == ELanguage.CPP || language == ELanguage.C)) {
			return branches;
		}
		// Filter the branches according to CTC++ skip pragmas
		BranchBasedCtcSkipPragmaFilter ctcFilter = new BranchBasedCtcSkipPragmaFilter(branches);
		// The traversal is run for its side effect on the filter, which records the retained
		// branches.
		ShallowEntityTraversalUtils.selectEntities(entities, ctcFilter);
		Set<CodeBranch> retainedCtcBranches = ctcFilter.getRetainedCodeBranches();

		// Filter the branches according to LCOV exclusion markers
		Set<CodeBranch> retainedLcovBranches = LcovExclusionFilter.computeRetainedCodeBranches(tokens, branches);

		// Intersect the retained (i.e. non-excluded) branches
		return new ArrayList<>(
				CollectionUtils.intersectionSet(retainedCtcBranches, new Collection[]{retainedLcovBranches}));
	}

	/** Determines coverable branches for given set of entities by traversing the nested entity hierarchy. */
	private static List<CodeBranch> determineBranches(String uniformPath, ELanguage language,
													  List<ShallowEntity> entities, IConditionExtractor conditionExtractor,
													  SubConditionParserBase subConditionParser) {
		List<CodeBranch> result = new ArrayList<>();

		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			List<ShallowEntity> methodStatements =
					ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
			// The method body counts as one branch, so a method with statements contributes at
			// least one coverable branch even without conditionals.
			if (!methodStatements.isEmpty() || isCppConstructorWithInitializerList(language, method)) {
				// Make "method body" itself an implicit branch.
				// Excludes method declarations without statements in their body, but a C++ constructor with an
				// initializer list is considered as coverable code part.
				result.add(new CodeBranch(method));
			}
			// Determine branches for this method.
			for (ShallowEntity statementEntity : methodStatements) {
				// A failure on one statement is logged and only that statement's branches are
				// lost; the rest of the method is still analysed.
				try {
					addBranchesFromStatement(statementEntity, result,
							conditionExtractor, subConditionParser);
				} catch (SolmeRioException e) {
					LOGGER.warn(String.format(
							"Coverable branch determination failed for an entity in [%s]. [Skipping entity: %s]",
							uniformPath, statementEntity), e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns whether the method is a C++ constructor whose own start tokens contain a colon, i.e. which has an
	 * initializer list.
	 */
	private static boolean isCppConstructorWithInitializerList(ELanguage language, ShallowEntity method) {
		return ShallowParsingUtils.isCppConstructor(language, method) &&
				TokenStreamUtils.firstTokenMatching(method.ownStartTokens(), ETokenType.COLON) != -1;
	}

	/** Returns true if this is an Ada 'exit when' statement. */
	private static boolean isExitWhen(ShallowEntity entity) {
		return TokenStreamUtils.startsWith(entity.includedTokens(), ETokenType.EXIT, ETokenType.WHEN);
	}

	/** Adds branches from nested statements. */
	private static void addBranchesFromStatement(ShallowEntity statementEntity, List<CodeBranch> branches,
												 IConditionExtractor conditionExtractor, SubConditionParserBase subConditionParser)
			throws SolmeRioException {

		// Empty statements and those starting with a macro token yield no branches.
		if (statementEntity.isEmpty() ||
				statementEntity.ownStartTokens().stream().anyMatch(CPreprocessor.IS_MACRO_TOKEN)) {
			return;
		}

		String entitySubtype = statementEntity.getSubtype();
		// The language is taken from the statement's tokens rather than the file, as a file may
		// mix languages; this requires at least one included token, which the isEmpty check above
		// is relied upon for.
		ELanguage language = CollectionUtils.getAny(statementEntity.includedTokens()).getLanguage();

		// A condition made only of constants or single literals yields no branches; Ada 'exit
		// when' always counts as conditional.
		if ((ConditionalStatementSubtypes.isConditionalStatement(statementEntity) &&
				hasNonConstantSubCondition(statementEntity, conditionExtractor, subConditionParser)) ||
				(language == ELanguage.ADA && isExitWhen(statementEntity))) {

			handleConditionalBlock(statementEntity, branches);

		} else if (language == ELanguage.ADA && "case".equalsIgnoreCase(entitySubtype)) {
			handleAdaCase(statementEntity, branches);
		} else if ((language == ELanguage.CPP || language == ELanguage.C ||
				language == ELanguage.CS || language == ELanguage.JAVA) &&
				("switch".equals(entitySubtype) || "switch expression".equals(entitySubtype))) {
			handleClikeSwitch(statementEntity, branches);
		} else if (CommonUtils.isOneOf(language, ELanguage.JAVA, ELanguage.CS) && "catch".equals(entitySubtype)) {
			handleCatchBlock(statementEntity, branches);
		}
	}

	/**
	 * Handles a conditional block like if, a loop, or conditional exit blocks. We try to set as many attributes of the
	 * branches which allows for more sophisticated analysis of loop and if conditions.
	 */
	private static void handleConditionalBlock(ShallowEntity entity, List<CodeBranch> branches) {
		CodeBranch branchForTrue = new CodeBranch(entity, true);
		branches.add(branchForTrue);
		// Each supported subtype adds a false branch tied to the true branch; an unknown subtype
		// is logged and leaves only the true branch.
		if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES)) {
			handleFalseBranchOfIfConditionStatement(entity, branches, branchForTrue);
		} else if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.LOOP_SUB_TYPE_NAMES)) {
			handleFalseBranchOfLoopWithCondition(entity, branches, branchForTrue);
		} else if ("exit".equals(entity.getSubtype())) {
			handleFalseBranchOfAdaExit(entity, branches, branchForTrue);
		} else {
			LOGGER.error("Incomplete conditional handling! Unsupported sub type: " + entity.getSubtype());
		}
	}

	/**
	 * Adds the false branch of an 'exit A when B' statement. If there is no sequentially following code in the
	 * enclosing scope this can never be covered, thus we add a branch that is flagged as
	 * {@link CodeBranch#isBranchNotPresent()}.
	 */
	private static void handleFalseBranchOfAdaExit(ShallowEntity entity, List<CodeBranch> branches, CodeBranch branchForTrue) {
		CodeBranch branchForFalse = new CodeBranch(entity, false);
		boolean branchExists = false;
		if (entity.getParent() != null) {
			// The false branch covers the code after the exit up to the line before the enclosing
			// scope ends; e.g. true branch ending at 5 inside a scope ending at 9 gives lines 6 to
			// 8.
			int startLine = branchForTrue.getEndLine() + 1;
			int endLine = entity.getParent().getEndLine() - 1;
			// An empty range, or no parent, means no following code, so the branch is marked not
			// present with the true branch as counter.
			if(startLine <= endLine) {
				branchForFalse.setStartLine(startLine);
				branchForFalse.setEndLine(endLine);
				branchExists = true;
			}
		}
		if(!branchExists) {
			branchForFalse.markBranchAsNotPresent();
			branchForFalse.setCounterBranch(branchForTrue);
		}
		branches.add(branchForFalse);
	}

	/**
	 * Handles the false branch of an if statement.
	 * <p>
	 * No false branch is added for an 'elsif' or if an 'else if' follows on the same level. Otherwise the false branch
	 * spans the following 'else', or, if there is none, is flagged as not present and placed on the last line of the
	 * true branch.
	 */
	private static void handleFalseBranchOfIfConditionStatement(ShallowEntity entity, List<CodeBranch> branches,
																CodeBranch branchForTrue) {
		List<ShallowEntity> followingStatements = getFollowingStatementsOnSameLevel(entity);
		if ("elsif".equals(entity.getSubtype())) {
			// An 'elsif' gets no false branch of its own.
			return;
		}
		// The else-if is its own conditional entity, so its branches cover the false path of this
		// if.
		if (getFollowingElseIf(followingStatements) != null) {
			// There is an else if, which has its own coverage.
			return;
		}

		// Subtypes outside the conditional if names get no false branch at all.
		if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES)) {
			CodeBranch branchForFalse = new CodeBranch(entity, false);
			int startLine;
			int endLine;
			ShallowEntity elseEntity = getFollowingElse(followingStatements);
			if (elseEntity == null) {
				// When there is no else, the false branch is flagged as not present and placed at the end of the
				// true branch.
				branchForFalse.markBranchAsNotPresent();
				// Placed on the true branch's last line so line-based matching still has a
				// position for a branch not present.
				startLine = branchForTrue.getEndLine();
				endLine = startLine;
			} else {
				// When there is an else, it is positioned after the if's end and has its own block, which means
				// that the if end is not the else end.
				startLine = elseEntity.getStartLine();
				endLine = elseEntity.getEndLine();
			}
			branchForFalse.setStartLine(startLine);
			branchForFalse.setEndLine(endLine);
			branchForFalse.setCounterBranch(branchForTrue);

			branches.add(branchForFalse);
		}
	}

	/**
	 * Handles the false branch of a loop with a condition. The false branch is flagged as
	 * {@link CodeBranch#isBranchNotPresent() not present} and placed on the last line of the true branch.
	 */
	private static void handleFalseBranchOfLoopWithCondition(ShallowEntity entity, List<CodeBranch> branches,
															 CodeBranch branchForTrue) {
		int line = branchForTrue.getEndLine();
		CodeBranch branchForFalse = new CodeBranch(entity, false);
		branchForFalse.markBranchAsNotPresent();
		branchForFalse.setStartLine(line);
		branchForFalse.setEndLine(line);
		branchForFalse.setCounterBranch(branchForTrue);
		branches.add(branchForFalse);
	}

	/**
	 * Adds the branch for the catch statement. This is only called for Java and C#.
	 */
	private static void handleCatchBlock(ShallowEntity entity, List<CodeBranch> branches
	) {
		CodeBranch branchForTrue = new CodeBranch(entity, true);
		branchForTrue.setStartLine(entity.getStartLine());
		branchForTrue.setEndLine(entity.getEndLine());
		branches.add(branchForTrue);
	}

	/**
	 * To determine the else-branch of an if-statement, it is not enough to have the list of children, but we also need
	 * the parents list, which is why we extract it here. It is not possible to sublist the children by only knowing the
	 * parent entity directly, because we need to know the subtype of the entity following the if statement to decide if
	 * it is an "else" or "else if" - which are implemented as sibling nodes of the if-statements, not as children.
	 */
	private static List<ShallowEntity> getFollowingStatementsOnSameLevel(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return Collections.emptyList();
		}
		List<ShallowEntity> statementsOnSameLevel = entity.getParent().getChildren();
		int indexOfEntity = statementsOnSameLevel.indexOf(entity);
		// If the entity is not found among its parent's children, all siblings are treated as
		// following.
		if (indexOfEntity == -1) {
			return statementsOnSameLevel;
		}
		return statementsOnSameLevel.subList(indexOfEntity + 1, statementsOnSameLevel.size());
	}

	/** Returns the following else if or null, if the first following statement determines the if not having an else if. */
	private static ShallowEntity getFollowingElseIf(List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else if");
	}

	/** Returns the following else or null, if the first following statement determines the if not having an else. */
	private static ShallowEntity getFollowingElse(List<ShallowEntity> followingStatements) {
		return getFollowingElementOfConditional(followingStatements, "else");
	}

	/**
	 * Returns the following statement with the given {@link ShallowEntity#getSubtype()}, or null, if the first
	 * following statement determines the if not having such a following statement.
	 */
	private static ShallowEntity getFollowingElementOfConditional(List<ShallowEntity> followingStatements, String subTypeName) {
		for (ShallowEntity entity : followingStatements) {
			// A later 'if' starts a new chain, so an else after it belongs to that chain, not to
			// this one.
			if ("if".equals(entity.getSubtype())) {
				// This starts a new if-block, thus next following statements belong to a different branch.
				return null;
			}
			if (subTypeName.equals(entity.getSubtype())) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Determines if the given entity's condition expression has an atom that is non-trivial. Trivial atoms are
	 * constants or other literals.
	 */
	private static boolean hasNonConstantSubCondition(ShallowEntity entity, IConditionExtractor conditionExtractor,
													  SubConditionParserBase subConditionParser) {
		Condition condition = conditionExtractor.extractCondition(entity);
		// A missing condition is treated as non-constant, so the statement still gets branches.
		if (condition == null) {
			// if the condition extractor cannot find a condition, assume the existence of 'true'
			return true;
		}
		List<Condition> subConditions = subConditionParser.getSubConditions(condition);
		return !subConditions.stream().allMatch(Condition::isEmptyOrSingleLiteral);
	}

	private static void handleClikeSwitch(ShallowEntity entity, List<CodeBranch> branches) {
		// Consecutive case or default labels fall through into one shared branch.
		boolean previousWasCaseOrDefault = false;
		CodeBranch currentBranch = null;

		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() != EShallowEntityType.META) {
				// Any non-meta child ends a run of consecutive case/default labels.
				previousWasCaseOrDefault = false;
				continue;
			}
			// Preprocessor meta entries are skipped without breaking a run of labels.
			if (child.getSubtype().startsWith("#")) {
				// this is just a preprocessor pragma
				continue;
			}

			switch (child.getSubtype()) {
				case "case":
				case "default":
					currentBranch = createNewBranchIfNecessary(branches, previousWasCaseOrDefault, currentBranch, child);
					previousWasCaseOrDefault = true;
					break;
				default:
					previousWasCaseOrDefault = false;
					break;
			}
		}

		if (currentBranch != null) {
			// The last branch ends on the line before the switch's closing line.
			currentBranch.setEndLine(entity.getEndLine() - 1);
			branches.add(currentBranch);
		}
	}

	private static CodeBranch createNewBranchIfNecessary(List<CodeBranch> branches, boolean previousWasCaseOrDefault,
														 CodeBranch currentBranch, ShallowEntity child) {
		if (!previousWasCaseOrDefault) {
			if (currentBranch != null) {
				// A new label after non-label content closes the current branch on the line before
				// the new label.
				currentBranch.setEndLine(child.getStartLine() - 1);
				branches.add(currentBranch);
			}
			currentBranch = new CodeBranch(child);
		}
		return currentBranch;
	}

	private static void handleAdaCase(ShallowEntity entity, List<CodeBranch> branches) {
		// For Ada, 'when' entities are children of the 'case' entity

		// We add a new branch for each 'when' entity
		// Add an extra 'when others' branch, if there is no actual one
		boolean hadWhenOthers = false;
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.STATEMENT && "when".equalsIgnoreCase(child.getSubtype())) {
				branches.add(new CodeBranch(child));
				List<IToken> includedTokens = child.includedTokens();
				// The second token is checked because a 'when others' branch starts with 'when'
				// followed by 'others'.
				if (includedTokens.size() > 1 && includedTokens.get(1).getType() == ETokenType.OTHERS) {
					// second token must be an 'others'
					hadWhenOthers = true;
				}
			}
		}
		if (!hadWhenOthers) {
			// Without an explicit 'when others', the implicit fall-through path is added as its
			// own branch.
			branches.add(new CodeBranch(entity, "others"));
		}
	}

}
