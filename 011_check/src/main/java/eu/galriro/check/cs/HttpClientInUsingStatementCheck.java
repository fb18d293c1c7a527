/*
 * Reports C# statements that begin with the using keyword and create a new HttpClient. execute
 * gathers every STATEMENT entity from the syntax tree and passes the candidates to processEntity.
 * processEntity looks only at the entity's own start tokens and stores a finding at the
 * statement's first line. NEW_HTTPCLIENT_PATTERN matches `new`, an optional System.Net.Http.
 * prefix, and a token whose text contains HttpClient as a whole word.
 */
package eu.galriro.check.cs;

import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.util.tokens.TokenPattern.text;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

/**
 * This check identifies instances where HttpClient is instantiated within a 'using' statement.
 */
@Check(id = "cqse-httpclient-in-using-statements", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class HttpClientInUsingStatementCheck extends CheckImplementationBase {

	/** Finding message to be used */
	private static final String FINDING_MESSAGE = "`HttpClient` should not be instantiated with `using`";

	/** Namespace <code>System.Net.Http</code> */
	private static final TokenPattern CLIENT_NAMESPACE = new TokenPattern().sequence(text("System"), DOT,
			text("Net"), DOT, text("Http"), DOT);

	/** Pattern to detect a new instance of HttpClient */
	private static final TokenPattern NEW_HTTPCLIENT_PATTERN = new TokenPattern().sequence(NEW)
			.optional(CLIENT_NAMESPACE).regex("\\bHttpClient\\b");

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only these two subtypes go on to processEntity, which then checks the using keyword
			// itself, so a "simple statement" is reported only when its first token is using.
			if ("simple statement".equals(statement.getSubtype()) || "using".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Checks if the current entity contains a new instance of HttpClient, declared in
	 * a 'using' statement
	 */
	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();

		// Assumes at least one start token. Both conditions must hold: `using var c = new
		// System.Net.Http.HttpClient();` starts with USING and contains the pattern, while `using
		// (var s = new MemoryStream())` fails the pattern. The word boundaries keep a token such
		// as HttpClientHandler from matching.
		if (!tokens.get(0).getType().equals(USING) || !NEW_HTTPCLIENT_PATTERN.matchesAnywhere(tokens)) {
			return;
		}

		// One finding per statement, however many HttpClient instances it creates.
		buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

}
