package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * <p>
 * Old style: <code>text2 = 'aaa' && 'bbb'.</code><br>
 * New style: <code>text2 = |{ 'aaa' }{ 'bbb' }|.</code>
 * </p>
 * <p>
 * Checks both the CONCATENATE statement and the single-line concatenation operator &&.
 * </p>
 * <p>
 * A concatenation operator whose operands are not all on the same line is not reported, e.g.
 * <code>text2 = animal<br>&& animal+length1(length1).</code>
 * </p>
 */
@Check(id = "cqse-legacy-string-concatenation", languages = { ELanguage.ABAP })
public class LegacyStringConcatenationCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {

		List<IToken> tokens = entity.ownStartTokens();
		// Only the statement's own start tokens are examined. A leading CONCATENATE keyword is
		// reported regardless of its layout.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CONCATENATE }) || containsSingleLineConcatenation(tokens)) {
			buildFinding("String concatenation does not use string template",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}
	
	private boolean containsSingleLineConcatenation(List<IToken> tokens) {
		// The loop bounds leave room for one operand on each side. A "&&" at either end of the
		// list is never examined.
		for (int i = 1; i < tokens.size() - 1; i++) {
			IToken token = tokens.get(i);
			// The operator and both neighbours must share a line. Concatenations broken across
			// lines are deliberately not reported.
			if (token.getType() == ETokenType.CONCATENATION
					&& areAllOnSameLine(tokens.subList(i - 1, i + 2))) {
				return true;
			}
		}
		return false;
	}

	private boolean areAllOnSameLine(List<IToken> tokens) {
		return tokens.stream().map(IToken::getLineNumber).distinct().count() == 1;
	}

}
