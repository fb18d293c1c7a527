package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;

/**
 * This check creates findings if a lambda expression contains more than the allowed number of statements.
 */
@Check(id = "cqse-do-not-put-multiple-statements-in-lambda", languages = {
		ELanguage.JAVA,
		ELanguage.JAVASCRIPT }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotPutMultipleStatementsInLambdaCheck extends CheckImplementationBase {

	/**
	 * Maximum number of statements in a lambda expression
	 */
	@CheckOption(name = "Maximum statements in Lambda", description = "Maximum statement count in a Lambda")
	private static int maxNumberOfAllowedStatements = 1;

	// Nested lambdas are reported independently of the statement count, so one lambda can produce
	// both findings.
	@CheckOption(name = "Disallow nested Lambdas", description = "If enabled, create findings for nested lambdas regardless of the number of statements.")
	private boolean disallowNestedLambdas = true;

	/**
	 * Message to be added to the finding.
	 */
	private static final String FINDING_MESSAGE = "Do not put more than %d statements inside a lambda";

	/**
	 * Nested lambda finding message
	 */
	private static final String NESTED_LAMBDA_FINDING_MESSAGE = "Avoid nested lambda expression";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Only method entities recognised as lambdas are checked; every lambda, inner ones
			// included, is processed on its own.
			if (ShallowParsingUtils.isLambdaMethod(method)) {
				processEntity(method);
			}
		}
	}

	/** Creates findings for lambdas with too many statements and for nested lambdas. */
	private void processEntity(ShallowEntity entity) throws CheckException {

		if (isMultiStatementLambda(entity)) {
			buildFinding(String.format(FINDING_MESSAGE, maxNumberOfAllowedStatements),
					buildLocation().forEntity(entity)).createAndStore();
		}

		checkNestedLambda(entity);
	}

	// With the default limit of 1, a lambda body with two child statements returns true, and one
	// with a single child does not.
	private boolean isMultiStatementLambda(ShallowEntity entity) {
		// A lambda may be wrapped in another lambda entity, in which case
		// we should check the number of children of the inner lambda

		while (entity.getSubtype().equals("lambda") || entity.getSubtype().equals("lambda expression")) {
			// A lambda without children, for example an expression lambda parsed as a single token
			// run, never counts as multi-statement.
			if (!entity.hasChildren()) {
				return false;
			}

			if (entity.getChildren().size() > maxNumberOfAllowedStatements) {
				return true;
			}

			// When the wrapper holds at most the allowed number of children, only the first child
			// is followed further; any other children are not descended into.
			entity = entity.getChildren().get(0);
		}
		return entity.getChildren().size() > maxNumberOfAllowedStatements ? true : false;
	}

	/** Create finding only when the provided lambda is nested inside another lambda. */
	private void checkNestedLambda(ShallowEntity entity) {
		if (!disallowNestedLambdas) {
			return;
		}

		// Walks up to the root and stops at the first lambda ancestor, so a lambda nested three
		// deep reports only its nearest enclosing lambda.
		while (entity.getParent() != null) {
			if (ShallowParsingUtils.isLambdaMethod(entity.getParent())) {
				// The finding is placed on the enclosing lambda, not the nested one, so several
				// inner lambdas in one outer lambda report the same location repeatedly.
				buildFinding(NESTED_LAMBDA_FINDING_MESSAGE, buildLocation().forEntity(entity.getParent()))
						.createAndStore();
				return; // We only create a finding on the first nested lambda, so no recursion necessary.
			}

			entity = entity.getParent();
		}
	}
}
