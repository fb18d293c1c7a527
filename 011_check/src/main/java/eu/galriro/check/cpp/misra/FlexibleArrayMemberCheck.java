package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <h2>cqse-flexible-array-member</h2>
 *
 * <h3>Summary</h3>
 *
 *	<p>Flags struct fields with flexible array member type.</p>
 *
 * <h3>Description</h3>
 *
 * <p>This check flags flexible array members, i.e. array fields without a size that are declared
 * as the last member of a struct.</p>
 *
 * <h3>Example</h3>
 *
 * <p>Examples of <b>problematic</b> flexible array members:</p>
 *
 * <ul>
 *   <li><code>struct test{<br>
 *        &nbsp;&nbsp;char a[];<br>
 *      };</code></li>
 *   <li><code>struct test{<br>
 *        &nbsp;&nbsp;char b;<br>
 *        &nbsp;&nbsp;char a[];<br>
 *      };</code></li>
 * </ul>
 *
 * <p>Examples of <b>non-problematic</b> flexible array members:</p>
 *
 * <ul>
 *   <li><code>struct test {<br>
 *        &nbsp;&nbsp;char flexibleArray[];<br>
 *        &nbsp;&nbsp;int b;<br>
 *      };</code></li>
 * </ul>
 *
 * <h3>Configuration</h3>
 * <p>No configuration options.</p>
 *
 * <h3>Exclusion Pattern Support</h3>
 * <p>This is a Single File Check. When excluding files, you can either include the entire file or
 * explicitly include only the lines that represent a violation. In the first case, violations will
 * be suppressed when their start line is contained in the excluded text region. In the second case,
 * violations will be suppressed when their covered line range fully encloses the given excluded
 * text region.</p>
 *
 */
@Check(id = "cqse-flexible-array-member", languages = ELanguage.C, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class FlexibleArrayMemberCheck extends CheckImplementationBase {

	/**
	 * endOfStream anchors the pattern to the end of the member's tokens. So `char a[];` matches,
	 * but `char a[4];` does not, because of the size token.
	 */
	private static final TokenPattern FLEXIBLE_ARRAY_MEMBER_PATTERN = new TokenPattern().sequence(
			ETokenType.IDENTIFIER, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.SEMICOLON).endOfStream();

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(this.context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			if ("struct".equals(type.getSubtype())) {
				// Only the last member can be a flexible array, so earlier members are not
				// examined. A struct with no members is skipped.
				ShallowEntity lastChild = CollectionUtils.getLast(type.getChildren());

				if (lastChild == null) {
					continue;
				}

				processEntity(lastChild);
			}
		}

	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> entityTokens = entity.includedTokens();

		if (FLEXIBLE_ARRAY_MEMBER_PATTERN.matchesAnywhere(entityTokens)) {
			// The reported name is the token directly before the first '['. A match guarantees
			// that an identifier precedes it.
			String arrayIdentifier = entityTokens.get(TokenStreamUtils.firstTokenMatching(entityTokens, ETokenType.LBRACK) - 1).getText();
			buildFinding("Flexible array member `" + arrayIdentifier + "` shall not be used",
					buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

}
