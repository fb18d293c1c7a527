/*
 * Reports RFC-enabled ABAP function modules whose body does not begin with an authority check.
 * execute collects every METHOD entity of the syntax tree and keeps those of subtype "function".
 * For each of them, processEntity skips the module if the context is not RFC-enabled or if the
 * inherited isStartingWithAuthorityCheck accepts it, and otherwise files a finding at the module's
 * start line. The two overrides implement base-class hooks: one supplies the configured
 * alternative-check patterns, the other also accepts CALL FUNCTION 'AUTHORITY_CHECK_RFC'.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Checks that all RFC enabled function modules start with an authority check.
 */
@Check(id = "cqse-missing-authority-check-in-rfc-function-modules", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MissingAuthorityCheckInRfcFunctionModulesCheck extends MissingAuthorityCheckInObjectBase {

	/** The name of the check. */
	private static final String CHECK_NAME = "Missing AUTHORITY-CHECK in RFC enabled function modules";

	/** List of alternative authority check statements to account for encapsulation. */
	@CheckOption(name = CHECK_NAME + " - Alternative authority check statements", description = "Comma separated list (regular expressions) for alternative authority check statements, e.g. call to custom methods which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Only entities the parser tags as "function" count; other METHOD subtypes such as
			// methods or forms are ignored here.
			if ("function".equals(method.getSubtype())) {
				processEntity(method);
			}
		}
	}

	/** Checks a single entity (function module) for the authority check finding */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// No action required for RFC-disabled function modules.
		if (!AbapCheckUtils.isRfcEnabled(context)) {
			// The RFC flag comes from the check context and not from the entity, so in one run
			// either every function module is examined or none is.
			return;
		}

		if (isStartingWithAuthorityCheck(entity)) {
			// The function module starts with an authority check.
			return;
		}

		// Token index 1 is the name that follows the opening keyword; this relies on the start
		// tokens holding at least two entries.
		String functionName = entity.ownStartTokens().get(1).getText();

		buildFinding("Missing authority check at start of RFC enabled function module "
				+ MarkupUtils.formatAsSourceCode(functionName), buildLocation().forLine(entity.getStartLine()))
						.createAndStore();
	}

	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		// Returns the option as configured, which is an empty set by default, so then only the
		// standard checks count.
		return alternativeAuthorityChecks;
	}

	@Override
	protected boolean isStandardAuthorityCheck(ShallowEntity firstStatement) {
		UnmodifiableList<IToken> tokens = firstStatement.ownStartTokens();
		// The character literal keeps its quotes, so it is compared against the quoted name,
		// ignoring case; for example, CALL FUNCTION 'authority_check_rfc' matches.
		if (TokenStreamUtils.startsWith(tokens,
				new ETokenType[] { ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL })
				&& tokens.get(2).getText().equalsIgnoreCase("'AUTHORITY_CHECK_RFC'")) {
			return true;
		}
		// Any other first statement is judged by the inherited rules.
		return super.isStandardAuthorityCheck(firstStatement);
	}
}
