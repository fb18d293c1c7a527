package eu.galriro.check.java.concurrency;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.util.tokens.TokenPattern.text;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

/** <p>
 * Detects and documents constructs in the source code that uses thread-local
 * storage. TLS has potentially undesirable consequences, in particular when
 * used together with thread pools.
 * </p><p>
 * 
 * Detection is done via searching for "<code>new ThreadLocal</code>", which
 * catches both direct instantiation and subclassing "<code>ThreadLocal</code>",
 * and for "<code>ThreadLocal.withInitial</code>". It will not detect usage
 * inside method parameter or return types, e.g.
 * "<code>ThreadLocal&lt;?&gt; f()</code>".</p>
 */
@Check(id = "cqse-avoid-thread-local-storage", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidThreadLocalStorageCheck extends CheckImplementationBase {

	/** The short name of this check */
	private static final String CHECK_NAME = "Avoid thread-local storage";

	/** Index of the group that should be highlighted. */
	private static final int OFFENDING_USE_GROUP = 0;

	/**
	 * Pattern for "<code>new ThreadLocal<...>(...)</code>" statements. The group
	 * identifies "ThreadLocal" of the constructor invocation.
	 */
	private static final TokenPattern NEW_THREAD_LOCAL_PATTERN //
			= new TokenPattern() //
					.sequence(NEW) //
					.sequence(text("ThreadLocal")).group(OFFENDING_USE_GROUP) //
					.skipNested(LT, GT, true) // skip nested generic parameters
					.skipNested(LPAREN, RPAREN, false); // skip nested method arguments

	/**
	 * Pattern for "<code>ThreadLocal.withInitial(...)</code>" invocations. The
	 * group identifies "ThreadLocal" of the static method invocation.
	 */
	private static final TokenPattern THREAD_LOCAL_WITH_INITIAL_PATTERN //
			= new TokenPattern() //
					.sequence(text("ThreadLocal")).group(OFFENDING_USE_GROUP) //
					.sequence(DOT) //
					.skipNested(LT, GT, true) // skip nested generic parameters
					.sequence(text("withInitial")) //
					.sequence(LPAREN);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Ignore tokens in executable bodies, otherwise we'd duplicate the finding for
		// anonymous declarations, basically, anything with a body.
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));

		// Only the start and end tokens of each entity are scanned, not its nested children, so
		// each occurrence is found exactly once even when it has a body, as an anonymous subclass
		// does.
		for (ShallowEntity selectedEntity : selectedEntities) {
			// Start and end tokens are scanned separately, so a pattern that spans the gap between
			// them is not matched.
			processTokens(selectedEntity.ownStartTokens());
			processTokens(selectedEntity.ownEndTokens());
		}
	}

	/** Find offending statements in the tokens. */
	private void processTokens(List<IToken> tokens) {
		// Both patterns are applied to the same tokens, and one finding is created per match, so
		// several thread locals in one statement each get their own finding.
		Stream.of(NEW_THREAD_LOCAL_PATTERN, THREAD_LOCAL_WITH_INITIAL_PATTERN).flatMap(pattern -> pattern.findAll(tokens).stream())
				.forEach(this::createAndStoreFinding);
	}
	
	/** Create a finding for the {@code offendingMatch}. */
	private void createAndStoreFinding(TokenPatternMatch offendingMatch) {
		// Each pattern defines the offending group exactly once, so the highlighted location is
		// only the ThreadLocal token and not the whole expression.
		MatchGroupElement offendingUse = Iterables.getOnlyElement(offendingMatch.getMatchGroup(OFFENDING_USE_GROUP));
		buildFinding(CHECK_NAME, buildLocation().forTokens(offendingUse.getTokens())).createAndStore();
	}
}
