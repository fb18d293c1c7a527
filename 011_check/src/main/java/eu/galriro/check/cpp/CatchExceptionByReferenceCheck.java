package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Checks that exceptions are caught by reference.
 */
@Check(id = "cqse-catch-exception-by-reference", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CatchExceptionByReferenceCheck extends EntityFirstLineFindingCheckBase {

	/**
	 * For every {@link EShallowEntityType#STATEMENT} found in the AST, the subtype is
	 * checked for "catch". If it is found, the tokens are checked for tokens that
	 * make the catch acceptable; if none of them is present, a finding is created:
	 * <ol>
	 * <li>Reference: {@link ETokenType#AND}</li>
	 * <li>Handle: {@link ETokenType#XOR}</li>
	 * <li>Ellipsis: {@link ETokenType#ELLIPSIS}</li>
	 * </ol>
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Only catch statements are of interest; all other statements are skipped.
			if (!"catch".equals(statement.getSubtype())) {
				continue;
			}
			// Any &, ^ or ... anywhere in the catch head accepts it, e.g. catch (const E& e),
			// catch (E^ e) and catch (...); a stray & elsewhere in the head would accept it too.
			if (TokenStreamUtils.containsAny(statement.ownStartTokens(), ETokenType.ELLIPSIS, ETokenType.AND, ETokenType.XOR)) {
				continue;
			}
			// The finding is placed on the first line of the catch statement.
			processEntity(statement);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return "Exception should be caught by reference";
	}

}
