package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.text.MessageFormat;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorBase;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionTreeNodeFalse;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionTreeNodeTrue;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionTreeNode;

/**
 * This check finds if/do-while/while statements whose conditional statements
 * are constant (i.e., are equivalent to the boolean literal {@code true} or
 * {@code false}).
 * <br/>
 * This check re-uses existing SolmeRio features such as shallow parsing with
 * ASTs, condition extraction and condition semantic (in)equivalence.
 * 
 * @solmerio.check.id cqse-constant-condition
 * @solmerio.check.type shallow-parsing
 */
@Check(id = "cqse-constant-condition", languages = { ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.JAVA, ELanguage.JAVASCRIPT,
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ConstantConditionCheck extends CheckImplementationBase {

	/** Findings message */
	private static final String FINDINGS_MESSAGE = "Constant condition ({0} equivalent to {1})";

	/** Condition tree node for FALSE. */
	private static final IConditionTreeNode FALSE = new ConditionTreeNodeFalse();

	/** Condition tree node for TRUE. */
	private static final IConditionTreeNode TRUE = new ConditionTreeNodeTrue();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Only statements are visited; conditions in other entity types are not analysed.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/** @return the code view option to be used for shallow parsing. */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Processes a statement entity. If it is a conditional statement, the
	 * corresponding condition is checked and a finding is generated if the
	 * condition has a constant result.
	 * 
	 * <p>
	 * NOTE: statements containing macro-expanded content are excluded from the
	 * analysis.
	 * 
	 * @param entity
	 *            the statement entity
	 */
	private void processEntity(ShallowEntity entity) {
		ELanguage language = context.getLanguage();

		// Macro-expanded statements are skipped because their condition tokens come from the macro
		// body, and a constant result there may depend on configuration rather than being a
		// mistake.
		if (!ConditionalStatementSubtypes.isConditionalStatement(entity, language)
				|| LanguageFeatureParser.CPP.containsMacroExpandedContent(entity)) {
			return;
		}

		IConditionExtractor conditionExtractor = ConditionParserFactory
				.createConditionExtractor(language);
		Condition condition = conditionExtractor.extractCondition(entity);
		// A condition that is just a literal or keyword, such as "while (true)", is an intended
		// idiom and is not reported; null means no condition could be extracted.
		if (condition == null || condition.isSingleLiteral()
				|| condition.getTokens().size() == 1
						&& condition.getTokens().get(0).getType()
								.getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
			// NOTE: Ignore single condition tokens if they are literals or keywords.
			return;
		}

		// The evaluator is language specific because operator semantics differ between the
		// supported languages.
		ConditionEvaluatorBase conditionEvaluator = ConditionEvaluatorFactory
				.createConditionEvaluator(language);
		// Canonicalisation reduces the condition to a normal form, so for example "a || !a"
		// collapses to TRUE and "a && !a" to FALSE.
		IConditionTreeNode conditionTree = conditionEvaluator
				.getCanonicalRepresentation(condition);

		// Only the two constant nodes are reported; any canonical form that still depends on a
		// variable passes.
		if (conditionTree.equals(FALSE) || conditionTree.equals(TRUE)) {
			// NOTE: We raise a generic finding if a condition is constant (irrespective
			// of the conditional statement type).
			buildFinding(MessageFormat.format(FINDINGS_MESSAGE, condition.getText(),
					conditionTree.toString()),
					buildLocation().forTokens(condition.getTokens())).createAndStore();
		}
	}

}
